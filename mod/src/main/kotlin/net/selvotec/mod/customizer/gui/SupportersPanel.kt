/*
 * Builds a settings panel for how other supporters' customizers appear on this client. Each
 * control seeds a local state from the shared DataManager.sboData. On change, each handler updates
 * that state, writes the same value into the data, and calls saveSupporters, which saves, may call
 * SboCustomizer.relook, and notifies the parent through onChanged. The text sizes work
 * differently: they come in through props and go back out through onTextSizes. textSizeSlider
 * snaps them to the step and clamps them before they are stored.
 */
package net.selvotec.mod.customizer.gui

import java.util.Locale
import kotlin.math.roundToInt
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.select
import net.selvotec.guilib.core.dsl.slider
import net.selvotec.guilib.core.dsl.switch
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.sbo.SboData

/** Settings for how other supporters' customizers show on this client. */
val Supporters: ComponentType<SupportersProps> = component<SupportersProps>("CustomizerSupporters") { props ->
    val (textSizes, onTextSizes, onChanged) = props

    // The stored values only seed the states. After that, every handler writes the new value to
    // both its local var and the matching data field, so the screen and the saved data stay in
    // step.
    val data = DataManager.sboData
    var inTab by useState(data.customizerInTab)
    var inChat by useState(data.customizerInChat)
    var namesInChat by useState(data.customizerNamesInChat)
    var namesTag by useState(data.customizerNamesTag)
    var everywhere by useState(data.customizerReplaceEverywhere)
    var colors by useState(data.customizerAnimationsOfOthers)
    var motion by useState(data.customizerMotionOfOthers)
    var tabAnimations by useState(data.customizerAnimationsInTab)
    var chatAnimations by useState(data.customizerAnimationsInChat)
    var looks by useState(data.customizerLooksOfOthers)
    var sizes by useState(data.customizerSizesOfOthers)

    div("cz-hint cz-note") {
        +"Changes how other supporters look on your screen. The preview shows one."
    }

    section("Where they show", "Their SBO logo and name colors.")

    row("Tab list", "Their logo and name colors in the tab list.") {
        switch(checked = inTab, onChange = { ev ->
            inTab = ev.checked
            data.customizerInTab = ev.checked
            saveSupporters(data, onChanged)
        })
    }

    row("Chat", "Their logo and name colors when they write in chat.") {
        switch(checked = inChat, onChange = { ev ->
            inChat = ev.checked
            data.customizerInChat = ev.checked
            saveSupporters(data, onChanged)
        })
    }

    row("Names in messages", "Also color names someone writes in a message, not only the sender.") {
        // The choice is stored as one of the plain strings "off", "own" or "all". Any other stored
        // value leaves the two rows below visible.
        select(selected = namesInChat, onChange = { ev ->
            namesInChat = ev.value
            data.customizerNamesInChat = ev.value
            saveSupporters(data, onChanged)
        }, className = "cz-select") {
            option("off", "Off")
            option("own", "Only mine")
            option("all", "Everyone")
        }
    }

    // Hiding these rows does not clear their stored values. Picking "own" or "all" again shows
    // them with the settings they had before.
    if (namesInChat != "off") {
        row("Tags on them", "Show their tag in front of those names.") {
            switch(checked = namesTag, onChange = { ev ->
                namesTag = ev.checked
                data.customizerNamesTag = ev.checked
                saveSupporters(data, onChanged)
            })
        }

        row("Outside of chat", "Also color those names in menus, the scoreboard, titles and signs.") {
            switch(checked = everywhere, onChange = { ev ->
                everywhere = ev.checked
                data.customizerReplaceEverywhere = ev.checked
                saveSupporters(data, onChanged)
            })
        }
    }

    section("Animations", "Off makes them stand still. Your own customizer always moves.")

    // The color, motion, tab-animation and looks switches pass relook = true, so
    // SboCustomizer.relook runs after the save. The chat-animation select and the player-size
    // switch save without it.
    row("Moving colors", "Wave, pulse, chroma and the other color effects.") {
        switch(checked = colors, onChange = { ev ->
            colors = ev.checked
            data.customizerAnimationsOfOthers = ev.checked
            saveSupporters(data, onChanged, relook = true)
        })
    }

    row("Moving letters", "Wavy, bounce, shake and glitch letters.") {
        switch(checked = motion, onChange = { ev ->
            motion = ev.checked
            data.customizerMotionOfOthers = ev.checked
            saveSupporters(data, onChanged, relook = true)
        })
    }

    row("Animate tab list", "Moving colors in the tab list. Off also stops your own there.") {
        switch(checked = tabAnimations, onChange = { ev ->
            tabAnimations = ev.checked
            data.customizerAnimationsInTab = ev.checked
            saveSupporters(data, onChanged, relook = true)
        })
    }

    row("Animate chat", "Whose customizers move in chat. Everyone still follows the two switches above.") {
        select(selected = chatAnimations, onChange = { ev ->
            chatAnimations = ev.value
            data.customizerAnimationsInChat = ev.value
            saveSupporters(data, onChanged)
        }, className = "cz-select") {
            option("off", "Nobody")
            option("own", "Only mine")
            option("all", "Everyone")
        }
    }

    section("Style and size", "Off shows them plain and in normal size.")

    row("Symbols and styles", "Symbols next to their names and bold, italic, underlined or struck text.") {
        switch(checked = looks, onChange = { ev ->
            looks = ev.checked
            data.customizerLooksOfOthers = ev.checked
            saveSupporters(data, onChanged, relook = true)
        })
    }

    row("Player sizes", "The model size they picked.") {
        switch(checked = sizes, onChange = { ev ->
            sizes = ev.checked
            data.customizerSizesOfOthers = ev.checked
            saveSupporters(data, onChanged)
        })
    }

    section("Text above heads", "For every supporter, yours too.")

    row("Logo line", "The SBO logo and stat line on top.") {
        // The parent gets a copy of textSizes with only this field replaced. The same size is then
        // written to the data and saved. The name slider below follows the same path.
        textSizeSlider(textSizes.tag) { size ->
            onTextSizes(textSizes.copy(tag = size))
            data.customizerLineSize = size
            saveSupporters(data, onChanged)
        }
    }

    row("Name line", "The name with rank and level below it.") {
        textSizeSlider(textSizes.name) { size ->
            onTextSizes(textSizes.copy(name = size))
            data.customizerNameSize = size
            saveSupporters(data, onChanged)
        }
    }
}

/**
 * Saving comes first, then the optional relook, and onChanged runs last. The parent is therefore
 * notified only after the data has been persisted and any relook has run.
 */
private fun saveSupporters(data: SboData, onChanged: () -> Unit, relook: Boolean = false) {
    data.save()
    if (relook) SboCustomizer.relook()
    onChanged()
}

/** Slider from 0.2x to 1.2x in 0.05 steps, with a button back to 1x. */
private fun NodeBuilder.textSizeSlider(value: Float, onChange: (Float) -> Unit) {
    div("cz-inline") {
        // The handler divides the raw value by the step, rounds it, and multiplies back. It then
        // rounds to two decimals to drop float noise and clamps the result into
        // MIN_TEXT_SIZE..MAX_TEXT_SIZE. For example, with a step of 0.05, a raw 0.57 gives 11.4,
        // which rounds to 11. That becomes 0.55, then 55 hundredths, which stores as 0.55.
        // Locale.ROOT in the label format keeps the decimal point a dot on every system locale.
        slider(
            value = value,
            onChange = { v ->
                val size = (((v / SboCustomizer.TEXT_SIZE_STEP).roundToInt()) * SboCustomizer.TEXT_SIZE_STEP * 100).roundToInt() / 100f
                onChange(size.coerceIn(SboCustomizer.MIN_TEXT_SIZE, SboCustomizer.MAX_TEXT_SIZE))
            },
            min = SboCustomizer.MIN_TEXT_SIZE,
            max = SboCustomizer.MAX_TEXT_SIZE,
            step = SboCustomizer.TEXT_SIZE_STEP,
            showValue = true,
            format = { v: Float -> "%.2fx".format(Locale.ROOT, v) },
            className = "cz-slider"
        )
        // Reset passes exactly 1.0f to the caller's onChange directly, so it skips the slider's
        // rounding and clamping. The button is disabled only when the value is exactly 1.0f.
        button(title = "Normal size", disabled = value == 1.0f, onClick = { onChange(1.0f) }) { +"Reset" }
    }
}
