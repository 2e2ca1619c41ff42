package net.selvotec.mod.settings

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.config.ConfigEntry
import net.selvotec.mod.config.ModVersion
import net.selvotec.mod.config.SearchHit
import net.selvotec.mod.config.WhatsNew
import net.selvotec.mod.config.isOn
import net.selvotec.mod.config.newSettings
import net.selvotec.mod.config.switchTo
import net.selvotec.mod.config.switchable
import net.selvotec.mod.guis.HubGui
import net.selvotec.mod.settings.categories.General
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager

/** Tracks the settings added since the last update, and turns new ones off on update when that option is on. */
object SettingsChanges {

    private val current: ModVersion? by lazy { ModVersion.parse(SBOKotlin.version) }

    /** Older version whose newer settings count as new, `null` when there is nothing new
     *  (first run, or no update since the last run). */
    private var after: ModVersion? = null

    fun init() {
        // An unparseable own version skips everything, so after stays null and nothing counts as
        // new.
        val me = current ?: return
        val sbo = DataManager.sboData

        // Runs once per version change. Saving the new version keeps the turn-off from repeating
        // on the next start.
        if (sbo.settingsVersion != SBOKotlin.version) {
            val last = ModVersion.parse(sbo.settingsVersion)
            // No readable stored version and no settings file before this run means a fresh
            // install.
            if (last == null && !Settings.existed) {
                // Fresh install: nothing is new, don't list every setting as new.
                sbo.settingsPreviousVersion = SBOKotlin.version
            } else {
                // Remember the last version so the settings added since it count as new.
                sbo.settingsPreviousVersion = sbo.settingsVersion
                if (General.disableNewSettings) {
                    turnOffNew(after = last ?: me.lineStart, upTo = me)
                }
            }
            sbo.settingsVersion = SBOKotlin.version
            sbo.save()
        }

        // Read after the block above, so a fresh install stores the current version here and gets
        // null.
        val last = ModVersion.parse(sbo.settingsPreviousVersion)
        after = when {
            last == me -> null // no update since the last run: nothing is new
            last == null -> me.lineStart // unknown previous version: everything in this line
            else -> minOf(last, me.lineStart) // at least the whole current line
        }
    }

    private fun turnOffNew(after: ModVersion, upTo: ModVersion) {
        // Only switchable settings that are on and still at their default are turned off.
        val off = newSettings(Settings, after, upTo).asSequence()
            .map { it.element as ConfigEntry<*> }
            .filter { it.switchable() && it.isOn && it.value == it.default }
            .toList()
        // Nothing to switch means no settings save and no log line.
        if (off.isEmpty()) return

        // Leaves anything you already set to another value alone.
        off.forEach { it.switchTo(false) }

        Settings.save()
        SBOKotlin.logger.info("Turned off {} new settings: {}", off.size, off.joinToString { it.id })
    }

    /** Every setting added since the reference version. */
    private fun hits(): List<SearchHit> {
        val after = after ?: return emptyList()
        val me = current ?: return emptyList()
        return newSettings(Settings, after, me)
    }

    /** The new-settings window for the current version, or null when there are none. */
    fun whatsNew(force: Boolean = false): WhatsNew? {
        val hits = hits()
        if (hits.isEmpty()) return null

        val sbo = DataManager.sboData
        return WhatsNew(
            version = "What's New in ${SBOKotlin.version}",
            blurb = "The settings added since your last update. Each one says what it does and can " +
                "be switched right here, Enable all and Disable all switch every new feature at " +
                "once. Click where a setting is (under its name) to see it in its category.",
            hits = hits,
            open = force || sbo.whatsNewOpenedVersion != SBOKotlin.version,
            lock = sbo.whatsNewOpenedVersion == SBOKotlin.version,
            pin = General.entries.firstOrNull { it.id == "disableNewSettings" },
        ) {
            // Marks the window as opened for this version.
            if (sbo.whatsNewOpenedVersion != SBOKotlin.version) {
                sbo.whatsNewOpenedVersion = SBOKotlin.version
                sbo.save()
            }
        }
    }

    /**
     * Tells the new settings in chat once per version, unless the What's New window
     * was already opened for this version.
     */
    fun announce() {
        val sbo = DataManager.sboData
        // The version is marked and saved before the checks below, so chat is tried once per
        // version even when nothing is new.
        if (sbo.whatsNewChatVersion == SBOKotlin.version) return
        sbo.whatsNewChatVersion = SBOKotlin.version
        sbo.save()

        val count = hits().size
        if (count == 0) return
        if (sbo.whatsNewOpenedVersion == SBOKotlin.version) return

        val setting = if (count == 1) "1 new setting" else "$count new settings"
        Chat.clickableChat(
            "§6[SBO] §e$setting in §a${SBOKotlin.version}§e, " +
                    "see what they do and switch them off if you like. §b[Click]",
            "§eOpen What's New in the SBO settings",
        ) { SBOKotlin.mc.schedule { HubGui.openSettings(whatsNew = true) } }
    }

}
