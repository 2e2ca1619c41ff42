package net.selvotec.mod.diana

import net.selvotec.mod.config.Option
import net.selvotec.mod.utils.TextUtil

/** The rare Diana mobs, by the name their name tag shows. */
enum class RareMob(val display: String) : Option {
    INQ("Minos Inquisitor"),
    MANTICORE("Manticore"),
    KING("King Minos"),
    SPHINX("Sphinx");

    override val label: String get() = display

    companion object {
        /** The rare mob a name or name tag text names, formatting and all. */
        fun fromName(name: String): RareMob? {
            val plain = TextUtil.removeFormatting(name)
            return entries.firstOrNull { plain.contains(it.display, ignoreCase = true) }
        }
    }
}
