/*
 * Resets chosen parts of saved data, locally through DataManager and in the cloud through
 * CloudSync. Part lists each resettable area with a label and description, and available() narrows
 * that list while alpha data is active. run() clears local data first unless only the cloud is
 * targeted, then picks one cloud action by Where.
 */
package net.selvotec.mod.utils.data

import net.selvotec.mod.utils.data.cloud.CloudSync

object DataReset {
    /**
     * inAlphaData defaults to perProfile, so TRACKERS, PAST_EVENTS and DROP_COUNTERS count as
     * alpha data implicitly, while ACHIEVEMENTS sets it explicitly.
     */
    enum class Part(
        val label: String,
        val description: String,
        val perProfile: Boolean = false,
        val inAlphaData: Boolean = perProfile,
    ) {
        SETTINGS("Settings", "Every setting in /sbo goes back to its default."),
        TRACKERS(
            "Event and session tracker",
            "Loot, mobs and time of the current Diana event and of this session. The Total tracker stays.",
            perProfile = true,
        ),
        PAST_EVENTS("Past events", "The list of your earlier Diana events.", perProfile = true),
        DROP_COUNTERS(
            "Drop counters",
            "Mobs since Inquisitor, drops in a row and your best Magic Find.",
            perProfile = true,
        ),
        ACHIEVEMENTS("Achievements", "Your unlocked SBO achievements.", inAlphaData = true),
        OVERLAYS("Overlay positions", "Where the overlays are on your screen and how big they are."),
        SOUNDS("Sound settings", "Which sound plays for what and how loud. Your sound files stay."),
        PARTY_FINDER("Party Finder", "Saved parties, favorites, filters and blocked players."),
        THEMES("Own themes", "Your theme files move into the backup folder."),
    }

    enum class Where { PC, CLOUD, BOTH }

    fun available(): List<Part> =
        if (DataManager.alphaActive) Part.entries.filter { it.inAlphaData } else Part.entries

    fun run(
        parts: Set<Part>,
        allProfiles: Boolean,
        where: Where,
    ) {
        // With alpha data active, only alpha parts are reset and the method returns before any
        // cloud action, whatever where says.
        if (DataManager.alphaActive) {
            val alphaParts = parts.filter { it.inAlphaData }.toSet()
            if (alphaParts.isNotEmpty()) DataManager.resetParts(alphaParts, allProfiles)
            return
        }
        // For CLOUD the local data stays untouched; an empty set skips resetParts but still
        // reaches the cloud step below.
        if (where != Where.CLOUD && parts.isNotEmpty()) {
            DataManager.resetParts(parts, allProfiles)
        }
        when (where) {
            Where.PC -> CloudSync.pauseAfterReset()
            Where.CLOUD -> CloudSync.backupAndDelete()
            Where.BOTH -> CloudSync.upload(true)
        }
    }
}
