/*
 * Base class for HUD overlays, where each subclass supplies its drawing and content size and this
 * class handles placement, visibility and persistence. A position is kept as configured x/y/scale,
 * stored in DataManager.overlayData under the overlay's name, and turned into renderX/renderY by
 * clamping to the scaled window and adding pushX/pushY. Visibility is computed in updateConditions
 * and cached for checkCondition, rendering and hit tests. When isCraftingScreenOpen() is true, an
 * overlay whose name is in collapsedOverlays is drawn as a small eye strip with its short label.
 * Otherwise it is drawn in full with an open-eye toggle beside it.
 */
package net.selvotec.mod.utils.overlay

import java.awt.Color
import java.util.Locale
import java.util.function.BooleanSupplier
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.renderer.RenderPipelines
import net.selvotec.guilib.fabric.image.Images
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.overlay.OverlayValues

/** Base class for HUD overlays. */
abstract class HudElement(
    var name: String,
    x: Float,
    y: Float,
    scale: Float,
    val allowedScreens: List<(Screen?) -> Boolean>
) {
    var x: Float = x
    var y: Float = y
    var scale: Float = scale
    var selected: Boolean = false
        set(value) {
            field = value
            // Clearing the cached source makes the next drawPositionLabel rebuild its text.
            if (!value) positionLabelSource = null
        }

    /**
     * Captured from the constructor so resetPosition can restore them after loadPosition
     * overwrites x and y.
     */
    private val defaultX: Float = x
    private val defaultY: Float = y
    protected var condition: BooleanSupplier? = null
    protected var extraCondition: BooleanSupplier? = null
    /**
     * Bitmask of HUD_* flags set by onlyInHub and mustHaveSpade and tested against the unmet mask
     * in updateConditions.
     */
    internal var requiredConditions = 0
    /**
     * Starts true, so the overlay counts as visible until updateConditions first runs.
     */
    private var cachedCondition = true
    protected var renderX: Float = x
        private set
    protected var renderY: Float = y
        private set
    /**
     * Offsets added after the configured position is clamped; placeAt clamps again, so a push can
     * never move the overlay off screen.
     */
    internal var pushX: Float = 0f
    internal var pushY: Float = 0f

    var label: String = defaultLabel(name)
        private set
    private val shortLabel = CachedOverlayText(defaultShortLabel(label))

    private var positionLabelSource: PositionLabelSource? = null
    private val positionLabel = CachedOverlayText("")

    fun setLabel(label: String, shortLabel: String = defaultShortLabel(label)) {
        this.label = label
        this.shortLabel.setText(shortLabel)
    }

    /**
     * Collapsed state only applies while isCraftingScreenOpen() is true; elsewhere the overlay
     * draws in full even if its name is stored as collapsed.
     */
    fun isCollapsed(): Boolean = isCraftingScreenOpen() && name in DataManager.sboData.collapsedOverlays

    /**
     * The eye box is COLLAPSED_HEIGHT (10) wide, then a 3px gap, then the short label; for
     * example, a 15px label gives 28.
     */
    private fun collapsedWidth(): Float = COLLAPSED_HEIGHT + 3f + shortLabel.width(SBOKotlin.mc.font)

    // dah width / height of the overlay
    val drawnWidth: Float get() = if (isCollapsed() && !isEmpty()) collapsedWidth() else contentWidth() * scale
    val drawnHeight: Float get() = if (isCollapsed() && !isEmpty()) COLLAPSED_HEIGHT else contentHeight() * scale

    /** The overlay's configured position before inventory-only avoidance collision offsets. */
    val baseX: Float get() = x.coerceIn(0f, (SBOKotlin.mc.window.guiScaledWidth - drawnWidth).coerceAtLeast(0f))
    /**
     * coerceAtLeast(0f) keeps the range valid when the overlay is larger than the window, because
     * coerceIn throws if max < min; such an overlay is pinned at 0.
     */
    val baseY: Float get() = y.coerceIn(0f, (SBOKotlin.mc.window.guiScaledHeight - drawnHeight).coerceAtLeast(0f))

    /** Load any saved position for this overlay and register it with the overlay manager. */
    fun init() {
        loadPosition()
        OverlayManager.overlays.add(this)
    }

    fun renderInInventory(drawContext: GuiGraphicsExtractor, mouseX: Double, mouseY: Double) {
        if (!checkCondition()) return
        if (!isCollapsed()) {
            render(drawContext, mouseX, mouseY)
            if (isEmpty()) return
            // place the eye to the right of the overlay, or to the left if it would leave the screen
            val right = renderX + contentWidth() * scale + 1f
            val left = if (right + EYE_SIZE + 2f <= SBOKotlin.mc.window.guiScaledWidth) right else renderX - EYE_SIZE - 3f
            drawEye(drawContext, left, renderY, EYE_SIZE + 2f, false)
            return
        }
        if (isEmpty()) return
        val width = collapsedWidth()
        // Placement is clamped using the strip's size, not the content size, so a collapsed
        // overlay can sit closer to the screen edge.
        placeAt(width, COLLAPSED_HEIGHT)
        drawEye(drawContext, renderX, renderY, width, true)
        drawContext.text(
            SBOKotlin.mc.font,
            shortLabel.orderedText,
            (renderX + EYE_SIZE + 3f).toInt(),
            (renderY + 1f).toInt(),
            Color(181, 183, 189).rgb,
            true
        )
    }

    private fun drawEye(drawContext: GuiGraphicsExtractor, left: Float, top: Float, width: Float, closed: Boolean) {
        val height = COLLAPSED_HEIGHT
        drawContext.fill(left.toInt(), top.toInt(), (left + width).toInt(), (top + height).toInt(), Color(14, 14, 16, 200).rgb)
        val color = if (closed) Color(107, 109, 116).rgb else Color(232, 233, 236).rgb
        drawIcon(drawContext, if (closed) EYE_CLOSED else EYE_OPEN, left + 1f, top + (height - EYE_SIZE) / 2f, EYE_SIZE, color)
        // Remembers the last drawn box for isOverEye; hideEye clears it.
        eyeBounds = floatArrayOf(left, top, left + width, top + height)
    }

    private fun drawIcon(drawContext: GuiGraphicsExtractor, src: String, x: Float, y: Float, size: Float, color: Int) {
        val entry = Images.entry(src) ?: return
        val pixels = Images.physical(size)
        val texture = Images.texture(entry, pixels, pixels, color) ?: return
        val pose = drawContext.pose()
        pose.pushMatrix()
        pose.translate(x, y)
        // Scales the texture so its native pixel size fills exactly size GUI units at (x, y).
        pose.scale(size / texture.width, size / texture.height)
        drawContext.blit(
            RenderPipelines.GUI_TEXTURED,
            texture.id,
            0, 0,
            0f, 0f,
            texture.width, texture.height,
            texture.width, texture.height,
            texture.width, texture.height,
            -1
        )
        pose.popMatrix()
    }

    abstract fun render(drawContext: GuiGraphicsExtractor, mouseX: Double, mouseY: Double)
    open fun overlayClicked(mouseX: Double, mouseY: Double) {}
    protected abstract fun contentWidth(): Int
    protected abstract fun contentHeight(): Int
    /**
     * A zero or negative dimension counts as empty, which suppresses both the eye and the
     * collapsed strip.
     */
    private fun isEmpty(): Boolean = contentWidth() <= 0 || contentHeight() <= 0

     private var eyeBounds: FloatArray? = null

     /**
      * Bounds are half-open, matching the filled rectangle; returns false when no eye has been
      * drawn or it was hidden.
      */
     fun isOverEye(mouseX: Double, mouseY: Double): Boolean = eyeBounds?.let {
         mouseX >= it[0] && mouseX < it[2] && mouseY >= it[1] && mouseY < it[3]
     } ?: false

     internal fun hideEye() {
         eyeBounds = null
     }

     fun toggleCollapsed() {
         // remove returns false when the name was absent, in which case it is added, so each call
         // flips the state.
         DataManager.sboData.collapsedOverlays.let { if (!it.remove(name)) it.add(name) }
     }

    internal open fun updateConditions(unmetRequirements: Int, editing: Boolean) {
        val baseCondition = condition?.getAsBoolean() ?: true
        // For example, with requiredConditions = HUD_IN_HUB or HUD_HAS_SPADE (3) and unmet =
        // HUD_HAS_SPADE (2), 3 and 2 = 2, so the gate fails; in editing mode only the gated part
        // is bypassed, never the base condition.
        val gatedCondition = ((requiredConditions and unmetRequirements) == 0) &&
                (extraCondition?.getAsBoolean() ?: true)
        cachedCondition = baseCondition && (gatedCondition || editing)
    }

    // dah label for selecting overlays
    protected fun drawPositionLabel(
        context: GuiGraphicsExtractor,
        font: Font,
        labelX: Int,
        labelY: Int
    ) {
        val positionX = renderX.toInt()
        val positionY = renderY.toInt()
        val positionLabelSource = positionLabelSource
        // The label is reformatted only when the integer position or the scale changes, not on
        // every frame.
        if (positionLabelSource == null ||
            positionLabelSource.x != positionX ||
            positionLabelSource.y != positionY ||
            positionLabelSource.scale != scale
        ) {
            this.positionLabelSource = PositionLabelSource(positionX, positionY, scale)
            // Locale.ROOT keeps the decimal separator a dot whatever the user's locale.
            positionLabel.setText("X: $positionX Y: $positionY Scale: ${"%.1f".format(Locale.ROOT, scale)}")
        }
        context.text(font, positionLabel.orderedText, labelX, labelY, POSITION_LABEL_COLOR, true)
    }

    fun checkCondition(): Boolean = cachedCondition

    open fun setCondition(condition: BooleanSupplier): HudElement = apply { this.condition = condition }

    open fun setExtraCondition(condition: BooleanSupplier): HudElement = apply { extraCondition = condition }

    protected fun inEditingScreen(): Boolean = SBOKotlin.mc.gui.screen() is OverlayEditScreen

    fun isOverOverlay(mouseX: Double, mouseY: Double): Boolean = isOverOverlay(mouseX, mouseY, contentWidth(), contentHeight())

    protected fun isOverOverlay(
        mouseX: Double,
        mouseY: Double,
        width: Int, height: Int
    ): Boolean {
        if (!checkCondition()) return false
        val w = width * scale
        val h = height * scale
        // Hit testing uses the last computed render position with inclusive edges.
        return mouseX >= renderX && mouseX <= renderX + w && mouseY >= renderY && mouseY <= renderY + h
    }

    protected fun updateRenderPosition(width: Int, height: Int) { placeAt(width * scale, height * scale) }

    private fun placeAt(width: Float, height: Float) {
        val maxX = (SBOKotlin.mc.window.guiScaledWidth - width).coerceAtLeast(0f)
        val maxY = (SBOKotlin.mc.window.guiScaledHeight - height).coerceAtLeast(0f)
        // For example, with window width 400 and width 100, maxX is 300; x = 280 with pushX = 50
        // gives 330, which is clamped to 300.
        renderX = (x.coerceIn(0f, maxX) + pushX).coerceIn(0f, maxX)
        renderY = (y.coerceIn(0f, maxY) + pushY).coerceIn(0f, maxY)
    }

    fun clampPosition() {
        updateRenderPosition(contentWidth(), contentHeight())
        // The stored position becomes the render position, including any push offset; it is
        // persisted only if an entry for this name already exists.
        x = renderX; y = renderY
        DataManager.overlayData.overlays[name]?.let {
            it.x = x
            it.y = y
            it.scale = scale
        }
    }

    /**
     * A saved entry overrides the constructor values; with no entry, the current values are stored
     * as a new one.
     */
    fun loadPosition() {
        DataManager.overlayData.overlays[name]?.let {
            x = it.x
            y = it.y
            scale = it.scale
        } ?: run {
            DataManager.overlayData.overlays[name] = OverlayValues(x, y, scale)
        }
    }

    /**
     * Only x and y are reset; the scale is kept.
     */
    fun resetPosition() {
        x = defaultX; y = defaultY
        DataManager.overlayData.overlays[name]?.let {
            it.x = defaultX
            it.y = defaultY
        } ?: run {
            DataManager.overlayData.overlays[name] = OverlayValues(defaultX, defaultY, scale)
        }
    }

    private data class PositionLabelSource(val x: Int, val y: Int, val scale: Float)

    companion object {
        private val POSITION_LABEL_COLOR = Color(255, 255, 255, 200).rgb

        private const val EYE_SIZE = 8f
        private const val COLLAPSED_HEIGHT = EYE_SIZE + 2f

        private const val EYE_OPEN = "sbo:ui/overlay/eye.svg"
        private const val EYE_CLOSED = "sbo:ui/overlay/eye-off.svg"


        private val camelCaseBoundary = Regex("([a-z])([A-Z])")

        /**
         * For example, "slayerTrackerOverlay" becomes "slayerTracker", then "slayer Tracker", then
         * "Slayer Tracker"; only a lowercase letter followed by an uppercase letter is split.
         */
        private fun defaultLabel(name: String): String =
            name.removeSuffix("Overlay")
                .replace(camelCaseBoundary, "$1 $2")
                .split(' ')
                .joinToString(" ") { word ->
                    word.replaceFirstChar(Char::uppercaseChar)
                }

        /**
         * A single word gives its first three characters ("Slayer" to "Sla"); several words give
         * the uppercased initials of the first three ("Slayer Tracker" to "ST"); a blank label
         * yields "".
         */
        private fun defaultShortLabel(label: String): String {
            val words = label.split(' ').filter(String::isNotEmpty)
            return when {
                words.size == 1 -> words[0].take(3)
                else -> words.asSequence().take(3).joinToString(separator = "") { word ->
                    word.take(1).uppercase(Locale.ROOT)
                }
            }
        }

    }
}
