/*
 * Represents one overlay line: an optional item icon followed by text, sized and drawn with the
 * client font. The width adds the icon prefix to a text width that is cached with the ordered
 * text. That cache is rebuilt when the string, the Language instance or FontMetrics.generation
 * changes. The owner calls updateCondition to refresh the visibility flag that checkCondition
 * reads, updateMouseInteraction to fire enter, leave and hover callbacks, and lineClicked for
 * clicks. Both hit tests scale width and height by the caller's scale.
 */
package net.selvotec.mod.utils.overlay

import java.util.function.BooleanSupplier
import kotlin.math.max
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import net.minecraft.util.FormattedCharSequence
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.render.FontMetrics

class OverlayTextLine(
    var text: String,
    private var shadow: Boolean = true,
    var linebreak: Boolean = true,
    var centered: Boolean = false,
    var icon: ItemStack? = null,
    private var iconSize: Int = ICON_SMALL
) {
    /**
     * Reused only while both the source string and the identical Language instance still match.
     */
    private var orderedText: FormattedCharSequence? = null
    private var orderedTextSource: String? = null
    private var orderedTextLanguage: Language? = null
    private var mouseEnterAction: (() -> Unit)? = null
    private var mouseLeaveAction: (() -> Unit)? = null
    private var hoverAction: ((drawContext: GuiGraphicsExtractor, textRenderer: Font) -> Unit)? = null
    private var clickAction: (() -> Unit)? = null
    private var isHovered = false
    var x: Int = 0
    var y: Int = 0
    /**
     * -1 means no width has been measured since the ordered text was last rebuilt.
     */
    private var cachedTextWidth = -1
    private var measuredFontGeneration = -1
    private var condition: BooleanSupplier? = null
    /**
     * Starts true, so a line with no condition, or one read before the first updateCondition,
     * counts as visible.
     */
    private var cachedCondition = true

    // Cached width stays valid while text, font generation and language are unchanged.
    private val textWidth: Int
        get() {
            val currentText = text
            if (currentText.isEmpty()) return 0

            val cachedWidth = cachedTextWidth
            val generation = FontMetrics.generation
            val language = Language.getInstance()
            if (cachedWidth != -1
                && generation == measuredFontGeneration
                && currentText == orderedTextSource
                && language === orderedTextLanguage
            ) {
                return cachedWidth
            }

            // getOrderedText may rebuild and set cachedTextWidth to -1 first; the fresh width and
            // generation are then stored together.
            val width = SBOKotlin.mc.font.width(getOrderedText(currentText, language))
            cachedTextWidth = width
            measuredFontGeneration = generation
            return width
        }

    private val prefixWidth: Int
        get() = if (icon != null) iconSize + GAP else 0

    val width: Int
        get() = prefixWidth + textWidth

    val height: Int
        get() = max(SBOKotlin.mc.font.lineHeight, if (icon != null) iconSize else 0) + 1

    private fun getOrderedText(currentText: String, language: Language): FormattedCharSequence {
        val cachedOrderedText = orderedText
        if (cachedOrderedText != null
            && currentText == orderedTextSource
            && language === orderedTextLanguage
        ) {
            return cachedOrderedText
        }

        val computed = Component.nullToEmpty(currentText).visualOrderText
        orderedText = computed
        orderedTextSource = currentText
        orderedTextLanguage = language
        // The old width was measured for a different string or language.
        cachedTextWidth = -1
        return computed
    }

    fun setCondition(condition: BooleanSupplier): OverlayTextLine {
        this.condition = condition
        return this
    }

    fun checkCondition(): Boolean = cachedCondition

    fun updateCondition() {
        // With no condition set, the previous cached value is kept.
        val condition = this.condition ?: return
        cachedCondition = condition.getAsBoolean()
    }

    fun onMouseEnter(action: () -> Unit): OverlayTextLine {
        mouseEnterAction = action
        return this
    }

    fun onMouseLeave(action: () -> Unit): OverlayTextLine {
        mouseLeaveAction = action
        return this
    }

    fun onHover(action: (drawContext: GuiGraphicsExtractor, textRenderer: Font) -> Unit): OverlayTextLine {
        hoverAction = action
        return this
    }

    fun onClick(action: () -> Unit): OverlayTextLine {
        clickAction = action
        return this
    }

    private fun mouseEnter() {
        mouseEnterAction?.invoke()
    }

    private fun mouseLeave() {
        mouseLeaveAction?.invoke()
    }

    private fun hover(drawContext: GuiGraphicsExtractor, textRenderer: Font) {
        if (isHovered) hoverAction?.invoke(drawContext, textRenderer)
    }

    fun lineClicked(mouseX: Double, mouseY: Double, x: Float, y: Float, scale: Float) {
        if (text.isEmpty() || clickAction == null) return
        if (isMouseOver(mouseX, mouseY, x, y, scale)) clickAction?.invoke()
    }

    private fun isMouseOver(mouseX: Double, mouseY: Double, x: Float, y: Float, scale: Float): Boolean {
        val lineWidth = width * scale
        // Subtracting 1 drops the spare row: height 10 at scale 2 gives a hit box 19 units tall.
        val lineHeight = height * scale - 1
        return mouseX >= x && mouseX <= x + lineWidth && mouseY >= y && mouseY <= y + lineHeight
    }

    fun updateMouseInteraction(
        mouseX: Double,
        mouseY: Double,
        x: Float,
        y: Float,
        textRenderer: Font,
        scale: Float,
        drawContext: GuiGraphicsExtractor
    ) {
        // The `&&` terms group before `||`. When no enter, leave or hover callback is set,
        // isHovered is not updated.
        if (text.isEmpty() || mouseEnterAction == null && mouseLeaveAction == null && hoverAction == null) return

        val wasHovered = isHovered
        val isNowHovered = isMouseOver(mouseX, mouseY, x, y, scale)
        isHovered = isNowHovered

        // Enter and leave fire only on a change of state, while hover runs on every call that
        // finds the pointer inside.
        if (isNowHovered && !wasHovered) mouseEnter()
        else if (!isNowHovered && wasHovered) mouseLeave()

        if (isNowHovered) hover(drawContext, textRenderer)
    }

    fun draw(drawContext: GuiGraphicsExtractor, x: Int, y: Int, textRenderer: Font) {
        if (text.isEmpty() && icon == null) return

        this.x = x
        this.y = y

        val lineHeight = height
        var currentX = x
        icon?.let {
            // Centers the icon in height minus the spare row, using integer division: height 10
            // with iconSize 8 gives (10 - 1 - 8) / 2 = 0.
            drawIcon(drawContext, it, currentX, y + (lineHeight - 1 - iconSize) / 2)
            currentX += iconSize + GAP
        }

        if (text.isNotEmpty()) {
            // With ICON_LARGE and a font lineHeight of 9, height is 17, and the text sits (17 - 1
            // - 9) / 2 = 3 units down. The color -1 has every ARGB bit set, which is opaque white.
            drawContext.text(
                textRenderer,
                getOrderedText(text, Language.getInstance()),
                currentX,
                y + (lineHeight - 1 - textRenderer.lineHeight) / 2,
                -1,
                shadow
            )
        }
    }

    private fun drawIcon(drawContext: GuiGraphicsExtractor, stack: ItemStack, x: Int, y: Int) {
        // Items render at 16 units, so ICON_SMALL scales them by 0.5.
        val scale = iconSize / 16.0f
        // Push and pop keep the translate and scale from affecting later drawing.
        drawContext.pose().pushMatrix()
        drawContext.pose().translate(x.toFloat(), y.toFloat())
        drawContext.pose().scale(scale, scale)
        drawContext.item(stack, 0, 0)
        drawContext.pose().popMatrix()
    }

    companion object {
        const val ICON_SMALL: Int = 8
        const val ICON_LARGE: Int = 16

        private const val GAP = 2
    }
}
