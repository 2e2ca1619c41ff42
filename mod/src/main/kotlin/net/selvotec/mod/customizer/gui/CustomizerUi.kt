/*
 * Builds pieces of the customizer screen. Lookup tables give each motion and effect key a label
 * and a hover hint. Small functions turn a PartColor into bracket colors, hex strings and CSS
 * backgrounds. NodeBuilder extensions lay out headings, hinted rows and a per-character preview of
 * a line, which can come from §-coded text through legacyText.
 */
package net.selvotec.mod.customizer.gui

import java.util.Locale
import java.util.Optional
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.fabric.text
import net.selvotec.mod.customizer.CustomizerEffects
import net.selvotec.mod.customizer.PartColor

internal val ALL_PARTS = listOf("stat", "tag", "level", "rank", "name")

internal val MOTION_LABELS =
	mapOf(
		"none" to "None",
		"wavy" to "Wavy",
		"bounce" to "Bounce",
		"shake" to "Shake",
		"glitch" to "Glitch"
	)
internal val MOTION_HINTS =
	mapOf(
		"none" to "The letters stay in place.",
		"wavy" to "The letters ride a wave. Above heads, and in chat for those who turned chat animations on.",
		"bounce" to "One letter after the other hops.",
		"shake" to "The letters jitter.",
		"glitch" to "Single letters flicker scrambled, like §k."
	)
internal val EFFECT_LABELS =
	mapOf(
		"static" to "None",
		"wave" to "Wave",
		"pulse" to "Pulse",
		"chroma" to "Chroma",
		"shine" to "Shine",
		"flash" to "Flash",
		"sparkle" to "Sparkle"
	)
internal val EFFECT_HINTS =
	mapOf(
		"static" to "The colors stand still.",
		"wave" to "The gradient flows along the text.",
		"pulse" to "Fades between both colors, or towards white with one color.",
		"chroma" to "A rainbow runs along the text, your colors are not used.",
		"shine" to "A white gleam sweeps over the text now and then.",
		"flash" to "Jumps between both colors, or to a light version of one color.",
		"sparkle" to "Single letters twinkle white."
	)

private const val TAG_BRACKETS = "#AAAAAA"
private const val RAINBOW = "linear-gradient(90deg, #FF5555, #FFFF55, #55FF55, #55FFFF, #5555FF, #FF55FF)"

/**
 * Reads the string once and gathers plain characters into a run. Whenever a known § code appears,
 * the run is flushed as a literal with the current style. Codes stack through applyLegacyFormat
 * until §r clears them, and a trailing § or unknown code letter stays as text. Example: "§ca§lb"
 * gives "a" in red, then "b" in red bold.
 */
internal fun legacyText(text: String): Component {
	val out = Component.empty()
	var style: Style = Style.EMPTY
	val run = StringBuilder()
	fun flush() {
		if (run.isNotEmpty()) out.append(Component.literal(run.toString()).withStyle(style))
		run.clear()
	}
	var i = 0
	while (i < text.length) {
		val code = if (text[i] == '§' && i + 1 < text.length) ChatFormatting.getByCode(text[i + 1]) else null
		if (code != null) {
			flush()
			style = if (code == ChatFormatting.RESET) Style.EMPTY else style.applyLegacyFormat(code)
			i += 2
		} else {
			run.append(text[i])
			i++
		}
	}
	flush()
	return out
}

/**
 * An explicit open or close color wins. Otherwise tag brackets are grey unless chain is true;
 * other parts close with the end color (falling back to color) and open with the start color.
 */
internal fun bracketOf(part: String, color: PartColor, close: Boolean): String = (if (close) color.close else color.open)
	?: if (part == "tag" && color.chain != true) TAG_BRACKETS else if (close) (color.to ?: color.color) else color.color

/**
 * Masks to the low 24 bits so alpha never shows, e.g. 0xFF112233 becomes "#112233".
 */
internal fun hex(color: Int): String = "#%06X".format(Locale.ROOT, color and 0xFFFFFF)

/**
 * Sets the top byte so the color is fully opaque.
 */
internal fun argb(hex: String): Int = CustomizerEffects.parseHex(hex) or -0x1000000

/**
 * Chroma ignores the part's own colors, and a second color yields a left-to-right gradient over
 * all stops.
 */
internal fun background(color: PartColor, part: String): String = when {
	color.effectOf(part) == "chroma" -> RAINBOW
	color.to != null -> "linear-gradient(90deg, ${color.stops.joinToString()})"
	else -> color.color
}

/**
 * Null for the default size, so no style is emitted; 1.5 gives "font-size: 1.50em".
 */
internal fun textSize(size: Float): String? = if (size == 1f) null else "font-size: ${"%.2f".format(Locale.ROOT, size)}em"

/**
 * Each character becomes its own node, with ids counted across all segments so they stay unique
 * within the line. Characters other than the logo glyph and spaces are spans shifted down by the
 * style's drop when it is positive.
 */
internal fun NodeBuilder.game(line: Component) {
	div("cz-game") {
		var index = 0
		line.visit(
			{ style, segment ->
				for (char in segment) {
					// The private-use glyph stands for the customizer logo and is drawn as an image
					if (char.toString() == "\uE000") {
						img(
							texture = "sbo:textures/font/customizer.png",
							classes = "cz-inline-logo",
							id = "c${index++}"
						)
					} else if (char == ' ') {
						text(Component.literal(" ").withStyle(style), id = "c${index++}")
					} else {
						val drop = CustomizerEffects.dropOf(style)
						val inline = if (drop > 0) "transform: translateY(${drop}px)" else null
						span("cz-ch", style = inline, id = "c${index++}") {
							text(Component.literal(char.toString()).withStyle(style))
						}
					}
				}
				// Returning empty lets visit go on through every segment.
				Optional.empty<Unit>()
			},
			Style.EMPTY
		)
	}
}

internal fun NodeBuilder.heading(text: String) {
	div("cz-heading") { +text }
}

internal fun NodeBuilder.section(title: String, hint: String) {
	heading(title)
	div("cz-hint cz-section-hint") { +hint }
}

/**
 * The hint shows as the label's title.
 */
internal fun NodeBuilder.row(label: String, hint: String, control: NodeBuilder.() -> Unit) {
	div("cz-row") {
		span("cz-label", title = hint) { +label }
		div("cz-control") { control() }
	}
}
