/*
 * Renders a preview of a fixed sample supporter as other players would see them: a tag and name
 * above a mirrored player model, then sample tab, chat, mention and party-leader lines. Each line
 * goes through a SboCustomizer preview call only when the matching DataManager.sboData setting
 * enables it; otherwise the plain legacy text is shown. While animations or motion are on, an
 * interval keeps writing the frame state, which forces re-renders so animated colours advance. The
 * props supply the tag and name text sizes.
 */
package net.selvotec.mod.customizer.gui

import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlin.math.roundToInt
import net.minecraft.network.chat.Component
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.entity
import net.selvotec.guilib.fabric.entity.FakePlayer
import net.selvotec.mod.customizer.CustomizerColors
import net.selvotec.mod.customizer.CustomizerLook
import net.selvotec.mod.customizer.CustomizerPlaces
import net.selvotec.mod.customizer.PartColor
import net.selvotec.mod.customizer.PlayerCustomizer
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.customizer.TeamTagPlace
import net.selvotec.mod.utils.data.DataManager

val SupportersStage = component<SupportersStageProps>("CustomizerSupportersStage") { props ->
    val (textSizes) = props
    val model = useMemo { FakePlayer.of(GameProfile(UUID.fromString(SAMPLE_CUSTOMIZER.uuid), SAMPLE_NAME)) }
    // Holds the wall-clock time in FRAME_MS units; the shown render never reads it, so only its
    // changes matter.
    val frame = useState(0L)
    val data = DataManager.sboData
    val colors = data.customizerAnimationsOfOthers

    // ticks the frame so animated previews re-render
    useInterval(FRAME_MS) {
        if (colors || data.customizerMotionOfOthers) frame.value = System.currentTimeMillis() / FRAME_MS
    }

    // the "motion of others" toggle applies to the sample as well
    val customizer = if (data.customizerMotionOfOthers) SAMPLE_CUSTOMIZER else SboCustomizer.withoutMotion(SAMPLE_CUSTOMIZER)
    // the sample's own size only shows when others' sizes are enabled
    val size = if (data.customizerSizesOfOthers) SAMPLE_SIZE else 1f
    val head = SboCustomizer.previewLine(customizer, sampleTitle(), "head", null, colors, true)
    val tab = if (data.customizerInTab) SboCustomizer.previewLine(customizer, sampleTitle(), "tab", null,
        colors && data.customizerAnimationsInTab)
    else sampleTitle()
    // chat animations only show when they are allowed for all chat
    val animatedInChat = data.customizerAnimationsInChat == "all"
    // Chat colours animate only when both animations of others are on and the chat mode is "all";
    // any other chat mode gives a static chat preview.
    val showChat = animatedInChat && colors
    val chat = if (data.customizerInChat) SboCustomizer.previewLine(customizer, sampleTitle("§f: Hello!"), "chat", null,
        showChat, animatedInChat)
    else sampleTitle("§f: Hello!")
    val namesMode = data.customizerNamesInChat
    // Equals 15, the plain-text length of "Guild > Steve: ", which is where the message body
    // begins.
    val sampleOffset = "Guild > Steve: ".length
    val sampleMessage = guildMessage("gg $SAMPLE_NAME")
    val showNames = namesMode == "all"
    // Names are restyled only in the "all" mode with chat enabled; other modes fall back to the
    // untouched message.
    val mentionLine = if (showNames && data.customizerInChat)
        SboCustomizer.previewMention(customizer, sampleMessage, SAMPLE_NAME, sampleOffset, showChat, animatedInChat)
    else sampleMessage
    val namePartyLeader = "§eParty Leader: §b[MVP§c+§b] §b" + SAMPLE_NAME
    // This needs three settings at once: replace everywhere, the "all" names mode and chat
    // enabled.
    val partyLeader = if (data.customizerReplaceEverywhere && showNames && data.customizerInChat)
        SboCustomizer.previewMention(customizer, legacyText(namePartyLeader), SAMPLE_NAME, 0, colors, everywhere = true)
    else legacyText(namePartyLeader)

    div(className = "cz-stage") {
        div(className = "cz-scene") {
            div(className = "cz-figure") {
                // tag line above the name, only when the sample has one
                if (SboCustomizer.hasHeadLine(customizer)) div(className = "cz-nametag", style = textSize(textSizes.tag)) {
                    game(SboCustomizer.line(customizer, colors, true))
                }
                div(className = "cz-nametag", style = textSize(textSizes.name)) { game(head) }
                // The height scales with size / MODEL_MAX_SIZE and is rounded. The sample's 1.25
                // size makes it 25% taller than size 1, and the result never drops below 4px.
                if (model != null) entity(
                    entity = model,
                    className = "cz-model",
                    style = "height: ${(MODEL_HEIGHT * size / MODEL_MAX_SIZE).roundToInt().coerceAtLeast(4)}px",
                    mirror = true,
                )
            }
            div(className = "cz-ground")
        }
        div(className = "cz-lines") {
            div(className = "cz-line cz-line-tab") { game(tab) }
            div(className = "cz-line cz-line-chat") { game(chat) }
            // The mention line appears in any mode except "off", but it is styled only when
            // mentionLine was built in "all" mode.
            if (namesMode != "off") div(className = "cz-line cz-line-chat") { game(mentionLine) }
            // The party line also needs replace everywhere. Without it, the row is hidden even
            // when names are shown.
            if (namesMode != "off" && data.customizerReplaceEverywhere)
                div(className = "cz-line") { game(partyLeader) }
        }
        div(className = "cz-hint cz-status") { +"A sample supporter as you see other players." }
    }
}

// the sample supporter shown in the preview
private val SAMPLE_NAME = "SkyblockOverhaul"
/**
 * Used both in the sample's look and for the model height when the sizes of others are enabled.
 */
private const val SAMPLE_SIZE = 1.25f
/**
 * The sample sets a gradient, wave effect, motion, bold and decorations on the name, plus a
 * pulsing stat, so the preview shows these effects.
 */
private val SAMPLE_CUSTOMIZER = PlayerCustomizer(
    uuid = "00000000-0000-4000-8000-00000000005b",
    name = SAMPLE_NAME,
    rank = "supporter",
    color = "#55FFFF",
    label = "Mythos Kills",
    value = "12,345",
    places = CustomizerPlaces(
        TeamTagPlace.ALL.toList(),
        TeamTagPlace.ALL.toList(),
        TeamTagPlace.LEVEL.toList(),
        TeamTagPlace.ALL.toList(),
        listOf("head"),
    ),
    colors = CustomizerColors(
        level = PartColor(color = "#FFAA00"),
        name = PartColor(
            color = "#55FFFF",
            to = "#FF55FF",
            effect = "wave",
            motion = "wavy",
            bold = true,
            before = "\u2605",
            after = "\u2605",
        ),
        rank = PartColor(color = "#FFFF55"),
        stat = PartColor(color = "#FF5555", effect = "pulse"),
    ),
    look = CustomizerLook(size = SAMPLE_SIZE),
)

// a guild chat line sent by another player
private fun guildMessage(text: String): Component = legacyText("§2Guild > §7Steve§f: $text")

// the sample's level, rank and name, followed by the given text
private fun sampleTitle(after: String = ""): Component =
    legacyText("§8[§b350§8] §b[MVP§c+§b] §b$SAMPLE_NAME$after")
