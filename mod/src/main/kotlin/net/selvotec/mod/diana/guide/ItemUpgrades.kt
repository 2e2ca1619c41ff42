package net.selvotec.mod.diana.guide

/** Aktive Upgrades eines Items samt Item-Name. */
data class ItemUpgrades(
    val reforge: String?,
    val recomb: Boolean,
    val scroll: String?,
    val name: String = ""
) {
    /** true wenn das Item den gegebenen Reforge hat (Reforge-Feld ODER Item-Name). */
    fun hasReforge(wanted: String): Boolean {
        // The reforge field must already be lowercase to match; e.g. "Fabled" matches reforge
        // "fabled", not "Fabled".
        if (reforge == wanted.lowercase()) return true
        // Item-Name-Präfix, ohne Beachtung der Groß-/Kleinschreibung.
        return name.startsWith("$wanted ", ignoreCase = true)
    }
}
