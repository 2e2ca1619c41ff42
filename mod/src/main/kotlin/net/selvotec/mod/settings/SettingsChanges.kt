/*
 * Works out which settings are new since the player's previous mod version, then offers them in a
 * What's New page and a chat notice. init must run first. When the version has changed, it stores
 * the earlier version in saved data and may switch off new settings that are still at their
 * defaults. It then sets after, the lower bound that hits passes to newSettings. whatsNew and
 * announce both build on hits, which is empty while after is null. Per-version markers in the
 * saved data make the page open by itself, and the chat notice appear, only once in each version.
 */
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

object SettingsChanges {

    /**
     * Null when the version string cannot be parsed; init then returns at once, so hits stays
     * empty.
     */
    private val current: ModVersion? by lazy { ModVersion.parse(SBOKotlin.version) }

    private var after: ModVersion? = null

    fun init() {
        val current = current ?: return
        val data = DataManager.sboData
        if (data.settingsVersion != SBOKotlin.version) {
            val last = ModVersion.parse(data.settingsVersion)
            // With no parsable stored version and no earlier Settings, the previous version is set
            // to the current one, so after becomes null and nothing is shown as new.
            if (last == null && !Settings.existed) {
                data.settingsPreviousVersion = SBOKotlin.version
            } else {
                data.settingsPreviousVersion = data.settingsVersion
                // If the stored version cannot be parsed, the search starts from
                // current.lineStart.
                if (General.disableNewSettings) turnOffNew(last ?: current.lineStart, current)
            }
            data.settingsVersion = SBOKotlin.version
            data.save()
        }
        // The value is read back from saved data, so later starts in the same version skip the
        // block above yet find the same previous version.
        val previous = ModVersion.parse(data.settingsPreviousVersion)
        // minOf keeps the window reaching back at least to lineStart. For example, with previous
        // 1.3.1 and a line start of 1.3.0, after is 1.3.0.
        after = when {
            previous == current -> null
            previous == null -> current.lineStart
            else -> minOf(previous, current.lineStart)
        }
    }

    private fun turnOffNew(after: ModVersion, upTo: ModVersion) {
        val turnedOff = newSettings(Settings, after, upTo)
            .map { it.element as ConfigEntry<*> }
            .filter { switchable(it) && isOn(it) && it.value == it.default }
        if (turnedOff.isEmpty()) return
        turnedOff.forEach { switchTo(it, false) }
        // Saved once, after all the switches.
        Settings.save()
        SBOKotlin.logger.info("Turned off {} new settings: {}", turnedOff.size, turnedOff.joinToString { it.id })
    }

    private fun hits(): List<SearchHit> {
        val after = after ?: return emptyList()
        val current = current ?: return emptyList()
        return newSettings(Settings, after, current)
    }

    fun whatsNew(force: Boolean = false): WhatsNew? {
        val hits = hits()
        // Null tells the caller that there is nothing to show.
        if (hits.isEmpty()) return null
        val data = DataManager.sboData
        return WhatsNew(
            title = "What's New in ${SBOKotlin.version}",
            description = "The settings added since your last update. Each one says what it does and can be switched right here, " +
                    "Enable all and Disable all switch every new feature at once. " +
                    "Click where a setting is (under its name) to see it in its category.",
            hits = hits,
            autoOpen = force || data.whatsNewOpenedVersion != SBOKotlin.version,
            alreadyOpened = data.whatsNewOpenedVersion == SBOKotlin.version,
            setting = General.entries.firstOrNull { it.id == "disableNewSettings" },
            onOpen = {
                if (data.whatsNewOpenedVersion != SBOKotlin.version) {
                    data.whatsNewOpenedVersion = SBOKotlin.version
                    data.save()
                }
            }
        )
    }

    fun announce() {
        val data = DataManager.sboData
        if (data.whatsNewChatVersion == SBOKotlin.version) return
        // Recorded before hits are counted, so the notice is considered only once per version,
        // even when nothing is new.
        data.whatsNewChatVersion = SBOKotlin.version
        data.save()
        val count = hits().size
        // Skipped when nothing is new, or when the page was already opened in this version.
        if (count == 0 || data.whatsNewOpenedVersion == SBOKotlin.version) return
        val settings = if (count == 1) "1 new setting" else "$count new settings"
        Chat.clickableChat(
            "§6[SBO] §e$settings in §a${SBOKotlin.version}§e, see what they do and switch them off if you like. §b[Click]",
            hoverText = "§eOpen What's New in the SBO settings"
        ) { SBOKotlin.mc.schedule { HubGui.openSettings(whatsNew = true) } }
    }
}
