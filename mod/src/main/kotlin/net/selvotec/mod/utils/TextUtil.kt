package net.selvotec.mod.utils

import net.minecraft.network.chat.Component

import java.util.Locale

object TextUtil {
    private val FORMATTING = Regex("(?i)§[0-9a-fk-or]")
    private val RANK = Regex("^(?:\\[[^]]+] ?)+")

    fun removeFormatting(text: String): String = text.replace(FORMATTING, "")

    fun removeFormatting(text: Component): String = removeFormatting(text.string)

    /** "CROWN OF GREED" and "crown of greed" become "Crown Of Greed". */
    fun toTitleCase(text: String): String =
        text.lowercase(Locale.ROOT).split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(Locale.ROOT) } }

    fun joinLines(lines: Array<String>): String = lines.joinToString("\n")

    /** The bare player name of a chat sender such as "§b[MVP§c+§b] Name". */
    fun getPlayerName(sender: String): String =
        removeFormatting(sender).trim().replace(RANK, "").trim().split(" ").first()
}
