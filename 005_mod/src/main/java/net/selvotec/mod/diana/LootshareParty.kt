/*
 * Shows an overlay listing you and your party members while rare Diana mobs are nearby, and marks
 * each one as spawned, lootshared or neither. Party chat lines are parsed into per-sender
 * timestamps, and party info replaces the member UUID list. A tick callback runs update, which
 * asks LootshareDisplay for nearby rare mobs. A tracking window opens at the first sighting and is
 * wiped once no mob has been seen for LINGER_NS. init must run first to register these handlers.
 */
package net.selvotec.mod.diana

import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.settings.categories.Debug
import net.selvotec.mod.settings.categories.Diana
import net.selvotec.mod.utils.Helper
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.overlay.Overlay
import net.selvotec.mod.utils.overlay.OverlayExamples
import net.selvotec.mod.utils.overlay.OverlayTextLine
import java.util.UUID
import java.util.concurrent.TimeUnit

object LootshareParty {

    /**
     * Messages sent shortly before the window opened still count; with startNanos at 100s, a
     * lootshare at 75s counts but one at 65s does not.
     */
    private val MESSAGE_LEAD_NS = TimeUnit.SECONDS.toNanos(30)
    private val LINGER_NS = TimeUnit.SECONDS.toNanos(10)

    /**
     * Group 1 is the sender part, which may include a rank, and is passed to Helper.getPlayerName;
     * group 2 is the message body.
     */
    private val partyChatRegex = Regex("^§9[^§]+ §[0-9a-fk-or]> (.*?)§[0-9a-fk-or]*: ?(.*)$")
    private val lootsharedRegex = Regex("^\\[SBO] Lootshared .+!$")
    private val spawnShareRegex = Regex("x: -?\\d+, y: -?\\d+, z: -?\\d+ \\| (.+)$")

    private val overlay = Overlay("lootshareParty", 10f, 60f, example = OverlayExamples.lootsharePartyExample)
        .setCondition { Diana.lootsharePartyOverlay }

    private var memberUuids: List<String> = emptyList()
    private val names = mutableMapOf<String, String>()
    /**
     * Keys are lowercased sender names, and values are System.nanoTime readings taken when the
     * message arrived.
     */
    private val lootshared = mutableMapOf<String, Long>()
    private val spawners = mutableMapOf<String, Long>()
    private var startNanos = 0L
    /**
     * Zero means no tracking window is open.
     */
    private var lastMobNanos = 0L

    fun init() {
        overlay.init()

        HypixelModApi.onPartyInfo { _, _, members -> memberUuids = members }

        Register.onChatMessage(partyChatRegex) { _, match ->
            val sender = Helper.getPlayerName(match.groupValues[1]).lowercase()
            val text = Helper.removeFormatting(match.groupValues[2]).trim()
            val now = System.nanoTime()
            if (lootsharedRegex.matches(text)) {
                lootshared[sender] = now
            } else {
                // If the text has no coordinate share, this yields an empty string, and a spawner
                // is only recorded when fromName recognises the name as a rare mob.
                val sharedMob = spawnShareRegex.find(text)?.groupValues?.get(1) ?: ""
                if (DianaMobDetect.RareDianaMob.fromName(sharedMob) != null) spawners[sender] = now
            }
        }

        Register.onTick(5) {
            update()
        }
    }

    private fun update() {
        val now = System.nanoTime()
        val mobs = LootshareDisplay.getRareMobsAround()

        // start tracking when a mob appears, reset once none has been nearby for LINGER_NS
        if (mobs.isNotEmpty()) {
            // Only the first sighting sets startNanos, so later sightings extend the window
            // without moving its start.
            if (lastMobNanos == 0L) startNanos = now
            lastMobNanos = now
        } else if (lastMobNanos != 0L && now - lastMobNanos > LINGER_NS) {
            lastMobNanos = 0L
            lootshared.clear()
            spawners.clear()
        }

        if (lastMobNanos == 0L || !Diana.lootsharePartyOverlay) return overlay.clearLines()
        if (!PartyFinderManager.isInParty() && !Debug.lootshareDisplayTest) return overlay.clearLines()

        // While the window lingers with no mobs, the header reads "gone".
        val mobText = mobs.distinct().joinToString("§7, §d") { it.display }.ifEmpty { "gone" }
        val lines = mutableListOf(OverlayTextLine("§6Lootshare §7- §d$mobText"))

        for (name in memberNames()) {
            lines.add(OverlayTextLine(memberLine(name, now)))
        }
        overlay.setLines(lines)
    }

    private fun memberLine(name: String, now: Long): String {
        val key = name.lowercase()
        // For your own entry, LootshareDisplay's local state counts as well as chat. Spawned is
        // checked before lootshared, so a member who did both shows as spawned.
        val self = key == Player.getName()?.lowercase()
        return when {
            (self && LootshareDisplay.ownMobAround) || isRecent(spawners, key, now) -> "§d$name §7(spawned)"
            (self && LootshareDisplay.lootsharedAny) || isRecent(lootshared, key, now) -> "§b$name ✔"
            else -> "§c$name ✖"
        }
    }

    private fun isRecent(map: Map<String, Long>, key: String, now: Long): Boolean {
        val time = map[key] ?: return false
        return time >= startNanos - MESSAGE_LEAD_NS && time <= now
    }

    private fun memberNames(): List<String> {
        val own = Player.getName()
        // A failed lookup skips the getOrPut insertion, so that UUID is retried on the next
        // update. Successful names stay cached.
        val other = memberUuids.mapNotNull { names.getOrPut(it) { lookupName(it) ?: return@mapNotNull null } }
        // Your own name comes first, and a party entry that matches it ignoring case is dropped.
        return (listOfNotNull(own) + other).distinctBy { it.lowercase() }
    }
    private fun lookupName(uuid: String): String? {
        // A malformed UUID string gives null instead of throwing.
        val parsed = runCatching { UUID.fromString(uuid) }.getOrNull() ?: return null
        return SBOKotlin.mc.connection?.getPlayerInfo(parsed)?.profile?.name
    }
}
