/*
 * Builds the Reset Data window as a guilib component whose state holds the picked parts, the
 * profile scope, the target (PC, CLOUD or BOTH) and a confirm flag. The footer Reset button only
 * sets the confirm flag, which opens a modal. The modal's text comes from summary, and its second
 * Reset button passes the same state to DataReset.run. Alpha mode hides the target picker, so
 * where keeps its current value, PC unless changed. While the window is mounted, Cloud Sync's
 * toaster points at this window's toasts.
 */
package net.selvotec.mod.guis

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.checkbox
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.header
import net.selvotec.guilib.core.dsl.modal
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.segmented
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.useToast
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme
import net.selvotec.mod.guis.look.UiScale
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.DataReset
import net.selvotec.mod.utils.data.cloud.CloudSync

// Reset Data window. The header links back to the Cloud Sync window.
object ResetDataGui {

    /**
     * Passed to GuiLib.open on every open, together with the component.
     */
    private val STYLES = listOf("sbo:ui/cloud/cloud.css", "sbo:ui/themes/themes.css")

    private val App = component<Unit>("ResetData") {
        val toast = useToast()
        useSboScale(UiScale.own(DataManager.sboData.cloudSyncUiScale))
        useSboTheme("cloud")

        val alpha = DataManager.alphaActive
        // Starts with every available part picked except ACHIEVEMENTS; subtracting a part that is
        // not in the set leaves the set unchanged.
        var parts by useState(DataReset.available().toSet() - DataReset.Part.ACHIEVEMENTS)
        var allProfiles by useState(false)
        var where by useState(DataReset.Where.PC)
        var confirm by useState(false)

        // While this window is open, Cloud Sync toasts show on it.
        useEffect {
            // Error toasts stay up for 6000 ms and every other kind for 3500 ms.
            CloudSync.toaster = { kind, title, message -> toast.show(message, kind, title, if (kind == "error") 6000 else 3500) }
            // Clears the hook on cleanup, so CloudSync no longer calls into the toast of a closed
            // window.
            onCleanup { CloudSync.toaster = null }
        }

        // BOTH counts as local, so the part picks and the profile scope matter for PC and BOTH.
        // Only CLOUD ignores them.
        val local = where != DataReset.Where.CLOUD
        // Example: CLOUD with an empty set is not nothing, because the cloud reset deletes the
        // whole save whatever is picked.
        val nothing = local && parts.isEmpty()

        div("cs-window cs-tall") {
            header("cs-header") {
                span("cs-title") { +"Reset Data" }
                div("cs-spacer")
                button("cs-header-button", title = "Opens Cloud Sync", onClick = { CloudSyncGui.open() }) { +"Cloud Sync" }
                button("cs-icon cs-close", title = "Close", onClick = { GuiLib.close() }) { +"x" }
            }

            scroll("cs-body guilib-autohide") {
                section("Where") {
                    if (alpha) {
                        div("cs-hint") {
                            +"Alpha Network: only your separate Alpha data. Your main data and your cloud save stay."
                        }
                    } else {
                        // The option ids equal the Where enum names, so valueOf maps the picked id
                        // straight back to the enum.
                        segmented(value = where.name, onChange = { where = DataReset.Where.valueOf(it) }) {
                            option("PC", "Local", hint = "Only your local data, your cloud save stays")
                            option("CLOUD", "Cloud", hint = "Only your cloud save, your local data stays")
                            option("BOTH", "Both", hint = "Your local data, and then the cloud gets your local data")
                        }
                    }
                }
                section("What") {
                    if (!local) {
                        div("cs-hint") { +"In the cloud there is no picking: the whole cloud save is deleted." }
                    } else {
                        // One checkbox per part, with its description below it.
                        for (part in DataReset.available()) {
                            div("cs-setting") {
                                checkbox(parts.contains(part), {
                                    // Builds a new set instead of mutating the old one, so the
                                    // state setter receives a new value.
                                    parts = if (it.checked) parts + part else parts - part
                                }, part.label)
                            }
                            div("cs-hint") { +part.description }
                        }
                    }
                }
                // The scope picker is hidden unless a per-profile part is picked, but allProfiles
                // keeps its value and is still passed to DataReset.run.
                if (local && parts.any { it.perProfile }) {
                    section("SkyBlock profiles") {
                        segmented(value = if (allProfiles) "all" else "this", onChange = { allProfiles = it == "all" }) {
                            option("this", "This profile", hint = "Only the profile you are on right now")
                            option("all", "All profiles", hint = "Every SkyBlock profile of this account")
                        }
                        div("cs-hint") {
                            +"Only for the trackers, past events and drop counters. Everything else is the same on all profiles."
                        }
                    }
                }
            }

            div("cs-footer") {
                div("cs-spacer")
                // Leaving never resets anything.
                button(onClick = { GuiLib.close() }) { +"Cancel" }
                button(
                    "cs-danger-filled",
                    title = if (nothing) "Pick something to reset first" else "Shows what happens and asks once more",
                    disabled = nothing || CloudSync.busy != null,
                    onClick = { confirm = true }
                ) { +"Reset" }
            }
        }

        // Dismissing the modal resets confirm, which closes it without running anything.
        modal(confirm, { confirm = false }, "cs-modal") {
            div("cs-modal-title") { +"Reset now?" }
            // Built from the picks and the where: the reset only runs after a second click.
            for (line in summary(parts, allProfiles, where, alpha)) {
                div("cs-modal-text") { +line }
            }
            div("cs-buttons cs-modal-buttons") {
                button(onClick = { confirm = false }) { +"Cancel" }
                // Closes the modal first, then runs the reset with the exact state that the
                // summary described.
                button("cs-danger-filled", onClick = {
                    confirm = false
                    DataReset.run(parts, allProfiles, where)
                    if (alpha) {
                        toast.show("Done.", "success", "Reset Data", 4000)
                    } else if (where != DataReset.Where.CLOUD) {
                        toast.show("Done. The backup is under Cloud Sync > Backups.", "success", "Reset Data", 4000)
                    }
                }) { +"Reset" }
            }
        }
    }

    fun open() {
        GuiLib.open(App, STYLES, "SBO Reset Data")
    }

    private fun NodeBuilder.section(title: String, content: NodeBuilder.() -> Unit) {
        // A section heading above the settings.
        div("cs-setting-title cs-section") { +title }
        // Runs in the same builder right after the heading, so the section's nodes become siblings
        // of the heading, not its children.
        content()
    }

    // What the confirmation says, in plain words.
    internal fun summary(parts: Set<DataReset.Part>, allProfiles: Boolean, where: DataReset.Where, alpha: Boolean): List<String> {
        val lines = mutableListOf<String>()
        if (alpha) {
            // The profile wording is added only when allProfiles is set and a per-profile part is
            // picked. The Alpha branch ignores where entirely.
            val profiles = if (allProfiles && parts.any { it.perProfile }) " on all your SkyBlock profiles" else ""
            // Labels are sorted by enum ordinal, so the listed order is the same whatever order
            // the set holds them in.
            lines += "Alpha Network: ${parts.sortedBy(DataReset.Part::ordinal).joinToString(", ") { it.label }} of your separate Alpha data go back to the start$profiles."
            lines += "Your main data and your cloud save stay as they are. No backup is made."
            lines += "Never reset: your Total tracker."
        } else {
            if (where != DataReset.Where.CLOUD) {
                if (parts.isEmpty()) lines += "Locally: nothing is picked, so nothing is reset."
                else {
                    // Example: two parts, one of them per-profile, with allProfiles false gives
                    // both labels in ordinal order, then the sentence limited to the current
                    // profile.
                    lines += "Locally: ${parts.sortedBy(DataReset.Part::ordinal).joinToString(", ") { it.label }} go back to the start." +
                        // Only when a per-profile part is picked.
                        if (parts.none { it.perProfile }) ""
                        else if (allProfiles) " The trackers, past events and drop counters go back to the start on all your SkyBlock profiles."
                        else " The trackers, past events and drop counters only on the SkyBlock profile you are on."
                    // Only added when parts are picked; an empty local pick gets the
                    // nothing-is-reset line and no backup line.
                    lines += "Before that, SBO saves a backup on this PC. You can load it under Cloud Sync > Backups."
                }
            }
            // Covers all three Where values, so every non-Alpha summary gets a cloud line after
            // any local lines.
            when (where) {
                DataReset.Where.PC -> lines += "Your cloud save stays as it is. Auto Sync waits until you Upload or Download in Cloud Sync, so it is not overwritten."
                DataReset.Where.CLOUD -> {
                    lines += "In the cloud: your whole cloud save is deleted. SBO saves a copy of it in the backup folder on this PC first."
                    lines += "Your local data does not change."
                }
                DataReset.Where.BOTH -> lines += "In the cloud: after the reset, your local data is uploaded and replaces your cloud save."
            }
            // Closes both branches, so the last line always lists what is never reset.
            lines += "Never reset: your Total tracker, your SBO key and your sign key."
        }
        return lines
    }
}
