/*
 * Renders a live preview of a sample supporter, shown as a fake player model with its name tag,
 * plus tab, chat, mention and party lines. Each render reads the display toggles from
 * DataManager.sboData and picks, for every line, either a customized preview from SboCustomizer or
 * the plain legacy-text base line. A 20 ms interval writes a frame value into state only while
 * animations or motion of others are enabled, which forces re-renders so animated effects advance.
 * The model is memoized, so one FakePlayer is reused across renders.
 */
package net.selvotec.mod.customizer.gui

import com.mojang.authlib.GameProfile
import java.util.UUID
import kotlin.math.roundToInt
import net.minecraft.network.chat.Component
import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.entity
import net.selvotec.guilib.fabric.entity.FakePlayer
import net.selvotec.mod.customizer.CustomizerColors
import net.selvotec.mod.customizer.CustomizerEffects
import net.selvotec.mod.customizer.CustomizerLook
import net.selvotec.mod.customizer.CustomizerPlaces
import net.selvotec.mod.customizer.PartColor
import net.selvotec.mod.customizer.PlayerCustomizer
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.customizer.TeamTagPlace
import net.selvotec.mod.utils.data.DataManager

/** Player name of everything shown in the preview. */
private const val SAMPLE_NAME = "SkyblockOverhaul"

/** Sample size standing in for "others shown bigger" in the preview. */
private const val SAMPLE_SIZE = 1.25f

/** The sample customizer shown in the preview. */
private val SAMPLE_CUSTOMIZER = PlayerCustomizer(
    uuid = "00000000-0000-4000-8000-00000000005b",
    abbr = SAMPLE_NAME,
    rank = "supporter",
    nameColor = "#55FFFF",
    guild = "Mythos Kills",
    stat = "12,345",
    places = CustomizerPlaces(
        chat = TeamTagPlace.ALL.toList(),
        nametag = TeamTagPlace.ALL.toList(),
        tag = TeamTagPlace.LEVEL.toList(),
        tab = TeamTagPlace.ALL.toList(),
        hide = listOf("head"),
    ),
    colors = CustomizerColors(
        rank = PartColor(color = "#FFAA00"),
        name = PartColor(color = "#55FFFF", secondColor = "#FF55FF",
            colorAnimation = "wave", gradientAnimation = "wavy", bold = true,
            prefix = "\u2605", suffix = "\u2605"),
        guild = PartColor(color = "#FFFF55"),
        directMessage = PartColor(color = "#FF5555", colorAnimation = "pulse"),
    ),
    look = CustomizerLook(size = SAMPLE_SIZE),
)

/**
 * The live preview stage of the "Supporters" tab: a fake player with the sample name tag
 * above it, plus sample lines as they appear in tab and in chat.
 */
val SupportersStage: ComponentType<SupportersStageProps> = component("CustomizerSupportersStage") { props ->
    val (textSizes) = props
    // Built once per mounted component; the nullable type lets the entity step below be skipped
    // through model?.let.
    val model = useMemo { FakePlayer.of(GameProfile(UUID.fromString(SAMPLE_CUSTOMIZER.uuid), SAMPLE_NAME)) as FakePlayer? }

    // Only written to re-render the preview while animations run.
    val frame = useState(-1L)
    val data = DataManager.sboData
    val anim = data.customizerAnimationsOfOthers
    // Each tick stores the animation time divided by 20, so 1000 ms gives frame 50; the value
    // itself is never read, only its change triggers the re-render.
    useInterval(20L) {
        if (anim || data.customizerMotionOfOthers) {
            frame.value = CustomizerEffects.animationTimeMillis() / 20L
        }
    }

    val motion = data.customizerMotionOfOthers
    // With motion of others off, every preview line below is built from the withoutMotion copy
    // instead of the sample.
    val previewCustomizer = if (motion) SAMPLE_CUSTOMIZER else SboCustomizer.withoutMotion(SAMPLE_CUSTOMIZER)
    // Used only for the model height: a scale of 1.25 gives 150 * 1.25 = 187.5, rounded to 188 px.
    val scale = if (data.customizerSizesOfOthers) SAMPLE_SIZE else 1f

    val head = SboCustomizer.previewLine(previewCustomizer, supportersBase(), "head", null, anim, true)
    // The tab line animates only when both animations of others and animations in tab are on; with
    // tab disabled the plain base line is shown.
    val tabLineShown = if (data.customizerInTab)
        SboCustomizer.previewLine(previewCustomizer, supportersBase(), "tab", null, anim && data.customizerAnimationsInTab)
    else supportersBase()
    // Only the exact value "all" enables chat animation; it gates anim and is also passed as the
    // final preview flag.
    val chatAnim = data.customizerAnimationsInChat == "all"
    val chatLineShown = if (data.customizerInChat)
        SboCustomizer.previewLine(previewCustomizer, supportersBase("\u00a7f: Hello!"), "chat", null, anim && chatAnim, chatAnim)
    else supportersBase("\u00a7f: Hello!")
    val mentionMode = data.customizerNamesInChat
    // Length of the plain prefix, 15 characters, passed as the offset where the mention search
    // starts; the formatting codes in guildMessage are not counted.
    val constPart = "Guild > Steve: ".length
    val mentionFmt = if (mentionMode == "all" && data.customizerInChat)
        SboCustomizer.previewMention(previewCustomizer, guildMessage("gg $SAMPLE_NAME"), SAMPLE_NAME, constPart, anim = anim && chatAnim, previewOnly = chatAnim)
    else guildMessage("gg $SAMPLE_NAME")
    val rawP = "\u00a7eParty Leader: \u00a7b[MVP\u00a7c+\u00a7b] \u00a7bSkyblockOverhaul"
    // The party line is customized only when replace-everywhere, mention mode "all" and chat are
    // all enabled; it starts at offset 0 because the name may appear anywhere.
    val pmFmt =     if (data.customizerReplaceEverywhere && mentionMode == "all" && data.customizerInChat)
        SboCustomizer.previewMention(previewCustomizer, legacyText(rawP), SAMPLE_NAME, 0, anim = anim, replaceEverywhere = true)
    else legacyText(rawP)

    div("cz-stage") {
        div("cz-scene") {
            div("cz-figure") {
                // Above the head like in-game: sample tag line (if any), name tag line, model.
                if (SboCustomizer.hasHeadLine(previewCustomizer)) {
                    // Drawn only when the sample has a head line, and sized by textSizes.tag
                    // rather than textSizes.name.
                    div("cz-nametag", style = textSize(textSizes.tag)) { game(SboCustomizer.line(previewCustomizer, anim, true)) }
                }
                div("cz-nametag", style = textSize(textSizes.name)) { game(head) }
                model?.let {
                    // coerceAtLeast(4) keeps the model at least 4 px tall for any scale.
                    entity(it, className = "cz-model", autoScale = true,
                        style = "height: ${(150 * scale).roundToInt().coerceAtLeast(4)}px")
                }
            }
            div("cz-ground")
        }
        div("cz-lines") {
            div("cz-line cz-line-tab") { game(tabLineShown) }
            div("cz-line cz-line-chat") { game(chatLineShown) }
            // Any mention mode other than "off" shows this line, but it is customized only in mode
            // "all".
            if (mentionMode != "off") div("cz-line cz-line-chat") { game(mentionFmt) }
            // Also needs replace-everywhere, matching the condition used to build pmFmt.
            if (mentionMode != "off" && data.customizerReplaceEverywhere) div("cz-line") { game(pmFmt) }
        }
        div("cz-hint cz-status") { +"A sample supporter as you see other players." }
    }
}

/** Base tab line of the sample supporter, followed by [suffix]. */
private fun supportersBase(suffix: String = ""): Component = legacyText(
    "\u00a78[\u00a7b350\u00a78] \u00a7b[MVP\u00a7c+\u00a7b] \u00a7b$SAMPLE_NAME$suffix",
)

/** Chat line of another guild member in the preview. */
private fun guildMessage(text: String): Component = legacyText("\u00a72Guild > \u00a77Steve\u00a7f: $text")
