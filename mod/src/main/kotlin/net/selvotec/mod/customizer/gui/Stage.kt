/*
 * Draws the customizer preview: a rotatable model of the local player under nametag lines, sample
 * tab and chat lines, and a status hint. Stage reads the response, the edited settings and the
 * text sizes from its props. When both the response and the settings are present, it builds a
 * Preview through previewOf, and each sample line then goes through SboCustomizer.previewLine for
 * its place. A 20 ms interval writes a frame index into state, but only while some part's color
 * moves, which drives the animated lines.
 */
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
const val FRAME_MS = 20L
const val MODEL_HEIGHT = 150f
const val MODEL_MAX_SIZE = 1f

val Stage = component<StageProps>("CustomizerStage") { props ->
  val (customizer, settings, textSizes) = props
  val model = useMemo { FakePlayer.ofLocalPlayer() }
  // The starting value of -1 differs from any index the interval can write, so the first tick
  // while moving always changes it.
  val frame = useState(-1L)
  val moving = settings != null && ALL_PARTS.any { CustomizerEffects.moves(settings.colorOf(it), it) }
  useInterval(FRAME_MS) {
    // This is the count of whole 20 ms frames, so 1050 ms gives frame 52.
    if (moving) frame.value = CustomizerEffects.animationTimeMillis() / FRAME_MS
  }
  val preview = if (customizer != null && settings != null) previewOf(customizer, settings) else null
  val name = Player.accountName()
  val size = settings?.look?.scale ?: 1f
  // For level 42 this gives "§8[§b42§8] ". When there is no customizer or no level, it is empty
  // and the prefix is just the sample rank.
  val level = customizer?.level?.let { "§8[§b$it§8] " } ?: ""
  val prefix = level + SAMPLE_RANK

  // For the chat line this yields the prefix, then "§b", the name and "§f: Hello!".
  fun base(prefix: String, name: String, after: String): Component = legacyText("$prefix§b$name$after")

  // The sample line with the customizer applied at the given place, or the plain line without a preview.
  fun shown(preview: Preview?, prefix: String, name: String, place: String, after: String = ""): Component =
    preview?.let {
      SboCustomizer.previewLine(it.customizer, base(prefix, name, after), place, it.tagAt(place), it.animates(place))
    } ?: base(prefix, name, after)

  div(classes = "cz-stage") {
    div(classes = "cz-scene") {
      div(classes = "cz-figure") {
        // The extra head line appears only when there is a preview and the customizer has one.
        if (preview != null && SboCustomizer.hasHeadLine(preview.customizer)) {
          div(classes = "cz-nametag", style = textSize(textSizes.tag)) {
            game(SboCustomizer.line(preview.customizer, true))
          }
        }
        // The custom name size applies only to a preview; the plain line keeps scale 1.
        div(classes = "cz-nametag", style = textSize(if (preview != null) textSizes.name else 1f)) {
          game(shown(preview, prefix, name, "head"))
        }
        if (model != null) {
          // The height is 150 px times the scale, with a floor of 4 px. A scale of 0.5 gives 75
          // px, and 0.01 gives 2 px, which is raised to 4.
          entity(
            model,
            "cz-model",
            style = "height: ${(MODEL_HEIGHT * size / MODEL_MAX_SIZE).roundToInt().coerceAtLeast(4)}px",
            rotatable = true,
          )
        }
      }
      div(classes = "cz-ground")
    }
    div(classes = "cz-lines") {
      div(classes = "cz-line cz-line-tab") {
        game(shown(preview, prefix, name, "tab"))
      }
      div(classes = "cz-line cz-line-chat") {
        game(shown(preview, prefix, name, "chat", "§f: Hello!"))
      }
    }
    div(classes = "cz-hint cz-status") {
      +when {
        // The first matching branch wins, so hiding by the server outranks being switched off. The
        // size appears only when neither applies, for example a scale of 1.25 gives "Size 1.25x".
        customizer == null -> ""
        customizer.hiddenByServer -> "Hidden by the SBO server, nobody sees it right now."
        settings != null && !settings.enabled -> "Nothing shows anywhere, nobody sees your customizer."
        size != 1f -> String.format(Locale.ROOT, "Size %.2fx", size)
        else -> "This is how others with SBO see you."
      }
    }
  }
}

/**
 * The player's own customizer as it would look with the given settings, or null when the user has it
 * switched off or the server hides it. The stat value comes from the response's values, falling back to
 * the preview's value only when the settings point at the same stat as the saved ones.
 */
private fun previewOf(response: OwnCustomizerResponse, settings: CustomizerSettings): Preview? {
  if (!settings.enabled || response.hiddenByServer) return null
  // A stat whose id is "none" counts as absent, so the label and value stay null.
  val stat = response.stats.firstOrNull { it.id == settings.stat }?.takeIf { it.id != "none" }
  // A value from the values map wins. The saved preview value is used only when the stat has not
  // been changed.
  val value = response.values[settings.stat]
    ?: response.preview?.value?.takeIf { settings.stat == response.settings?.stat }

  // The team tag places chosen for one part, in the order of TeamTagPlace.ALL.
  fun places(part: String) = TeamTagPlace.ALL.filter { it in settings.placesOf(part) }

  // A missing rank falls back to "supporter". A chosen stat with no value shows "...".
  val customizer = PlayerCustomizer(
    Player.accountUuid(),
    Player.accountName(),
    response.rank ?: "supporter",
    settings.color,
    label = stat?.label,
    value = stat?.let { value ?: "..." },
    places = CustomizerPlaces(
      places("logo"),
      places("name"),
      places("level"),
      places("rank"),
      places("stat"),
    ),
    colors = CustomizerColors(
      settings.colorOf("stat"),
      settings.colorOf("name"),
      settings.colorOf("level"),
      settings.colorOf("tag"),
      settings.colorOf("rank"),
    ),
    look = settings.look,
  )
  return Preview(customizer, response, settings)
}
