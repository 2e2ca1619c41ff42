package net.selvotec.mod.partyfinder

/**
 * Captures the listing details set up while a player queues for a Kuudra run:
 * note, combat level and tier, read from chat lines, the group builder lore
 * or a join command.
 */
class HypixelQueueSetup {
    private var listing = HypixelListing()

    /** Applies one chat setting line to the captured listing. */
    fun readChat(setting: String, value: String) {
        when (setting.lowercase()) {
            "note" -> listing = listing.copy(note = value.trim())
            "combat level required" -> listing = listing.copy(combatLevel = value.trim().toIntOrNull() ?: return)
            "kuudra tier" -> listing = listing.copy(tier = value.trim().removeSuffix(" Tier").lowercase())
        }
    }

    /**
     * Reads the group builder lore: it carries the selected tier, current note
     * and current level required.
     */
    fun readGroupBuilder(lines: List<String>) {
        // Without a selected-tier line the lore is ignored and the listing stays as it was.
        val tier = lines.firstNotNullOfOrNull { TIER_LINE.find(it)?.groupValues?.get(1)?.lowercase() }
            ?: return
        val note = value(lines, "Current Note:") ?: listing.note
        // An empty value (no level set) is stored as 0; text that is not a number keeps the
        // captured level.
        val combatLevel = value(lines, "Current Level Required:")
            ?.let { if (it.isEmpty()) 0 else it.toIntOrNull() }
            ?: listing.combatLevel
        listing = HypixelListing(note, tier, combatLevel)
    }

    /** The line(s) after a `key:` lore row, joined up to the next blank line. */
    private fun value(lines: List<String>, key: String): String? {
        val start = lines.indexOfFirst { it.trim() == key }
        if (start < 0) return null
        // Wrapped lore rows are joined with spaces, so "Need a" and "mage." give "Need a mage".
        val wrapped = lines.drop(start + 1).takeWhile { it.isNotBlank() }.joinToString(" ").trim()
        // "None!" becomes an empty string rather than null, so the caller clears the note instead
        // of keeping the captured one.
        if (wrapped == NOT_SET) return ""
        return wrapped.removeSuffix(".").ifEmpty { null }
    }

    /** Returns and clears what was captured for the current queue stint. */
    fun take(): HypixelListing {
        val taken = listing
        listing = HypixelListing()
        return taken
    }

    companion object {
        val QUEUED = Regex("^Party Finder > Your (?:party|group) has been queued in the (party|dungeon) finder!$")

        private const val NOT_SET = "None!"
        private val TIER_LINE = Regex("^Currently Selected: (\\w+) Tier$")
        private val TIERS = setOf("basic", "hot", "burning", "fiery", "infernal")

        /** The Kuudra tier named by a group builder tier-picker item, if any. */
        fun tierOfItem(name: String): String? {
            val tier = TIER_ITEM.find(name.trim())?.groupValues?.get(1)?.lowercase() ?: return null
            return tier.takeIf { it in TIERS }
        }

        /** The Kuudra tier named by a /joinkuudra style command. */
        fun tierOfCommand(command: String): String? {
            val tier = TIER_COMMAND.find(command.trim())?.groupValues?.get(1)?.lowercase() ?: return null
            val tierId = if (tier == "normal") "basic" else tier // "normal" names the basic tier
            return tierId.takeIf { it in TIERS }
        }

        private val TIER_ITEM = Regex("^Kuudra's Hollow - (\\w+) Tier$")
        private val TIER_COMMAND = Regex("^/?join(?:instance|kuudra|dungeon)\\s+kuudra_(\\w+)$", RegexOption.IGNORE_CASE)
    }
}
