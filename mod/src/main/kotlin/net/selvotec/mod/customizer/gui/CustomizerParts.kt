/*
 * Builds the customizer editor's controls with the guilib node DSL. Each panel reads the current
 * CustomizerSettings. On every change, a control builds a new settings value through copy or the
 * with- helpers and passes it to onChange, so nothing is changed in place. partPanel edits where
 * one part shows and how it looks. symbolsRow edits the symbols around a chosen part: the name's
 * symbols are kept in its look, and every other part's in its colour.
 */
package net.selvotec.mod.customizer.gui

import net.minecraft.ChatFormatting
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.checkbox
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.segmented
import net.selvotec.guilib.core.dsl.select
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.mod.customizer.CustomizerLook
import net.selvotec.mod.customizer.CustomizerSettings
import net.selvotec.mod.customizer.OwnCustomizerResponse
import net.selvotec.mod.customizer.PartColor
import net.selvotec.mod.customizer.TeamTagPlace

/** Opens the customizer editor (`/sbocustomizer`). */
object CustomizerGui {
    fun open() = GuiLib.open(App, STYLES, "SBO Customizer")
}

/** The editor's load state. */
sealed class Load {
    object Loading : Load()
    data class Ready(val customizer: OwnCustomizerResponse) : Load()
    data class Failed(val message: String, val notEligible: Boolean) : Load()
}

/**
 * These let Stage, SupportersStage and Supporters be added as children by calling the builder with
 * the component and its props.
 */
internal fun NodeBuilder.stage(props: StageProps) = this(Stage, props)
internal fun NodeBuilder.supportersStage(props: SupportersStageProps) = this(SupportersStage, props)
internal fun NodeBuilder.supporters(props: SupportersProps) = this(Supporters, props)

private val PLACE_LABELS = mapOf(TeamTagPlace.HEAD to "Above head", TeamTagPlace.TAB to "Tab list", TeamTagPlace.CHAT to "Chat")
/**
 * Only the colour entries of ChatFormatting get a swatch, so formats such as bold or reset are
 * left out.
 */
private val PALETTE = ChatFormatting.entries.filter { it.isColor }
/**
 * The empty first symbol stands for no symbol: it is shown as None and stored as null.
 */
private val SYMBOLS = listOf("", "★", "✦", "❤", "⚡", "☠", "✿", "♛")

/** The editor of one part ([section]: stat, tag, level, rank or name): where it shows, its colors, effect, motion and styles. */
internal fun NodeBuilder.partPanel(data: OwnCustomizerResponse, settings: CustomizerSettings, section: String, onChange: (CustomizerSettings) -> Unit) {
    val color = settings.colorOf(section)
    fun change(next: PartColor) = onChange(settings.withColor(section, next))
    // The tag's places are kept in teamTagPlaces, apart from the other parts, so both the read
    // here and the write in the checkbox branch on "tag".
    val places = if (section == "tag") settings.teamTagPlaces else settings.placesOf(section)
    row("Shown", "Where others see this part.") {
        // Each checkbox adds its place to the set read above or removes it: unchecking Chat on
        // {HEAD, CHAT} gives {HEAD}.
        for ((place, label) in PLACE_LABELS) checkbox(place in places, { ev ->
            val next = if (ev.checked) places + place else places - place
            onChange(if (section == "tag") settings.withTeamTagPlaces(next) else settings.withPlaces(section, next))
        }, label)
    }
    // Only the stat part gets this picker, and its options come from the response's stats list.
    if (section == "stat") row("Stat", "The stat shown above your head.") {
        select(settings.stat, { onChange(settings.copy(stat = it.value)) }) { data.stats.forEach { option(it.id, it.label) } }
    }
    // There is no None button here, so a null pick keeps the old colour.
    row("Color", "The part's color, the gradient's first stop.") { palette(color.color) { change(color.copy(color = it ?: color.color)) } }
    row("Gradient", "The gradient's end color, None for one color.") {
        // Clearing the end colour also drops mid, so a one-colour part keeps no middle stop.
        palette(color.to, "None") { change(color.copy(to = it, mid = if (it == null) null else color.mid)) }
    }
    // The hint follows the selected effect and is blank when that effect has none.
    row("Effect", EFFECT_HINTS[color.effectOf(section)] ?: "") {
        segmented(color.effectOf(section), { change(color.copy(effect = it)) }) { EFFECT_LABELS.forEach { (id, label) -> option(id, label, EFFECT_HINTS[id]) } }
    }
    row("Motion", MOTION_HINTS[color.motion ?: "none"] ?: "") {
        // An absent motion is shown as "none", and picking "none" stores null.
        segmented(color.motion ?: "none", { change(color.copy(motion = it.takeIf { m -> m != "none" })) }) {
            MOTION_LABELS.forEach { (id, label) -> option(id, label, MOTION_HINTS[id]) }
        }
    }
    row("Chain", "The brackets and plus follow the part's colors.") {
        // An unchecked box stores null rather than false, as the style boxes below also do, so
        // only a true flag is ever set.
        checkbox(color.chain == true, { change(color.copy(chain = it.checked.takeIf { c -> c })) })
    }
    row("Style", "Bold, italic, underline and strike.") {
        checkbox(color.bold == true, { change(color.copy(bold = it.checked.takeIf { c -> c })) }, "Bold")
        checkbox(color.italic == true, { change(color.copy(italic = it.checked.takeIf { c -> c })) }, "Italic")
        checkbox(color.underline == true, { change(color.copy(underline = it.checked.takeIf { c -> c })) }, "Underline")
        checkbox(color.strike == true, { change(color.copy(strike = it.checked.takeIf { c -> c })) }, "Strike")
    }
}

/** The game's colors as buttons; [none] adds a button that clears the color. */
private fun NodeBuilder.palette(current: String?, none: String? = null, onPick: (String?) -> Unit) {
    div("cz-palette") {
        none?.let { button(active = current == null, onClick = { onPick(null) }) { +it } }
        for (format in PALETTE) {
            val value = hex(format.color ?: 0)
            // Underscores in the format's name become spaces and each word is capitalised:
            // dark_blue gives Dark Blue.
            val label = format.getName().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
            // The active swatch is the one whose hex value equals the current colour, ignoring
            // case.
            button("cz-swatch", title = value, active = current.equals(value, true), onClick = { onPick(value) }) { +label }
        }
    }
}

/** Chooses the symbols before and after a part: the name's live in its look, the other parts' in their colors. */
internal fun NodeBuilder.symbolsRow(
    customizer: OwnCustomizerResponse,
    settings: CustomizerSettings,
    symbolPart: String,
    onSymbolPart: (String) -> Unit,
    onChange: (CustomizerSettings) -> Unit,
) {
    // A missing look falls back to a fresh CustomizerLook, so name symbols can be set before any
    // look exists.
    val look = settings.look ?: CustomizerLook()
    val color = settings.colorOf(symbolPart)
    // The name's symbols live in the look and every other part's in its colour, so the read here
    // and change below both branch on symbolPart.
    val (before, after) = if (symbolPart == "name") look.before to look.after else color.before to color.after
    fun change(before: String?, after: String?) = onChange(
        if (symbolPart == "name") settings.copy(look = look.copy(before = before, after = after))
        else settings.withColor(symbolPart, color.copy(before = before, after = after)),
    )
    row("Symbols", "A symbol before and after a part.") {
        // The tag is offered only when hasTag says this customizer has one.
        segmented(symbolPart, onSymbolPart) { ALL_PARTS.filter { it != "tag" || hasTag(customizer) }.forEach { option(it, it.replaceFirstChar(Char::uppercase)) } }
    }
    // The hint is built from the label, so Before gives "The symbol before the part."
    for ((label, current) in listOf("Before" to before, "After" to after)) row(label, "The symbol $label the part.".lowercase().replaceFirstChar(Char::uppercase)) {
        div("cz-symbols") {
            // An unset symbol and the empty symbol both count as None. A pick changes only its own
            // side and passes the other side through unchanged.
            for (symbol in SYMBOLS) button(active = (current ?: "") == symbol, onClick = {
                val picked = symbol.ifEmpty { null }
                if (label == "Before") change(picked, after) else change(before, picked)
            }) { +symbol.ifEmpty { "None" } }
        }
    }
}
