/*
 * Runs the in-game customizer as a component: it fetches the account's settings, keeps edits in a
 * local draft, and sends them back in one save request. The load state moves from Loading to Ready
 * or Failed, and each server callback applies its state changes inside mc.execute so they run on
 * the client thread. Comparing the draft with the saved settings gives the dirty flag, which gates
 * Undo, Save, the Escape prompt and the leave dialog. The body picks a stage and an editor panel
 * from the load state and the open section, and the nav and failed helpers render parts of that.
 */
package net.selvotec.mod.customizer.gui

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.header
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.modal
import net.selvotec.guilib.core.dsl.scroll
import net.selvotec.guilib.core.dsl.segmented
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.useEscapeBack
import net.selvotec.guilib.core.dsl.useToast
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.customizer.CustomizerSettings
import net.selvotec.mod.customizer.OwnCustomizerResponse
import net.selvotec.mod.customizer.PartColor
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.guis.look.useFitScale
import net.selvotec.mod.guis.look.useSboScale
import net.selvotec.mod.guis.look.useSboTheme
import net.selvotec.mod.utils.http.SboApi

// The SBO Customizer: in-game editor for the account appearance (/sbocustomizer). Changes stay
// local as a "draft" until Save sends them in a single request.

const val LOGO = "sbo:textures/font/customizer.png"
const val LINE = "line"
private const val PLAYER = "player"
private const val SUPPORTERS = "supporters"

internal val STYLES = listOf("sbo:ui/customizer/customizer.css", "sbo:ui/themes/themes.css")

internal val App = component<Unit>("Customizer") {
    val toast = useToast()
    // Starts as Loading and is replaced by loaded(), save() or the fetch error handler. The
    // rendered view is chosen by matching on it.
    var load by useState<Load>(Load.Loading) // the app's load state
    var draft by useState<CustomizerSettings?>(null) // live edits; null until the load settles
    var saving by useState(false)
    var section by useState("name") // the open section
    var symbolPart by useState("name") // which symbol the player panel is editing
    var leaving by useState(false) // the unsaved-changes prompt (Escape / close button)
    // Seeded from SboCustomizer's current sizes and shared by the player stage, the supporters
    // stage and the supporters panel. The panel writes it back through the setter passed in
    // SupportersProps.
    var textSizes by useState(TextSizes(SboCustomizer.lineSize(), SboCustomizer.nameSize()))
    // A counter that the supporters panel increments and the supporters stage receives, so each
    // change there reaches the stage as a new value.
    var supportersChanges by useState(0)
    useSboScale()
    useSboTheme("customizer")

    // Success needs both the success flag and non-null settings; anything else becomes Failed.
    // Access is remembered as true on success and as false only for the NOT_ELIGIBLE code. That
    // code also sets the notEligible flag, which makes failed() show setup steps instead of plain
    // text.
    fun loaded(response: OwnCustomizerResponse) {
        if (response.success && response.settings != null) {
            SboCustomizer.rememberAccess(true)
            load = Load.Ready(response)
            draft = response.settings
        } else {
            if (response.code == "NOT_ELIGIBLE") SboCustomizer.rememberAccess(false)
            load = Load.Failed(response.error ?: "Could not load your customizer.", response.code == "NOT_ELIGIBLE")
        }
    }

    // saving stays true until either callback clears it, which keeps Save and Undo disabled in
    // between. On success, load and draft both take the server's returned settings, so dirty
    // becomes false. The window closes only after a successful save, so a failed save-and-close
    // leaves it open with a toast.
    fun save(settings: CustomizerSettings, close: Boolean = false) {
        saving = true
        SboApi.saveCustomizer(settings).toJson<OwnCustomizerResponse>(ignoreUnknownKeys = true) { response ->
            SBOKotlin.mc.execute {
                saving = false
                if (response.success && response.settings != null) {
                    load = Load.Ready(response)
                    draft = response.settings
                    if (close) GuiLib.close()
                } else {
                    toast.error(response.error ?: "Could not save your customizer.", "SBO Customizer", 6000L)
                }
            }
        }.error {
            SBOKotlin.mc.execute {
                saving = false
                toast.error("Could not reach the SBO server: ${it.message}", "SBO Customizer", 6000L)
            }
        }
    }

    // Fetches the account's customizer and routes the response through loaded(). A network error
    // becomes Failed with notEligible false, so only the plain error text is shown.
    useEffect {
        SboApi.ownCustomizer().toJson<OwnCustomizerResponse>(ignoreUnknownKeys = true) { response ->
            SBOKotlin.mc.execute { loaded(response) }
        }.error {
            SBOKotlin.mc.execute { load = Load.Failed("Could not reach the SBO server: ${it.message}", false) }
        }
    }

    // Null unless the load state is Ready, which also hides the rank badge and the Undo and Save
    // buttons.
    val customizer = (load as? Load.Ready)?.customizer
    // Falls back to the saved settings while there is no draft.
    val settings = customizer?.let { draft ?: it.settings }
    // Compares the draft with the saved settings through equals. For example, after Undo the draft
    // is set back to customizer.settings, dirty turns false, and both buttons disable again.
    val dirty = customizer != null && settings != null && settings != customizer.settings

    // Close, but ask first when changes would be thrown away.
    fun close() {
        // A clean window closes at once; a dirty one opens the leave dialog instead.
        if (dirty) leaving = true else GuiLib.close()
    }

    // Escape with unsaved edits asks first instead of throwing them away.
    useEscapeBack(dirty && !saving) { leaving = true }
    // The returned style and ref are attached to the window div below.
    val fit = useFitScale()

    div("cz-window", style = fit.style, ref = fit.ref) {
        header("cz-header") {
            img(LOGO, "cz-logo")
            span("cz-title") { +"SBO Customizer" }
            // Shown only when the response carries rank info; the badge's background comes from
            // the rank's two colours in the "tag" style.
            customizer?.rankInfo?.let { rank ->
                span(
                    "cz-rank",
                    style = "background: " + background(PartColor(rank.color, rank.to), "tag"),
                ) { +rank.label }
            }
            div("cz-spacer")
            // Undo and Save exist only once the load is Ready and there are settings to compare.
            if (customizer != null && settings != null) {
                // Undo and Save act on the draft.
                button(title = "Back to what is saved", disabled = saving || !dirty, onClick = { draft = customizer.settings }) { +"Undo" }
                button(
                    "cz-primary",
                    disabled = saving || !dirty,
                    onClick = { save(settings) },
                ) { +(if (saving) "Saving..." else "Save") }
            }
            button(
                "cz-icon cz-close",
                title = "Close",
                onClick = { close() },
            ) { +"x" }
        }

        div("cz-body") {
            val supportersProps = SupportersProps(
                textSizes,
                { textSizes = it },
                { supportersChanges++ },
            )

            // The failed view and the supporters section show the supporters stage instead of the player stage.
            if (load is Load.Failed || (customizer != null && section == SUPPORTERS)) {
                supportersStage(SupportersStageProps(textSizes, supportersChanges))
            } else {
                stage(StageProps(customizer, settings, textSizes))
            }

            div("cz-editor") {
                when (val current = load) {
                    Load.Loading -> div("cz-center") { +"Loading..." }
                    is Load.Failed -> scroll("cz-panel cz-panel-tall guilib-autohide") {
                        failed(current)
                        heading("How supporters look")
                        supporters(supportersProps)
                    }
                    is Load.Ready -> {
                        // Nothing to edit without settings.
                        val edited = settings ?: return@div
                        val data = current.customizer
                        nav(data, section) { section = it }
                        // The key changes with the section, so each section gets its own scroll
                        // node instead of reusing the previous one's.
                        scroll("cz-panel guilib-autohide", key = "panel:$section") {
                            when (section) {
                                // The player panel also receives symbolPart and its setter, so the
                                // chosen symbol survives switching to other sections and back.
                                PLAYER -> playerPanel(
                                    data,
                                    edited,
                                    symbolPart,
                                    { symbolPart = it },
                                    { draft = it },
                                )
                                SUPPORTERS -> supporters(supportersProps)
                                else -> partPanel(data, edited, section, { draft = it })
                            }
                        }
                    }
                }
            }
        }
    }

    // Asks before closing with unsaved changes.
    modal(leaving, onClose = { leaving = false }, cardClass = "cz-modal") {
        div("cz-modal-title") { +"Leave without saving?" }
        div("cz-modal-text") { +"Your changes are not saved yet." }
        div("cz-modal-buttons") {
            button(onClick = { leaving = false }) { +"Keep editing" }
            // Discard closes without resetting the draft.
            button("cz-danger", onClick = { leaving = false; GuiLib.close() }) { +"Discard" }
            // Clears leaving first, then saves with close set to true. If draft is null, nothing
            // is saved and the dialog simply closes.
            button("cz-primary", disabled = saving, onClick = {
                leaving = false
                // Save, then close.
                draft?.let { save(it, true) }
            }) { +"Save" }
        }
    }
}

/** Whether this account shows a tag: a team account whose rank has a tag. */
fun hasTag(customizer: OwnCustomizerResponse): Boolean = customizer.team && customizer.rankInfo?.tag != null

/** The section nav above the open section. */
private fun NodeBuilder.nav(data: OwnCustomizerResponse, section: String, onSection: (String) -> Unit) {
    // The Tag option appears only for accounts where hasTag holds. Every id except player and
    // supporters goes to partPanel with the id as its section.
    segmented(section, onSection, className = "cz-nav") {
        option("stat", "Logo & Stat")
        if (hasTag(data)) option("tag", "Tag")
        option("level", "Level")
        option("rank", "Rank")
        option("name", "Name")
        option("player", "Player")
        option("supporters", "Supporters")
    }
}

/** The error view: a setup guide for the supporter lockout, plain text for anything else. */
private fun NodeBuilder.failed(failure: Load.Failed) {
    // Only the NOT_ELIGIBLE case sets notEligible, so the steps list appears only for that
    // lockout, and every other failure shows the message text.
    if (!failure.notEligible) {
        div("cz-error") { +failure.message }
        return
    }
    div("cz-steps") {
        div("cz-steps-title") { +"For SBO supporters (Patreon or Ko-fi)." }
        div("cz-step") { +"1. Link your Minecraft account: /link followed by your Minecraft name on the SBO Discord." }
        div("cz-step") { +"2. Use the Discord account with the supporter role." }
        div("cz-step") { +"3. Open this again with /sbocustomizer. New roles can take a few minutes." }
    }
}
