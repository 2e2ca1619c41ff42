package net.selvotec.mod.guis

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.config.Category
import net.selvotec.mod.config.ConfigGui
import net.selvotec.mod.settings.Settings
import net.selvotec.mod.settings.SettingsChanges
import net.selvotec.mod.utils.events.Register

/** SBO's settings window, opened by /sbo and from other windows. */
object HubGui {
    private const val TITLE = "SBO Settings"

    fun init() {
        // The chat screen closes after a command, so the window opens on the next tick.
        Register.command("sbo") { SBOKotlin.mc.schedule { openSettings() } }
    }

    /** Opens the settings on [page], or on What's New when [whatsNew]; [onBack] adds a Back button. */
    fun openSettings(page: Category? = null, whatsNew: Boolean = false, onBack: (() -> Unit)? = null) =
        ConfigGui.open(Settings, TITLE, onBack, SettingsChanges.whatsNew(whatsNew), page)

    /** Opens the settings on the entry [id]; Back and Escape run [onBack]. False when no entry has the id. */
    fun openSetting(id: String, onBack: () -> Unit): Boolean {
        val entry = ConfigGui.find(Settings, id) ?: return false
        ConfigGui.open(Settings, TITLE, onBack, focus = entry, escapeBack = true)
        return true
    }
}
