/*
 * Builds the player page of the customizer from a symbols row, a size slider shown only when the
 * server sends size limits, and a third-person toggle. Size edits never change settings in place;
 * they pass a copied CustomizerSettings to onChange, so the caller keeps the state. The F5 toggle
 * keeps its own component state and saves straight to DataManager.
 */
package net.selvotec.mod.customizer.gui

import java.util.Locale
import kotlin.math.roundToInt

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.slider
import net.selvotec.guilib.core.dsl.switch
import net.selvotec.mod.customizer.CustomizerLook
import net.selvotec.mod.customizer.CustomizerSettings
import net.selvotec.mod.customizer.OwnCustomizerResponse
import net.selvotec.mod.utils.data.DataManager

/** Player page of the customizer: symbols, model size and the own third person view. */
internal fun NodeBuilder.playerPanel(
    customizer: OwnCustomizerResponse,
    settings: CustomizerSettings,
    symbolPart: String,
    onSymbolPart: (String) -> Unit,
    onChange: (CustomizerSettings) -> Unit,
) {
    val sizes = customizer.sizes
    // With no look set yet, a default look is used so the size edits below can still copy it into
    // settings.
    val look = settings.look ?: CustomizerLook()

    symbolsRow(customizer, settings, symbolPart, onSymbolPart, onChange)

    // A null sizes means the server sent no size limits, so only a hint is shown.
    if (sizes != null) {
        row(
            "Size",
            "How big others with SBO see you. Only your model changes, never your hitbox.",
        ) {
            div("cz-inline") {
                // With step 0.05, a raw 1.237 gives 24.74, rounded to 25, then 25 × 0.05 × 100 =
                // 125, so 1.25; a result of exactly 1 is stored as null, which is the same state
                // Reset sets.
                slider(
                    value = look.scale,
                    onValueChange = { raw ->
                        // Snap to the server's step, round to two decimals and keep within the allowed range
                        val snapped = ((raw / sizes.step).roundToInt() * sizes.step * 100f).roundToInt() / 100f
                        val scale = snapped.coerceIn(sizes.min, sizes.max)
                        onChange(settings.copy(look = look.copy(size = if (scale == 1f) null else scale)))
                    },
                    min = sizes.min,
                    max = sizes.max,
                    step = sizes.step,
                    showTicks = true,
                    label = { "%.2fx".format(Locale.ROOT, it) },
                    className = "cz-slider",
                )
                button(
                    title = "Normal size",
                    onClick = { onChange(settings.copy(look = look.copy(size = null))) },
                    active = look.size == null,
                ) { +"Reset" }
            }
        }
    } else {
        div("cz-hint cz-note") {
            +"The SBO server does not support player sizes yet."
        }
    }

    OwnView()
}

private val OwnView = component<Unit>("CustomizerOwnView") {
    // Read once from saved data; each toggle updates this state for the redraw, then writes and
    // saves the setting at once.
    var inF5 by useState(DataManager.sboData.customizerOwnInF5)
    row(
        "Show me in F5",
        "See your own name tag and customizer in third person.",
    ) {
        switch(
            checked = inF5,
            onChange = {
                inF5 = it.checked
                DataManager.sboData.customizerOwnInF5 = it.checked
                DataManager.sboData.save()
            },
        )
    }
}
