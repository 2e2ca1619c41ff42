package net.selvotec.mod.customizer.gui

import java.util.Locale
import kotlin.math.roundToInt

import net.minecraft.network.chat.Component
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.entity
import net.selvotec.guilib.fabric.entity.FakePlayer
import net.selvotec.mod.customizer.CustomizerColors
import net.selvotec.mod.customizer.CustomizerEffects
import net.selvotec.mod.customizer.CustomizerPlaces
import net.selvotec.mod.customizer.CustomizerSettings
import net.selvotec.mod.customizer.OwnCustomizerResponse
import net.selvotec.mod.customizer.PlayerCustomizer
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.customizer.TeamTagPlace
import net.selvotec.mod.utils.Player

const val SAMPLE_RANK = "§b[MVP§c+§b] "

/** Interval of the animation frame counter. It only advances while an effect moves. */
const val FRAME_MS = 20L

const val MODEL_HEIGHT = 150f
const val MODEL_MAX_SIZE = 1f

val Stage = component<StageProps>("CustomizerStage") { p ->
    val model = useMemo { FakePlayer.ofLocalPlayer() }

    // Re-render on a timer while any part's effect moves.
    val frame = useState(0L)
    // False whenever settings are null, so the frame never advances before settings exist.
    val moving = p.settings != null && ALL_PARTS.any { CustomizerEffects.moves(p.settings.colorOf(it), it) }
    // The timer always runs, but the frame only changes while something moves, so a still preview
    // does not re-render. The value is the count of 20 ms ticks since the epoch.
    useInterval(FRAME_MS) { if (moving) frame.value = System.currentTimeMillis() / FRAME_MS }

    val preview = if (p.customizer != null && p.settings != null) previewOf(p.customizer, p.settings) else null
    val name = Player.accountName()
    val scale = p.settings?.look?.scale ?: 1f
    // Level tag in front of the sample rank.
    val rank = p.customizer?.level?.let { "§8[§b$it§8] " }.orEmpty() + SAMPLE_RANK

    div("cz-stage") {
        div("cz-scene") {
            div("cz-figure") {
                // Extra above-head line, only when the customizer has one.
                if (preview != null && SboCustomizer.hasHeadLine(preview.customizer)) {
                    div("cz-nametag", style = textSize(p.textSizes.tag)) { game(SboCustomizer.line(preview.customizer, drawHead = true)) }
                }
                // Without a preview the plain line keeps size 1, since the chosen name size only
                // applies to the customized line.
                div("cz-nametag", style = textSize(if (preview != null) p.textSizes.name else 1f)) {
                    game(shownLine(preview, rank, name, "head"))
                }
                // The figure has no model when this is null. At scale 0.5 the height is 75 px. At
                // scale 0.02 it is 3 px, which is raised to 4.
                if (model != null) {
                    // Model height follows the look scale, at least 4 px.
                    entity(model, "cz-model",
                        style = "height: ${(MODEL_HEIGHT * scale / MODEL_MAX_SIZE).roundToInt().coerceAtLeast(4)}px",
                        followMouse = true)
                }
            }
            div("cz-ground")
        }

        div("cz-lines") {
            div("cz-line cz-line-tab") { game(shownLine(preview, rank, name, "tab")) }
            div("cz-line cz-line-chat") { game(shownLine(preview, rank, name, "chat", suffix = "§f: Hello!")) }
        }

        div("cz-hint cz-status") {
            // Order matters: server hiding wins over the disabled switch, which wins over the size
            // note.
            val text = when {
                p.customizer == null -> ""
                p.customizer.hiddenByServer -> "Hidden by the SBO server, nobody sees it right now."
                p.settings != null && !p.settings.enabled -> "Nothing shows anywhere, nobody sees your customizer."
                // Exact float compare, so any scale other than 1 is reported. Locale.ROOT keeps a
                // dot separator, e.g. 1.5 gives "Size 1.50x".
                scale != 1f -> "Size %.2fx".format(Locale.ROOT, scale)
                else -> "This is how others with SBO see you."
            }
            +text
        }
    }
}

/**
 * One place line rendered through the preview with that place's tag and effects.
 * Falls back to the plain colored line when there is no preview or it yields nothing.
 */
private fun shownLine(preview: Preview?, rank: String, name: String, place: String, suffix: String = ""): Component {
    if (preview != null) {
        SboCustomizer.previewLine(
            preview.customizer, legacyLine(rank, name, suffix), place, preview.tagAt(place), preview.animates(place)
        )?.let { return it }
    }
    return legacyLine(rank, name, suffix)
}

/** The plain line with §-codes: rank prefix, name in aqua, then the suffix. */
private fun legacyLine(rank: String, name: String, suffix: String): Component =
    legacyText("$rank§b$name$suffix")

/**
 * Preview of the open settings, or null when the customizer is disabled or hidden by the server.
 */
private fun previewOf(response: OwnCustomizerResponse, settings: CustomizerSettings): Preview? {
    // Checked first so that no preview is built when nobody would see it.
    if (!settings.enabled || response.hiddenByServer) return null

    // Null when the id is unknown or is "none", and then the stat has no label and no value.
    val stat = response.stats.firstOrNull { it.id == settings.stat }?.takeIf { it.id != "none" }
    // Falls back to the saved preview's value only while the stat matches the saved one.
    val value = response.values[settings.stat]
        ?: response.preview?.value?.takeIf { settings.stat == response.settings?.stat }

    return Preview(
        PlayerCustomizer(
            uuid = Player.accountUuid(),
            username = Player.accountName(),
            rank = response.rank ?: "supporter",
            textColor = settings.color,
            stat = stat?.label,
            statValue = if (stat != null) value ?: "..." else null,
            places = CustomizerPlaces(
                logo = previewPlaces(settings, "logo"),
                name = previewPlaces(settings, "name"),
                level = previewPlaces(settings, "level"),
                rank = previewPlaces(settings, "rank"),
                stat = previewPlaces(settings, "stat")
            ),
            colors = CustomizerColors(
                stat = settings.colorOf("stat"),
                name = settings.colorOf("name"),
                level = settings.colorOf("level"),
                logo = settings.colorOf("tag"),
                rank = settings.colorOf("rank")
            ),
            look = settings.look
        ),
        response,
        settings
    )
}

/** Places of a part, in the order of TeamTagPlace.ALL. */
private fun previewPlaces(settings: CustomizerSettings, part: String): List<String> =
    TeamTagPlace.ALL.filter { it in settings.placesOf(part) }
