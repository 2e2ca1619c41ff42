package net.selvotec.mod.customizer

import java.util.UUID
import java.util.function.Supplier
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FontDescription
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier
import net.minecraft.util.FormattedCharSequence
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.customizer.gui.CustomizerGui
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.http.Http
import net.selvotec.mod.utils.http.SboApi

/**
 * The SBO customizer: fetches the customizer list, indexes it by player and decorates
 * name tags, tab lines and chat lines with it.
 */
object SboCustomizer {

    /** The command that opens the editor. */
    const val COMMAND = "sbocustomizer"

    /** The three values of the name settings. */
    const val NAMES_OFF = "off"
    const val NAMES_OWN = "own"
    const val NAMES_ALL = "all"


    /**
     * How often, in minutes, the customizer list is refreshed.
     */
    private const val LIST_REFRESH_MINUTES = 10

    /**
     * The logo character in the customizer font.
     */
    const val LOGO = "\uE000"

    /**
     * The font the logo lives in.
     */
    private val LOGO_FONT = FontDescription.Resource(Identifier.fromNamespaceAndPath("sbo", "customizer"))

    /**
     * White, so the logo glyph is not tinted by the color of the line around it.
     */
    private val LOGO_STYLE = Style.EMPTY.withFont(LOGO_FONT).withColor(0xFFFFFF)

    /**
     * Each index is only ever replaced whole, and only by apply, so a reader on another thread
     * sees either the old map or the new one, never a half-built one.
     */
    @Volatile
    internal var byUuid: Map<UUID, PlayerCustomizer> = emptyMap()
        private set

    @Volatile
    internal var byName: Map<String, PlayerCustomizer> = emptyMap()
        private set

    /** Prebuilt head lines for the customizers whose stat line does not change over time. */
    @Volatile
    private var fixedLines: Map<UUID, Component> = emptyMap()

    @Volatile
    internal var team: Map<UUID, TeamMember> = emptyMap()
        private set

    /** Lower-cased team member names. */
    @Volatile
    private var teamNames: Set<String> = emptySet()

    @Volatile
    internal var ranks: Map<String, CustomizerRank> = emptyMap()
        private set

    /** The rank tags shown above the head, by UUID. */
    @Volatile
    private var tags: Map<UUID, TagLook> = emptyMap()

    /** The rank tags shown in the tab, by lower-cased name. */
    @Volatile
    internal var tabTags: Map<String, TagLook> = emptyMap()
        private set

    /** The same for the chat. */
    @Volatile
    internal var chatTags: Map<String, TagLook> = emptyMap()
        private set

    /** Lower-cased names with a part or tag that changes above the head. */
    @Volatile
    internal var movingAtHead: Set<String> = emptySet()
        private set

    /** The same for the tab, empty while tab animations are off. */
    @Volatile
    internal var movingInTab: Set<String> = emptySet()
        private set

    /** Lower-cased names with a name, level or rank part that moves in chat. */
    @Volatile
    internal var movingEverywhere: Set<String> = emptySet()
        private set

    /** The response the indexes above were built from, kept so a settings change can rebuild them. */
    @Volatile
    private var lastList: CustomizerListResponse? = null

    /** The version of the last applied list, sent with the next list request. */
    @Volatile
    internal var version: String? = null
        private set

    /** Whether a list request is already in flight, so two refreshes never pile up. */
    @Volatile
    private var fetching = false

    /** Whether our own customizer has already been refreshed this session. */
    @Volatile
    private var ownRefreshed = false

    /**
     * Whether a menu is drawing the customizer model.
     */
    var menuModel = false

    // Model sizes, as a fraction of the game's own player model.
    private const val MIN_SIZE = 0.1f
    private const val MAX_SIZE = 1.0f

    /**
     * The text-size slider range and step, as a fraction of the game's own size.
     */
    const val MIN_TEXT_SIZE = 0.20f
    const val MAX_TEXT_SIZE = 1.20f
    const val TEXT_SIZE_STEP = 0.05f

    internal val showInTab: Boolean
        get() = DataManager.sboData.customizerInTab

    internal val showInChat: Boolean
        get() = DataManager.sboData.customizerInChat

    fun init() {
        // The list is refreshed every twelve thousand ticks (ten minutes) while in Skyblock.
        Register.onTick(LIST_REFRESH_MINUTES * 20 * 60) {
            if (mc.level != null && World.isInSkyblock()) fetch()
        }
        Register.command(COMMAND) {
            // Opened on a later tick rather than from inside the command.
            mc.schedule { CustomizerGui.open() }
        }
    }

    /**
     * Fetches the list on entering a world as long as no list has been applied yet.
     */
    fun onWorldChange(@Suppress("UNUSED_PARAMETER") event: WorldChangeEvent) {
        // version is set only when a list is applied, so failed requests are retried on every
        // world change until one succeeds.
        if (version == null) fetch()
    }

    /** A new session has no use for the last player's tab lines. */
    fun onDisconnect(@Suppress("UNUSED_PARAMETER") event: DisconnectEvent) {
        CustomizerTab.clearCache()
    }

    /** Fetches the customizer list. Safe to call as often as you like: at most one request runs at a time. */
    fun fetch() {
        if (fetching) return
        fetching = true
        SboApi.customizers(version = version).toJson<CustomizerListResponse>(ignoreUnknownKeys = true) {
            // Cleared before apply and refreshOwn, so the fetch that refreshOwn may start is not
            // turned away.
            fetching = false
            // An unchanged answer carries no lists: the applied ones stay.
            if (!it.unchanged) apply(it)
            refreshOwn()
        }.error {
            // Cleared on failure too, or no later refresh could ever start.
            fetching = false
            SBOKotlin.logger.debug("[SboCustomizer] list failed: ${it.message}")
        }
    }

    /** Builds the per-name indexes and clears the rendered-line caches every consumer reads from. */
    private fun apply(response: CustomizerListResponse) {
        val customizers = response.customizers.map {
            // Motion is taken out before anything else is built, so every index, tag and prebuilt
            // line below sees the still version. An entry whose UUID does not parse is kept as it
            // is.
            uuidOf(it.uuid)?.let { uuid -> if (movesChars(uuid)) it else it.still() } ?: it
        }
        // Entries whose UUID does not parse are dropped here, so they have no head line, size or
        // tag color. With a repeated UUID the last entry wins.
        val holders = customizers.mapNotNull { customizer -> uuidOf(customizer.uuid)?.let { it to customizer } }.toMap()
        val members = response.team.mapNotNull { uuidOf(it.uuid)?.let { uuid -> uuid to it } }.toMap()

        ranks = response.ranks
        team = members
        // Lower-cased so shown() can match a player name in any case.
        teamNames = members.values.mapTo(HashSet()) { it.name.lowercase() }

        // Only members whose rank has a tag get one; a rank missing from ranks counts as untagged.
        val tagged = members.filterValues { ranks[it.rank]?.tag != null }
            .map { (uuid, it) -> Triple(uuid, it, TagLook(it.rank, holders[uuid]?.colorOf("tag"), animates(uuid))) }

        // Head tags are keyed by UUID, while tab and chat tags are keyed by lower-cased name.
        tags = tagged.filter { "head" in it.second.tagPlaces }
            .associate { (uuid, _, tag) -> uuid to tag }
        tabTags = tagged.applyByName("tab")
        chatTags = tagged.applyByName("chat")

        movingAtHead = holders.applyMovingAt("head", tagged.applyByName("head"))
        // Tab animations off means no tab line is ever treated as moving, whatever the list says.
        movingInTab = if (DataManager.sboData.customizerAnimationsInTab) holders.applyMovingAt("tab", tabTags) else emptySet()
        // In chat the rank counts whether or not it is shown.
        movingEverywhere = holders.filter { (uuid, customizer) ->
            animates(uuid) && listOf("name", "level", "rank").any {
                (it == "rank" || customizer.shows(it, "chat")) && CustomizerEffects.movesAt(customizer.colorOf(it), it, "chat")
            }
        }.values.mapTo(HashSet()) { it.name.lowercase() }
        // @formatter:off
        fixedLines = holders.filter { (uuid, customizer) ->
            !CustomizerEffects.changesAt(customizer.colorOf("stat"), "stat", "head", animates(uuid))
        }.mapValues { line(it.value, false) }
        // @formatter:on
        byUuid = holders
        // Built from every entry, including those dropped from byUuid for an unreadable UUID. With
        // a repeated name the last entry wins.
        byName = customizers.associateBy { it.name.lowercase() }
        version = response.version
        lastList = response
        // Caches are cleared only after every index has been swapped in, so a line rendered in
        // between cannot be cached again from the old lists.
        CustomizerTab.clearCache()
        CustomizerRecolor.clearCache()
        CustomizerChat.clearCache()
    }

    /** Rebuilds every decoration from the last applied list, so a settings change shows without a new request. */
    fun relook() {
        // Does nothing until a first list has arrived. The rebuild runs on the client thread.
        lastList?.let { mc.execute { apply(it) } }
    }

    /**
     * Whether [uuid]'s animations play: the own account's always, anyone else's only when the setting is on.
     */
    internal fun animates(uuid: UUID): Boolean = DataManager.sboData.customizerAnimationsOfOthers || uuid == uuidOf(Player.accountUuid())

    /**
     * Whether the characters of [uuid]'s parts move: the own account's always, anyone else's only
     * when the motion setting is on.
     */
    private fun movesChars(uuid: UUID): Boolean = DataManager.sboData.customizerMotionOfOthers || uuid == uuidOf(Player.accountUuid())

    /**
     * The customizer with the motion taken out of every part color.
     */
    private fun PlayerCustomizer.still(): PlayerCustomizer {
        // A customizer without colors has no motion to take out.
        val c = colors ?: return this
        fun stillColor(color: PartColor?) = color?.copy(motion = null)
        return copy(
            colors = CustomizerColors(
                stat = stillColor(c.stat),
                name = stillColor(c.name),
                level = stillColor(c.level),
                tag = stillColor(c.tag),
                rank = stillColor(c.rank),
            )
        )
    }

    /**
     * The customizer with every part held still.
     */
    fun withoutMotion(customizer: PlayerCustomizer) = customizer.still()

    /**
     * Asks SBO for our own customizer once per session and reloads the list when it reports success.
     * Only done when we have a customizer of our own.
     */
    private fun refreshOwn() {
        if (ownRefreshed || own() == null) return
        // Set before the request answers, so a failed or unsuccessful call is not repeated this
        // session.
        ownRefreshed = true
        SboApi.ownCustomizer().toJsonObject {
            // The fetch this starts calls refreshOwn again, which returns at once because the flag
            // is already set, so the two never loop.
            if (Http.getBoolean(it, "Success")) fetch()
        }.error { SBOKotlin.logger.debug("[SboCustomizer] own customizer failed: ${it.message}") }
    }

    /**
     * Whether the signed-in account may use the customizer: true when we have a customizer of
     * our own, otherwise the answer remembered for this account, or `null` when none is known.
     */
    fun hasAccess(): Boolean? {
        // Having our own customizer in the list grants access whatever answer was stored.
        if (own() != null) return true
        return DataManager.sboData.customizerAccess[Player.accountUuid()]
    }

    /** Remembers [access] for the signed-in account, saving only when it changed. */
    fun rememberAccess(access: Boolean) {
        val account = Player.accountUuid()
        // An unchanged answer skips the save.
        if (DataManager.sboData.customizerAccess[account] == access) return
        DataManager.sboData.customizerAccess[account] = access
        DataManager.sboData.save()
    }

    /** Our own customizer, null if none. */
    fun own(): PlayerCustomizer? {
        // Null until a list has been applied, and for an account UUID that does not parse.
        val uuid = uuidOf(Player.accountUuid()) ?: return null
        return byUuid[uuid]
    }

    /**
     * Compares the raw strings without dashes and case, so it also works for an entry whose UUID
     * does not parse.
     */
    internal fun isOwn(customizer: PlayerCustomizer): Boolean =
        customizer.uuid.replace("-", "").equals(Player.accountUuid().replace("-", ""), ignoreCase = true)

    /** A player's model size factor — the fraction of the game's own model to draw them at: their own freely, anyone else's only when the setting is on. */
    fun sizeOf(uuid: UUID): Float {
        if (byUuid.isEmpty()) return 1f
        val customizer = byUuid[uuid] ?: return 1f
        val size = customizer.look?.size ?: return 1f
        // Out-of-range sizes are clamped, for example 0.05 to 0.1 and 1.5 to 1.0. Others' sizes
        // are ignored while the setting is off.
        return if (DataManager.sboData.customizerSizesOfOthers || isOwn(customizer)) size.coerceIn(MIN_SIZE, MAX_SIZE) else 1f
    }

    /** The user's line size preference, as a factor on the line's own size. */
    fun lineSize(): Float = textSize(DataManager.sboData.customizerLineSize)

    /** The user's name size preference, as a factor on the game's own name size. */
    fun nameSize(): Float = textSize(DataManager.sboData.customizerNameSize)

    /**
     * The size to draw [uuid]'s name tag at: the name size preference for customizers and team
     * members, the game's own size for anyone else.
     */
    fun nameSizeOf(uuid: UUID): Float {
        if (!byUuid.containsKey(uuid) && !team.containsKey(uuid)) return 1f
        return nameSize()
    }

    // Clamped to the slider range where read; a value that isn't finite counts as 1.
    private fun textSize(size: Float): Float {
        // Needed because coerceIn returns NaN unchanged. Finite values are clamped, for example
        // 0.1 to 0.20 and 2.0 to 1.20.
        if (!size.isFinite()) return 1f
        return size.coerceIn(MIN_TEXT_SIZE, MAX_TEXT_SIZE)
    }

    /** Whether [player] is decorated: everyone when [enabled], otherwise only team members and ourselves. */
    internal fun shown(enabled: Boolean, player: String): Boolean = enabled || player.lowercase() in teamNames || player.equals(own()?.name, ignoreCase = true)

    /**
     * The extra name tag line for [uuid]: the logo and the stat.
     * Null when there is nothing to draw.
     */
    fun nameTagLine(uuid: UUID): Component? = safe(null) {
        // Uses the prebuilt line when there is one, and otherwise builds it on every call because
        // it changes over time.
        byUuid[uuid]?.takeIf { hasHeadLine(it) }?.let { fixedLines[uuid] ?: line(it, animates(uuid), true) }
    }

    /**
     * [nameTag] recolored for [uuid]'s customizer and rank tag. Where the recolor leaves the name
     * as it was, the rank tag is put in front of it.
     */
    fun colorNameTag(uuid: UUID, nameTag: Component): Component = safe(nameTag) {
        val customizer = byUuid[uuid]
        val tag = tags[uuid]
        if (customizer == null && tag == null) return@safe nameTag

        // A rank tag alone needs a team entry for the name; without one the tag cannot be placed.
        val name = customizer?.name ?: team[uuid]?.name ?: return@safe nameTag
        val recolored = CustomizerRecolor.recolored(nameTag, name, "head", tag)
        // A reference comparison: getting back the same instance means the recolor left the name
        // alone, and only then is the tag put in front here.
        if (recolored !== nameTag || tag == null) return@safe recolored

        CustomizerRecolor.tagOf(tag.rank, tag.color)?.let { Component.empty().append(it).append(nameTag) } ?: nameTag
    }

    /** The tag color of [uuid]'s customizer, null when there is none. */
    fun customizerColor(uuid: String): String? = uuidOf(uuid)?.let { byUuid[it]?.colorOf("tag")?.color }

    /** The team rank of [uuid] when it has a tag, null otherwise. */
    fun teamRank(uuid: String): CustomizerRank? {
        val member = uuidOf(uuid)?.let { team[it] } ?: return null
        return ranks[member.rank]?.takeIf { it.tag != null }
    }

    /** Whether [uuid]'s customizer has the supporter rank. */
    fun isSupporter(uuid: String): Boolean = uuidOf(uuid)?.let { byUuid[it] }?.rank == "supporter"

    /** Whether our own name tag is drawn: only with the setting on and when we have a customizer or a tag. */
    fun showOwnNameTag(): Boolean {
        if (!DataManager.sboData.customizerOwnInF5) return false
        val uuid = uuidOf(Player.accountUuid()) ?: return false
        return uuid in byUuid || uuid in tags
    }

    /**
     * What a line from [customizer] looks like in [place], for the editor: [base] sent through
     * the same recolor as the game's own lines, with [tagRank]'s tag and the logo where [place]
     * shows it.
     */
    fun previewLine(
        customizer: PlayerCustomizer,
        base: Component,
        place: String,
        tagRank: String?,
        animate: Boolean,
        moveChars: Boolean = animate && place != "tab",
    ): Component = safe(base) {
        // The preview always treats the tag as animated; the animate flag decides whether it
        // actually moves.
        val tag = tagRank?.let { TagLook(rank = it, color = customizer.colorOf("tag"), animated = true) }
        // In chat the logo goes to the recolor as a trailing part; in the tab it is appended after
        // the whole line below.
        val trailing = if (place == "chat" && customizer.shows("logo", place)) Component.literal(" ").append(logo()) else null
        val line = CustomizerRecolor.recolor(
            base,
            customizer.name,
            customizer,
            place,
            tag,
            trailing,
            animate,
            moveChars = moveChars,
        )
        // In the tab the logo goes after the whole line.
        if (place == "tab" && customizer.shows("logo", place)) line.copy().append(" ").append(logo()) else line
    }

    /** What a chat line reads like with [name] mentioned at [from]. */
    fun previewMention(
        customizer: PlayerCustomizer,
        base: Component,
        name: String,
        from: Int,
        animate: Boolean,
        moveChars: Boolean = animate,
        everywhere: Boolean = false,
    ): Component = safe(base) {
        CustomizerRecolor.recolor(base, name, customizer, "chat", null, null, animate, from, !everywhere, everywhere, everywhere, moveChars && !everywhere)
    }

    /** Whether [customizer] has anything to show on the extra name tag line. */
    fun hasHeadLine(customizer: PlayerCustomizer): Boolean =
        customizer.shows("logo", "head") || (customizer.shows("stat", "head") && customizer.label != null && customizer.value != null)

    /**
     * The extra name tag line: the logo, then the stat as `label: value` between its symbols,
     * colored by the stat part.
     */
    fun line(customizer: PlayerCustomizer, animate: Boolean, moveChars: Boolean = animate): MutableComponent = Component.empty().apply {
        val withLogo = customizer.shows("logo", "head")
        if (withLogo) append(logo())

        if (customizer.shows("stat", "head") && customizer.label != null && customizer.value != null) {
            // The space is only needed when both the logo and the stat are shown.
            if (withLogo) append(" ")
            val (before, after) = CustomizerRecolor.symbolsOf(customizer, "stat")
            // For example, symbols "[" and "]" with label "Kills" and value "42" give "[Kills:
            // 42]".
            val text = "$before${customizer.label}: ${customizer.value}$after"
            append(CustomizerRecolor.colored(text, customizer.colorOf("stat"), "stat", animate, CustomizerRecolor.stylesShown(customizer), moveChars))
        }
    }

    fun decorateTab(info: PlayerInfo, line: Component): Component = CustomizerTab.decorateTab(info, line)

    fun <T> undecoratedTab(read: Supplier<T>): T = CustomizerTab.undecoratedTab(read)

    fun decorateSbaTab(line: String): Component? = CustomizerTab.decorateSbaTab(line)

    fun decorateSkyHanniTab(line: Component?): Component? = CustomizerTab.decorateSkyHanniTab(line)

    fun decorateNamedTab(line: Component, player: String?): Component = CustomizerTab.decorateNamedTab(line, player)

    fun decorateChat(line: Component): Component = CustomizerChat.decorateChat(line)

    fun splitChatLines(content: Component, width: Int, lines: List<FormattedCharSequence>) {
        CustomizerChat.splitChatLines(content, width, lines)
    }

    fun animatedChatLine(text: FormattedCharSequence?): FormattedCharSequence? = CustomizerChat.animatedChatLine(text)

    fun replaceEverywhere(text: FormattedCharSequence?): FormattedCharSequence? = CustomizerChat.replaceEverywhere(text)

    /** The logo as a component in the customizer font. */
    fun logo(): MutableComponent = Component.literal(LOGO).withStyle(LOGO_STYLE)

    /** Parses a UUID written with or without dashes, null when it isn't one. */
    internal fun uuidOf(raw: String): UUID? = runCatching {
        val hex = raw.replace("-", "")
        // The first 16 hex digits are the high half and digits 16 to 31 the low half; toULong lets
        // halves above Long.MAX_VALUE through. A string under 32 digits throws in substring and
        // gives null, and digits past the 32nd are ignored.
        UUID(hex.take(16).toULong(16).toLong(), hex.substring(16, 32).toULong(16).toLong())
    }.getOrNull()

    /**
     * The tags of the tagged team members whose tag shows in [place], by lower-cased name.
     */
    private fun List<Triple<UUID, TeamMember, TagLook>>.applyByName(place: String): Map<String, TagLook> = filter { place in it.second.tagPlaces }.associate { (_, member, tag) -> member.name.lowercase() to tag }

    /**
     * Lower-cased names of the holders with a name, level or rank part that changes in [place],
     * plus the names in [tagsAt] whose animated tag moves there.
     */
    private fun Map<UUID, PlayerCustomizer>.applyMovingAt(place: String, tagsAt: Map<String, TagLook>): Set<String> = filter { (uuid, customizer) -> listOf("name", "level", "rank").any { customizer.shows(it, place) && CustomizerEffects.changesAt(customizer.colorOf(it), it, place, animates(uuid)) } }.values.mapTo(HashSet()) { it.name.lowercase() } + tagsAt
        .filterValues { it.animated && it.color?.let { color -> CustomizerEffects.movesAt(color, "tag", place) } == true }
        .keys

    /**
     * Runs [block], or returns [fallback] when it throws. Only the first failure is logged.
     */
    internal inline fun <T> safe(fallback: T, block: () -> T): T = try {
        block()
    } catch (error: Exception) {
        // Only Exception is caught. After the first failure every later failure falls back
        // silently.
        if (!loggedError) {
            loggedError = true
            SBOKotlin.logger.error("[SboCustomizer] decorating failed, showing the line without customizer", error)
        }
        fallback
    }

    @Volatile
    internal var loggedError = false
}
