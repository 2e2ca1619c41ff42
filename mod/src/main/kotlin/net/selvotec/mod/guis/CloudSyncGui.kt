/*
 * Builds the Cloud Sync window as a GuiLib component over the shared CloudSync object. When it
 * mounts, the component gives CloudSync a toaster and an onChanged callback that bump a render
 * counter, so any change CloudSync reports redraws the window; cleanup detaches them again. Each
 * render reads CloudSync's state, remote slot, busy name and pause flag afresh, and the buttons
 * start its upload, download, compare, apply and backup-load operations. A compare result and the
 * side picked for each area stay in component state until Apply hands both to
 * CloudSync.applyChoices and clears the result.
 */
package net.selvotec.mod.guis

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.header
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.useToast
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.guis.look.UiScale
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.cloud.CloudSide
import net.selvotec.mod.utils.data.cloud.CloudSync

/**
 * The Cloud Sync window: the slot's state, Upload and Download, the compare view (each area that
 * differs, PC against cloud, with a side to pick), the backups on this PC, and the way to Reset Data.
 */
object CloudSyncGui {
    private val STYLES = listOf("sbo:ui/cloud/cloud.css", "sbo:ui/themes/themes.css")
    /**
     * Shows upload times to the minute in the PC's own time zone.
     */
    private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

    private val App = component<Unit>("CloudSync") {
        val toast = useToast()
        useSboScale(UiScale.own(DataManager.sboData.cloudSyncUiScale))
        useSboTheme("cloud")
        // Only CloudSync callbacks bump this counter; changing it is what makes the window redraw
        // after CloudSync's state changes.
        var renders by useState(0)
        var result by useState<CloudSync.CompareResult?>(null)
        // Maps an area id to its picked side. It is seeded from each area's autoSide after a
        // compare, and clicks overwrite it.
        var sides by useState(mapOf<String, CloudSide>())

        // Wires the toast and change callbacks into CloudSync and asks for the slot status;
        // fetchStatus's callback redraws the window once the answer arrives.
        useEffect {
            // Error toasts stay up for 6000 ms, and every other kind for 3500 ms.
            val toaster: (String, String, String) -> Unit = { kind, title, message -> toast.show(message, kind, title, if (kind == "error") 6000 else 3500) }
            CloudSync.toaster = toaster
            CloudSync.onChanged = { renders++ }
            CloudSync.fetchStatus { renders++ }
            onCleanup {
                // The toaster is cleared only if it is still this window's own lambda, so a
                // toaster set by a newer window is kept. onChanged is always cleared.
                if (CloudSync.toaster === toaster) CloudSync.toaster = null
                CloudSync.onChanged = null
            }
        }

        val state = CloudSync.state()
        val slot = CloudSync.remote
        div("cs-window") {
            header("cs-header") {
                span("cs-title") { +"Cloud Sync" }
                div("cs-spacer")
                button("cs-header-button", title = "Opens Reset Data", onClick = { ResetDataGui.open() }) { +"Reset Data" }
                button("cs-icon cs-close", title = "Close", onClick = { GuiLib.close() }) { +"x" }
            }
            scroll("cs-body") {
                div("cs-setting-title cs-section") { +"Status" }
                // A status error takes priority over the slot line. With a slot, the line shows
                // its version, its size and, when updatedAt is set, the upload time; with neither,
                // it says there is no cloud save.
                div("cs-hint") {
                    +(CloudSync.statusError ?: slot?.let { "Cloud save: version ${it.version}, ${it.size} bytes${it.updatedAt?.let { t -> ", uploaded ${TIME.format(Instant.ofEpochMilli(t))}" } ?: ""}" }
                        ?: "No cloud save yet.")
                }
                div("cs-hint") { +"This PC last synced version ${state.version}." }
                // Auto Sync reads off only when autoSync is exactly false, so any other value
                // counts as on unless CloudSync is paused. The name of a running operation is
                // appended in brackets.
                div("cs-hint") {
                    +("Auto Sync: " + when {
                        state.autoSync == false -> "off"
                        CloudSync.autoPaused -> "paused"
                        else -> "on"
                    } + (CloudSync.busy?.let { " ($it running)" } ?: ""))
                }
                div("cs-buttons") {
                    // While busy names a running operation, Upload, Download and Compare are
                    // disabled. Download and Compare also need a remote slot.
                    val idle = CloudSync.busy == null
                    button("cs-primary", title = "Replaces your cloud save with this PC's data", disabled = !idle, onClick = { CloudSync.upload(true) }) { +"Upload" }
                    button(title = "Replaces this PC's data with your cloud save", disabled = !idle || slot == null, onClick = { CloudSync.download() }) { +"Download" }
                    button(title = "Shows what differs", disabled = !idle || slot == null, onClick = {
                        CloudSync.compare(decide = true) { compared ->
                            result = compared
                            // Pre-picks the side each area proposes through autoSide. Areas
                            // without one stay unpicked, and a Failed result leaves no picks at
                            // all.
                            sides = (compared as? CloudSync.CompareResult.Ready)?.diff?.areas?.mapNotNull { a -> a.autoSide?.let { a.id to it } }?.toMap().orEmpty()
                        }
                    }) { +"Compare" }
                    // The assignment sets autoSync to true only when it was false; true or any
                    // other value becomes false. changed() then reports the edit to CloudSync.
                    button(onClick = {
                        state.autoSync = state.autoSync == false
                        CloudSync.changed()
                    }) { +(if (state.autoSync == false) "Turn Auto Sync on" else "Turn Auto Sync off") }
                    // The Resume button exists only while CloudSync reports Auto Sync as paused.
                    if (CloudSync.autoPaused) button(onClick = { CloudSync.resume() }) { +"Resume Auto Sync" }
                }

                // A null result, before any compare or after Apply, draws nothing here.
                when (val compared = result) {
                    is CloudSync.CompareResult.Failed -> div("cs-error") { +compared.message }
                    is CloudSync.CompareResult.Ready -> {
                        div("cs-setting-title cs-section") { +"Compare" }
                        if (compared.unsigned) div("cs-hint") { +"This cloud save is not signed." }
                        if (compared.diff.areas.isEmpty()) div("cs-hint") { +"This PC and the cloud hold the same data." }
                        for (area in compared.diff.areas) {
                            div("cs-area") {
                                span("cs-area-title") { +area.label }
                                // bothChanged takes priority; otherwise newer names the side that
                                // is ahead. With neither set, the label is empty.
                                span("cs-hint") {
                                    +(if (area.bothChanged) "changed on both" else area.newer?.let { if (it == CloudSide.PC) "newer on this PC" else "newer in the cloud" } ?: "")
                                }
                                // Draws one choice per CloudSide. Its id is the area id plus the
                                // side's lowercase name, so the PC choice of an area with id stats
                                // is stats-pc.
                                for (side in CloudSide.entries) {
                                    div(if (sides[area.id] == side) "cs-choice cs-chosen" else "cs-choice", id = "${area.id}-${side.name.lowercase()}",
                                        onClick = { sides = sides + (area.id to side) }) { +(if (side == CloudSide.PC) "Keep this PC's" else "Take the cloud's") }
                                }
                                // Only the fields in shown are listed; the count in hidden appears
                                // as "and N more".
                                for (field in area.shown) {
                                    div("cs-field") {
                                        span("cs-field-label") { +field.label }
                                        span("cs-pc") { +"PC: ${field.pc ?: "-"}" }
                                        span("cs-cloud") { +"Cloud: ${field.cloud ?: "-"}" }
                                    }
                                }
                                if (area.hidden > 0) div("cs-hint") { +"and ${area.hidden} more" }
                            }
                        }
                        if (compared.diff.areas.isNotEmpty()) {
                            // Counts the areas that have no side yet; Apply stays disabled until
                            // this is 0 and no operation runs. For example, three areas with two
                            // picked gives missing 1.
                            val missing = compared.diff.areas.count { it.id !in sides }
                            // After handing the result and picks to applyChoices, clearing result
                            // closes the compare view. The sides map is left as it is until the
                            // next compare reseeds it.
                            button("cs-primary", title = if (missing > 0) "Pick a side for each area first" else "Applies the picked sides here and in the cloud",
                                disabled = missing > 0 || CloudSync.busy != null, onClick = {
                                    CloudSync.applyChoices(compared, sides)
                                    result = null
                                }) { +"Apply" }
                        }
                    }
                    null -> {}
                }

                div("cs-setting-title cs-section") { +"Backups" }
                val backups = CloudSync.backups()
                if (backups.isEmpty()) div("cs-hint") { +"No backups on this PC yet." }
                for (file in backups.take(10)) {
                    div("cs-setting") {
                        span { +file.name }
                        div("cs-choice", id = "load-${file.nameWithoutExtension}", onClick = { CloudSync.loadBackup(file) }) { +"Load" }
                    }
                }
            }
        }
        // The render block ends by reading the counter, so the value bumped by the CloudSync
        // callbacks is part of each render.
        renders
    }

    fun open() {
        // Opens the window with the cloud and theme stylesheets under the title SBO Cloud Sync.
        GuiLib.open(App, STYLES, "SBO Cloud Sync")
    }
}
