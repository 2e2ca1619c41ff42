package net.selvotec.mod.partyfinder

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.CheckBody
import net.selvotec.mod.partyfinder.api.CheckScope
import net.selvotec.mod.partyfinder.api.MemberView
import net.selvotec.mod.partyfinder.api.PartyBody
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.api.PartyView
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.Problem
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.configs.partyfinder.PartyDraft
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent

/**
 * The own party on the SBO Party Finder: queues, updates, removes and pauses it, and follows the
 * Hypixel party (members and leader) from Hypixel's party info and the party chat lines.
 */
object PartyFinderManager {
    internal const val NOTE_MAX = 100

    private val JOINED = Regex("^(?:\\[[^]]+] )?(\\w+) joined the party\\.$")
    private val LEFT = Regex("^(?:\\[[^]]+] )?(\\w+) (?:has left|has been removed from) the party\\.$")
    private val CHANGED = Regex("^(?:You have joined (?:\\[[^]]+] )?\\w+'s party!|The party was transferred to .+|You left the party\\.|The party was disbanded.*|.+ has disbanded the party!)$")

    var inQueue = false
        private set
    var queuedParty: PartyView? = null
        private set
    /** The draft of the party queued (or paused). */
    var draft: PartyDraft? = null
        private set
    /** Whether the party was listed through the SBO Party Finder. */
    var usedPf = false

    @get:JvmName("inParty")
    val isInParty: Boolean get() = members.size > 1
    fun isInParty(): Boolean = isInParty

    var isLeader = false
        private set
    /** The players of the party, the player included (1 when alone). */
    val memberCount: Int get() = members.size.coerceAtLeast(1)

    private var members: List<String> = emptyList()
    private var paused: PausedParty? = null

    fun isPaused(): Boolean = paused != null

    fun init() {
        HypixelModApi.onPartyInfo { inParty, leader, uuids -> onPartyInfo(inParty, leader, uuids) }
        Register.onChatMessage(JOINED) { _, m -> onMembersChanged(joined = m.groupValues[1]) }
        Register.onChatMessage(LEFT) { _, m ->
            paused?.left(m.groupValues[1])
            onMembersChanged()
        }
        Register.onChatMessage(CHANGED) { _, _ ->
            paused?.allLeft()
            onMembersChanged()
        }
    }

    internal fun onWorldChange(@Suppress("UNUSED_PARAMETER") event: WorldChangeEvent) {
        followAccount()
        if (HypixelModApi.isOnHypixel()) HypixelModApi.sendPartyInfoPacket()
    }

    /** The queue of an account while another one plays. */
    private class AccountQueue(val inQueue: Boolean, val queuedParty: PartyView?, val draft: PartyDraft?, val usedPf: Boolean, val paused: PausedParty?)
    private val accountQueues = HashMap<String, AccountQueue>()
    private var queueOwner = ""

    /** On another account, the queue, queued party and draft of the one before are put away and the new one's taken back. */
    fun followAccount() {
        val account = own()
        if (account.isEmpty() || account == queueOwner) return
        if (queueOwner.isNotEmpty()) accountQueues[queueOwner] = AccountQueue(inQueue, queuedParty, draft, usedPf, paused)
        queueOwner = account
        val back = accountQueues.remove(account)
        inQueue = back?.inQueue ?: false
        queuedParty = back?.queuedParty
        draft = back?.draft
        usedPf = back?.usedPf ?: false
        paused = back?.paused
        members = emptyList()
    }

    private var joinedName: String? = null

    /** A party chat line: asks Hypixel for the party, the answer brings the members. */
    private fun onMembersChanged(joined: String? = null) {
        joinedName = joined
        HypixelModApi.sendPartyInfoPacket()
    }

    private fun own() = OwnStats.uuid().replace("-", "").lowercase()

    private fun onPartyInfo(inParty: Boolean, leader: String?, uuids: List<String>) {
        val before = members
        members = if (inParty) uuids.map { it.replace("-", "").lowercase() } else emptyList()
        isLeader = !inParty || leader?.replace("-", "")?.lowercase() == own()
        val joined = joinedName.also { joinedName = null }
        paused?.let { p ->
            if (!inParty) p.allLeft()
            if (p.allUnfitLeft) resume(p)
            return
        }
        if (!inQueue || before == members) return
        val queued = draft ?: return
        if (!isLeader) return removePartyFromQueue()
        if (memberCount >= queued.partySize) {
            Chat.chat("§6[SBO] §eYour party is full, it was removed from the SBO Party Finder.")
            return removePartyFromQueue()
        }
        if (joined == null || reqsOf(queued).isEmpty()) return updateParty()
        checkJoined(queued, joined)
    }

    /** A player joined the queued party: pauses it while someone in it misses a requirement. */
    private fun checkJoined(queued: PartyDraft, joined: String) {
        val reqs = reqsOf(queued)
        PartyFinderApi.check(CheckBody(queued.partyType, members.filter { it != own() }, listOf(CheckScope(queued.subType, queued.options))), ::onUpdateFailed) { data ->
            val unfit = data.members.filter { problems(reqs, it).isNotEmpty() }.map { it.name }
                .ifEmpty { if (data.members.none { it.name.equals(joined, true) }) listOf(joined) else emptyList() }
            if (unfit.isEmpty()) return@check updateParty()
            val p = PausedParty(queued, reqs, queued.options)
            unfit.forEach(p::add)
            PartyFinderApi.deleteParty(::onUpdateFailed) {
                leftQueue()
                paused = p
                Chat.chat("§6[SBO] §eYour party is paused in the SBO Party Finder while ${unfit.joinToString()} " +
                        "(not meeting its requirements) is in it.")
            }
        }
    }

    private fun resume(p: PausedParty) {
        paused = null
        Chat.chat("§6[SBO] §eEveryone who did not meet the requirements left, your party is queued again.")
        createParty(p.draft)
    }

    /** Lists [draft] as the own party, with the members of the Hypixel party; [onQueued] once it is listed. */
    fun createParty(draft: PartyDraft, onQueued: () -> Unit = {}) {
        if (inQueue) {
            Chat.chat("§6[SBO] §eYour party is already in the queue.")
            return
        }
        if (isInParty && !isLeader) {
            Chat.chat("§6[SBO] §cOnly the party leader can queue the party.")
            return
        }
        val listed = draft.deepCopy().apply { note = checkPartyNote(note) }
        PartyFinderApi.createParty(bodyOf(listed), { Chat.chat("§6[SBO] §cYour party could not be queued: ${ProblemText.error(it)}") }) {
            inQueue = true
            queuedParty = it
            this.draft = listed
            usedPf = true
            HypixelPartyFinder.onListedOnSbo()
            Chat.chat("§6[SBO] §aYour party is queued in the SBO Party Finder.")
            onQueued()
        }
    }

    /** Sends the current members and settings of the queued party, with the settings of [edited] if given. */
    fun updateParty(edited: PartyDraft? = null) {
        if (edited != null && inQueue) draft = edited.deepCopy().apply { note = checkPartyNote(note) }
        val queued = draft ?: return
        PartyFinderApi.updateParty(bodyOf(queued), PartyUpdateFailed(this)) { queuedParty = it }
    }

    fun onUpdateFailed(e: PfError) {
        SBOKotlin.logger.warn("[SBO] Party not updated: ${e.code} ${e.message}")
        if (e.code == "NOT_FOUND") leftQueue()
        Chat.chat("§6[SBO] §cYour party could not be updated: ${ProblemText.error(e)}")
    }

    fun removePartyFromQueue() {
        paused = null
        if (!inQueue) return
        PartyFinderApi.deleteParty({ Chat.chat("§6[SBO] §cYour party could not be removed: ${ProblemText.error(it)}") }) {
            leftQueue()
            Chat.chat("§6[SBO] §eYour party was removed from the SBO Party Finder.")
        }
    }

    private fun leftQueue() {
        inQueue = false
        queuedParty = null
    }

    private fun bodyOf(d: PartyDraft): PartyBody {
        val size = PartyCategories.target(d.partyType, d.subType)?.clampSize(d.partySize) ?: d.partySize
        return PartyBody(d.partyType, d.subType, d.note, size, d.reqs.filterValues { it.isNotBlank() }, d.options, d.wantedRoles,
            d.ownRole, members.filter { it != own() })
    }

    /** The draft's requirements, numbers as numbers, "true"/"false" as yes or no, the rest (item choices) as text. */
    fun reqsOf(draft: PartyDraft): Map<String, JsonElement> = draft.reqs
        .filterValues { it.isNotBlank() }
        .mapValues { (_, v) -> v.trim().let { it.toLongOrNull()?.let(::JsonPrimitive) ?: it.toDoubleOrNull()?.let(::JsonPrimitive)
            ?: it.toBooleanStrictOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(it) } }

    /** The requirements [member] misses: a number below the one needed, a missing yes, another item; an unknown stat misses. */
    fun problems(reqs: Map<String, JsonElement>, member: MemberView): List<Problem> = reqs.mapNotNull { (stat, need) ->
        val have = member.stats[stat]
        val n = need.jsonPrimitive
        val met = when {
            have == null -> false
            n.booleanOrNull != null -> (have as? JsonPrimitive)?.booleanOrNull == n.booleanOrNull
            n.isString -> (have as? JsonPrimitive)?.content == n.content ||
                    (have as? kotlinx.serialization.json.JsonArray)?.any { (it as? JsonPrimitive)?.content == n.content } == true
            else -> ((have as? JsonPrimitive)?.doubleOrNull ?: Double.NEGATIVE_INFINITY) >= n.doubleOrNull!!
        }
        if (met) null else Problem(member.name, stat, need, have)
    }

    /** The note as listed: no colour codes or line breaks, spaces squeezed, at most [NOTE_MAX] characters. */
    fun checkPartyNote(note: String): String =
        note.replace(Regex("§."), "").replace(Regex("[\\p{Cntrl}\\s]+"), " ").trim().take(NOTE_MAX).trim()
}

object PartyFinderManager_SboEventRegister {
    fun register() {
        SBOEvent.on(WorldChangeEvent::class) { PartyFinderManager.onWorldChange(it) }
    }
}
