/*
 * Tracks which party members spawned or lootshared during a rare-mob session and shows them in an
 * overlay panel. Party uuids arrive through the mod API callback, and party chat fills two
 * name-to-timestamp maps. Every 5 ticks, update() reads the mobs around, opens or closes a
 * session, works out each member's status and refreshes the lines. generateLines and view only
 * read shownMobs and members, which only update() writes; a null shownMobs means no panel. Session
 * timing uses startNanos and lastMobNanos, where lastMobNanos of 0 means no open session.
 */
package net.selvotec.mod.diana

import net.minecraft.ChatFormatting
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.overlays.DianaOverlay
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.settings.categories.RareMobs
import net.selvotec.mod.settings.categories.Trackers
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.overlay.CHAT_SCREEN_FILTER
import net.selvotec.mod.utils.overlay.OverlayEditScreen
import net.selvotec.mod.utils.overlay.OverlayExamples
import net.selvotec.mod.utils.overlay.OverlayTextLine
import java.util.UUID
import java.util.concurrent.TimeUnit

object LootshareParty :
    DianaOverlay<LootshareParty.View>(
        name = "lootshareParty",
        shown = { RareMobs.lootsharePartyOverlay },
        y = 60f,
        allowedScreens = listOf(CHAT_SCREEN_FILTER),
        extraCondition = { true },
        exampleLines = OverlayExamples.lootsharePartyExample,
        look = Trackers.TrackerLook.LOOTSHARE,
    ) {

    // Messages sent up to 30s before the mob appears still count for this session
    private val MESSAGE_LEAD_NS = TimeUnit.SECONDS.toNanos(30)

    // Keep the panel up for 10s after the last mob leaves
    private val LINGER_NS = TimeUnit.SECONDS.toNanos(10)

    // Group 1 is the sender part before the colon, later reduced to a player name; group 2 is the
    // message body after the colon.
    private val PARTY_CHAT = Regex("^§9[^§]+ §[0-9a-fk-or]> (.*?)§[0-9a-fk-or]*: ?(.*)$")
    // Matches either a full "[SBO] Lootshared ...!" line or any text that ends with the "[SBO-LS]"
    // tag.
    private val LOOTSHARE_MESSAGE = Regex("^\\[SBO] Lootshared .+!$|.*${Regex.escape("[SBO-LS]")}$")
    // Group 1 takes everything after the coordinate triple and the bar, which is then checked as a
    // rare mob name.
    private val SPAWN_SHARE = Regex("x: -?\\d+, y: -?\\d+, z: -?\\d+ \\| (.+)$")

    private enum class Status { SPAWNED, SHARED, MISSING }

    data class View(
        val mobs: String,
        val rows: List<Row>,
    )

    // Party member uuids; resolved names are cached by uuid
    private var memberUuids: List<String> = emptyList()
    private val names = mutableMapOf<String, String>()

    // Keys are lowercased so that lookups in memberStatus ignore case.
    private val lootshared = mutableMapOf<String, Long>() // lowercase name -> nanos
    private val spawners = mutableMapOf<String, Long> ()   // lowercase name -> nanos of mob share

    // Set when the first mob of a session is seen and anchors the message window in recentlySent.
    private var startNanos = 0L

    private var lastMobNanos = 0L  // last time a tracked lootshare mob was detected
    private var shownMobs: List<RareMob>? = null // tracked rare mobs currently nearby, null = no panel
    private var members: List<Pair<String, Status>> = emptyList() // own player first, then party
    private val EXAMPLE = View(
        mobs = "King Minos",
        rows = listOf(row("Saotzuri", Status.SPAWNED), row("Friend", Status.SHARED), row("OtherFriend", Status.MISSING)),
    )

    fun init() {
        initOverlays()

        HypixelModApi.onPartyInfo { _, _, members ->
            memberUuids = members
        }

        // Only the latest timestamp per sender is kept, and a lootshare line is never also checked
        // as a spawn share.
        Register.onChatMessage(PARTY_CHAT) { _, match ->
            val sender = TextUtil.getPlayerName(match.groupValues[1]).lowercase()
            val text = TextUtil.removeFormatting(match.groupValues[2]).trim()
            val now = System.nanoTime()
            if (LOOTSHARE_MESSAGE.matches(text)) {
                lootshared[sender] = now
            } else {
                // Text that doesn't match gives an empty name, so fromName decides; unknown mob
                // names record nothing.
                val mob = SPAWN_SHARE.find(text)?.groupValues?.get(1).orEmpty()
                if (RareMob.fromName(mob) != null) spawners[sender] = now
            }
        }

        Register.onTick(5) { update() }
    }

    private fun update() {
        val now = System.nanoTime()

        // Tracked mobs around
        val mobs = LootshareDisplay.rareMobsAround
        // Example: mobs seen at t=0 set startNanos to 0; if they are gone at t=5s the session
        // stays open; once more than 10s pass after lastMobNanos with none around, the session
        // resets and both maps are cleared.
        if (mobs.isNotEmpty()) {
            if (lastMobNanos == 0L) startNanos = now
            lastMobNanos = now
        } else if (lastMobNanos != 0L && now - lastMobNanos > LINGER_NS) {
            // Fresh session on the next spawn
            lastMobNanos = 0L
            lootshared.clear()
            spawners.clear()
        }

        // UI state from the raw data
        if (lastMobNanos != 0L && RareMobs.lootsharePartyOverlay && (PartyFinderManager.isInParty() || Debug.lootshareDisplayTest)) {
            // During the linger mobs is empty, so shownMobs becomes an empty list rather than null
            // and the header shows "gone".
            shownMobs = mobs.distinct()
            members = memberNames().map { it to memberStatus(it, now) }
        } else {
            shownMobs = null
            members = emptyList()
        }
        updateLines()
    }

    // A tracked mob spawns either locally (our own detector sees it) or in party (someone sends the share line
    // with a tracked mob name) — Spawned if either fired within the session window.
    private fun memberStatus(name: String, now: Long): Status {
        val key = name.lowercase()
        val isSelf = key == Player.getName()?.lowercase()
        // SPAWNED is checked before SHARED, so a member who both spawned and shared shows as
        // spawned; for the own player, local flags count even without any chat message.
        return when {
            isSelf && LootshareDisplay.ownMobAround ||
                    recentlySent(spawners, key, now) -> Status.SPAWNED
            isSelf && LootshareDisplay.lootsharedAny ||
                    recentlySent(lootshared, key, now) -> Status.SHARED
            else -> Status.MISSING
        }
    }

    // The window runs from 30s before session start up to now, e.g. a start at 100s accepts stamps
    // from 70s on; a missing key gives null, so the comparison yields false.
    private fun recentlySent(map: Map<String, Long>, key: String, now: Long) =
        map[key]?.let { it in (startNanos - MESSAGE_LEAD_NS)..now } == true

    override fun generateLines(): List<OverlayTextLine> = shownMobs?.let { mobs ->
        listOf(OverlayTextLine("§6Lootshare §7- §d${mobs.joinToString("§7, §d") { it.display }.ifEmpty { "gone" }}")) +
                members.map { (name, status) ->
                    when (status) {
                        Status.SPAWNED -> OverlayTextLine("§d$name §7(spawned)")
                        Status.SHARED -> OverlayTextLine("§b$name ✔")
                        Status.MISSING -> OverlayTextLine("§c$name ✖")
                    }
                }
    } ?: emptyList()

    override fun view(): View {
        val mobs = shownMobs
            ?: return if (SBOKotlin.mc.gui.screen() is OverlayEditScreen) EXAMPLE else View("", emptyList())
        return View(
            mobs.joinToString(", ") { it.display }.ifEmpty { "Gone" },
            members.map { (name, status) -> row(name, status) },
        )
    }

    private fun row(name: String, status: Status): DianaOverlay.Row {
        val (color, value) = when (status) {
            Status.SPAWNED -> ChatFormatting.LIGHT_PURPLE to "Spawned"
            Status.SHARED -> ChatFormatting.AQUA to "✔"
            Status.MISSING -> ChatFormatting.RED to "✖"
        }
        return DianaOverlay.Row(null, name, color, value, valueClass = DianaOverlay.colorClass(color))
    }

    // Section header carrying the mob badge, then one row per member, colored by status.
    override fun NodeBuilder.content(view: View) {
        if (view.rows.isEmpty() && view.mobs.isEmpty()) return
        tracker("lootshare") {
            head("Lootshare") {
                badge(view.mobs, id = "mob")
            }
            view.rows.forEach { row(it) }
        }
    }

    // Uuids that can't be resolved are dropped for this call and retried on the next update, since
    // only found names are cached; the case-insensitive dedup keeps the own player first and drops
    // their party entry.
    private fun memberNames(): List<String> {
        val party = memberUuids.mapNotNull { uuid ->
            names[uuid] ?: lookupName(uuid)?.also { names[uuid] = it }
        }
        // Own player always in the list
        return (listOfNotNull(Player.getName()) + party)
            .distinctBy { it.lowercase() }
    }

    private fun lookupName(uuid: String): String? {
        // A malformed uuid string returns null instead of throwing.
        val id = runCatching { UUID.fromString(uuid) }.getOrNull() ?: return null
        // Names come from the client connection's player info, so players it doesn't know, or a
        // missing connection, give null.
        return SBOKotlin.mc.connection?.getPlayerInfo(id)?.profile?.name()
    }
}
