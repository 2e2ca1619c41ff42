package net.selvotec.mod.partyfinder

import java.time.LocalDate

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.gui.CreatePrefill
import net.selvotec.mod.partyfinder.gui.PartyFinderGui
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.partyfinder.PartyDraft
import net.selvotec.mod.utils.events.ClickActionManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.game.SentCommandEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import net.selvotec.mod.utils.events.impl.guis.GuiOpenEvent

/**
 * Hypixel's own party finder for Kuudra: a button in the Hypixel menus that opens the SBO
 * parties of that tier, an offer to also queue a Hypixel party on the SBO Party Finder with
 * the same settings, and a question when that party is de-listed from Hypixel.
 */
object HypixelPartyFinder {
    /** The Hypixel menus SBO adds its Kuudra buttons to. */
    private val FINDER_MENUS = setOf("Party Finder", "Need a party!", "Undersized party!")
    private const val TIER_MENU = "Select Tier"

    private val setup = HypixelQueueSetup()

    /**
     * "Set Note to: hi" gives "Note" and "hi". The lazy first group splits the message at the
     * first " to: ".
     */
    private val SETTING_CHANGED = Regex("^Set (.+?) to: (.*)$")
    private val DELISTED = Regex("^Party Finder > Your group has been de-listed!$")

    /** The Kuudra tier picked last in Hypixel's tier menu or by command. Cleared when the
     *  tier menu opens again. */
    private var pickedTier: String? = null

    fun init() {
        Register.onChatMessage(SETTING_CHANGED, triggerOnActionBar = true) { _, m ->
            // A setting of the Hypixel party listing changed.
            setup.readChat(m.groupValues[1], m.groupValues[2])
        }

        Register.onChatMessage(HypixelQueueSetup.QUEUED, triggerOnActionBar = true) { _, m ->
            // Only a queued party gets the offer, after a short delay; anything else drops
            // the settings read so far.
            if (m.groupValues[1] == "party") {
                TickScheduler.sleep(OFFER_DELAY_MS) { onQueued() }
            } else {
                // A queue that is not a party queue still drops its settings, so they cannot leak
                // into a later party offer.
                setup.take()
            }
        }

        Register.onChatMessage(DELISTED, triggerOnActionBar = true) { _, _ -> onDelisted() }

        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen !is AbstractContainerScreen<*>) return@register
            when (screen.title.string) {
                // The finder menus, for the tier picked last.
                in FINDER_MENUS -> addSboButton(screen, pickedTier) { hasKuudra(it) }
                // Hypixel's tier pick, which opens every SBO Kuudra party.
                TIER_MENU -> addSboButton(screen, null) { hasTierItem(it) }
            }
        }
    }

    private fun hasKuudra(menu: AbstractContainerScreen<*>): Boolean =
        HypixelMenus.lines(menu).any { it.startsWith("Tier: ") || it.contains("the Kuudra") }

    private fun hasTierItem(menu: AbstractContainerScreen<*>): Boolean =
        HypixelMenus.lines(menu).any { HypixelQueueSetup.tierOfItem(it) != null }

    private fun addSboButton(
        screen: AbstractContainerScreen<*>,
        tier: String?,
        isKuudra: (AbstractContainerScreen<*>) -> Boolean
    ) {
        val parties = if (tier == null) "the Kuudra parties" else "the ${ProblemText.title(tier)} Tier Kuudra parties"
        HypixelMenus.addPartyButton(
            screen, if (tier == null) "kuudra" else "kuudra/$tier",
            "Opens $parties of the SBO Party Finder. " +
                    "You see their requirements before you join."
        ) { isKuudra(it) }
    }

    /** The pick on Hypixel's tier menu, saving it for the finder menu Hypixel opens next. */
    fun onTierClick(event: GuiMouseClickBefore) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        if (screen.title.string != TIER_MENU) return
        val slot = HypixelMenus.slotAt(screen, event.mouseX, event.mouseY) ?: return
        // Only a slot that holds a tier item changes the pick. A click on any other slot keeps the
        // previous one.
        HypixelQueueSetup.tierOfItem(TextUtil.removeFormatting(slot.item.hoverName))?.let { pickedTier = it }
    }

    /** The tier of a sent command. A command without one keeps the last pick. */
    fun onCommand(event: SentCommandEvent) {
        HypixelQueueSetup.tierOfCommand(event.content)?.let { pickedTier = it }
    }

    fun onMenuOpen(event: GuiOpenEvent) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        // The tier of this tier menu is not known yet, until the pick behind it is made.
        if (screen.title.string == TIER_MENU) {
            // A new tier menu clears the old pick, so the finder menus opened from it never show a
            // stale tier.
            pickedTier = null
        }
        if (screen.title.string != "Group Builder") return
        // The menu items arrive a moment after the screen opens.
        TickScheduler.sleep(MENU_ITEMS_DELAY_MS) { setup.readGroupBuilder(HypixelMenus.lines(screen)) }
    }

    /** A party was queued on Hypixel: remembers its tier and offers to queue it on SBO too. */
    private fun onQueued() {
        // The settings are always taken, even when no offer follows, so they never carry over into
        // the next listing.
        val listing = setup.take()
        val config = DataManager.partyFinderConfigState
        val tier = listing.tier
        if (tier != null) {
            // The tier is saved even when no offer is shown, so tierOf can fall back on it later.
            config.lastKuudraTier = tier
            config.save()
        }

        if (!config.hypixelOffer) return
        if (PartyFinderManager.inQueue) return
        if (PartyFinderManager.isPaused()) return
        // A member who is not the leader gets no offer.
        if (PartyFinderManager.isInParty && !PartyFinderManager.isLeader) return
        // Paused for the rest of the day after a run of ignored offers.
        val today = LocalDate.now().toString()
        if (config.hypixelOfferPausedOn == today) return
        // An offer still open when the next queue arrives counts as ignored. After two ignored
        // offers, the third queue shows nothing, resets the counters and pauses the offer for
        // today.
        if (offerOpen) ignoredOffers++
        if (ignoredOffers >= IGNORED_OFFERS_BEFORE_PAUSE) {
            answeredOffer()
            config.hypixelOfferPausedOn = today
            config.save()
            return
        }

        // The categories are loaded before the offer is shown.
        PartyCategories.get {
            // The queue state is checked again because the party may have been queued while the
            // categories loaded.
            SBOKotlin.mc.execute { if (!PartyFinderManager.inQueue) showOffer(listing) }
        }
    }

    /** A party was listed on the SBO Party Finder, the offer for it was answered. */
    internal fun onListedOnSbo() = answeredOffer()

    /** The offer was answered, a fresh one waits for its first ignore. */
    private fun answeredOffer() {
        offerOpen = false
        ignoredOffers = 0
    }

    /** The party was de-listed from Hypixel's party finder. When a Kuudra party is queued on
     *  SBO, the question or the automatic removal follows, the settings decide. */
    private fun onDelisted() {
        if (!PartyFinderManager.inQueue) return
        val draft = PartyFinderManager.draft ?: return
        // Only a queued Kuudra party reacts to a Hypixel delist.
        if (draft.partyType != "kuudra") return

        val config = DataManager.partyFinderConfigState
        // Automatic removal takes priority over the question when both are on.
        if (config.hypixelAutoDelist) removeFromSbo()
        else if (config.hypixelDelistQuestion) askToDelist()
    }

    /** A chat question behind the delist, to answer once for it or from now on every time. */
    private fun askToDelist() {
        // The creation time of the party queued when the question is asked. A later click removes
        // only that party, never one queued after it. Without a queued party it is null, and every
        // click just reports that it is gone.
        val queuedAt = PartyFinderManager.queuedParty?.createdAt

        val removeAction = ClickActionManager.registerAction { removeAskedListing(queuedAt) }
        val alwaysAction = ClickActionManager.registerAction {
            val c = DataManager.partyFinderConfigState
            c.hypixelAutoDelist = true
            c.save()
            removeAskedListing(queuedAt)
            Chat.chat(
                "§6[SBO] §eFrom now on your party will be removed automatically. " +
                        "You can change this in the settings of /sbopf."
            )
        }
        val neverAction = ClickActionManager.registerAction {
            val c = DataManager.partyFinderConfigState
            c.hypixelDelistQuestion = false
            c.save()
            Chat.chat(
                "§6[SBO] §eSBO won't ask this again. " +
                        "You can turn it back on in the settings of /sbopf."
            )
        }
        val parts = arrayOf(
            Chat.textComponent("§6[SBO] §eYour party was removed from Hypixel's party finder. " +
                    "Do you also want to remove it from the SBO queue?\n"),
            Chat.textComponent(
                "§7[§cRemove from SBO§7]",
                "Removes your party from the SBO queue.",
                "/__sbo_run_clickable_action $removeAction"
            ),
            Chat.textComponent(
                " §7[§eAlways remove§7]",
                "Removes it now, and from now on every time it gets removed from " +
                        "Hypixel's party finder. You can change this in the settings of /sbopf.",
                "/__sbo_run_clickable_action $alwaysAction"
            ),
            Chat.textComponent(
                " §7[§cDon't ask again§7]",
                "Your party stays queued on SBO. " +
                        "You can turn this back on in the settings of /sbopf.",
                "/__sbo_run_clickable_action $neverAction"
            )
        )
        Chat.chat(parts)
    }

    private fun removeFromSbo() {
        // Clicks can arrive long after the question was asked, so the queue is checked again here.
        if (!PartyFinderManager.inQueue) return
        PartyFinderManager.usedPf = false
        PartyFinderManager.removePartyFromQueue()
    }

    // Whether an offer was shown and not answered yet.
    private var offerOpen = false

    // The offers ignored in a row since the last answer; enough of them pause the offer
    // until the next day.
    private var ignoredOffers = 0

    private fun showOffer(listing: HypixelListing) {
        offerOpen = true
        val tier = tierOf(listing)

        // The saved draft of this tier, or a fresh one, with the Hypixel settings taken over.
        val shown = DataManager.partyFinderConfigState.drafts["kuudra/$tier"]
            ?.deepCopy() ?: PartyDraft("kuudra", tier)
        takeOver(shown, listing)

        val queueAction = ClickActionManager.registerRepeatableAction {
            answeredOffer()
            queueNow(shown)
        }
        val createAction = ClickActionManager.registerRepeatableAction {
            answeredOffer()
            SBOKotlin.mc.schedule { openCreatePage(listing) }
        }
        val neverAction = ClickActionManager.registerAction {
            answeredOffer()
            val c = DataManager.partyFinderConfigState
            c.hypixelOffer = false
            c.save()
            Chat.chat(
                "§6[SBO] §eSBO won't ask again. You can turn this back on in the settings of /sbopf."
            )
        }

        Chat.chat(Chat.getChatBreak())
        val parts = arrayOf(
            Chat.textComponent(offerText(listing, tier) + "\n"),
            Chat.textComponent(
                "§7[§aQueue now§7]",
                queueHover(shown, listing.tier != null),
                "/__sbo_run_clickable_action $queueAction"
            ),
            Chat.textComponent(
                " §7[§eAdd requirements§7]",
                "Opens the SBO Party Finder with these settings, so you can " +
                        "add more requirements before you queue your party.",
                "/__sbo_run_clickable_action $createAction"
            ),
            Chat.textComponent(
                " §7[§cDon't ask again§7]",
                "You can turn this back on in the settings of /sbopf.",
                "/__sbo_run_clickable_action $neverAction"
            )
        )
        Chat.chat(parts)
        Chat.chat(Chat.getChatBreak())
    }

    private fun tierOf(listing: HypixelListing): String =
        // Without a tier from the listing, the last used one is the best guess.
        listing.tier
            ?: DataManager.partyFinderConfigState.lastKuudraTier
            ?: DEFAULT_TIER

    private fun offerText(listing: HypixelListing, tier: String): String {
        val title = "${ProblemText.title(tier)} Tier"
        // When the tier is guessed, it is named in the question, so the player can see which tier
        // will be used.
        return if (listing.tier == null) {
            "§6[SBO] §eYour party is queued on Hypixel. Do you also want to queue it on SBO as §b$title§e?"
        } else {
            "§6[SBO] §eYour §b$title §eparty is queued on Hypixel. " +
                    "Do you also want to queue it in the SBO Party Finder?"
        }
    }

    private fun queueHover(shown: PartyDraft, tierKnown: Boolean): String {
        val cat = PartyCategories.target(shown.partyType, shown.subType)
        return buildList {
            add("Queues your party right away with all of this:")
            add("Tier: ${ProblemText.title(shown.subType)}")
            if (!tierKnown) {
                add("This is the tier you used last, check it before you queue.")
            }
            // Without a category the size is shown unclamped.
            add("Party size: ${cat?.clampSize(shown.partySize) ?: shown.partySize}")
            // The hover lines are joined with newlines, so newlines in the note would split it
            // across lines.
            if (shown.note.isNotEmpty()) add("Note: ${shown.note.replace('\n', ' ')}")
            PartyFinderManager.reqsOf(shown).forEach { (stat, need) ->
                add(ProblemText.requirement(stat, need, cat))
            }
            // Only options set to something other than their default are listed.
            cat?.options?.forEach { opt ->
                val v = shown.options[opt.id]
                // Values are comma-separated ids shown by their labels, and an id without a label
                // is shown as it is. Empty values and defaults are skipped.
                if (!v.isNullOrEmpty() && v != opt.default) {
                    add("${opt.label}: " + v.split(',').joinToString(", ") { id ->
                        opt.values.firstOrNull { it.id == id }?.label ?: id
                    })
                }
            }
            shown.ownRole?.let { add("Your role: ${cat?.roleLabel(it) ?: it}") }
            if (shown.wantedRoles.isNotEmpty()) {
                add("Wanted roles: " + shown.wantedRoles.joinToString(", ") { cat?.roleLabel(it) ?: it })
            }
            add("By queueing a party you agree to the rules in /sbopf.")
        }.joinToString("\n")
    }

    private fun takeOver(draft: PartyDraft, listing: HypixelListing) {
        listing.note?.let { draft.note = PartyFinderManager.checkPartyNote(it) }
        listing.combatLevel?.let { cl ->
            if (cl > 0) draft.reqs["combatLevel"] = cl.toString()
            else draft.reqs.remove("combatLevel")
        }
    }

    private fun queueNow(shown: PartyDraft) {
        // Queue now can be clicked repeatedly. This check turns every click after a successful
        // queue into a message.
        if (PartyFinderManager.inQueue) {
            Chat.chat("§6[SBO] §eYour party is already in the queue.")
            return
        }
        val config = DataManager.partyFinderConfigState
        // A copy is saved, so any later change to the shown draft cannot reach the stored one.
        config.drafts[shown.key] = shown.deepCopy()
        config.save()
        PartyFinderManager.createParty(shown)
    }

    private fun openCreatePage(listing: HypixelListing) {
        PartyFinderGui.openCreate(
            "kuudra/${tierOf(listing)}",
            CreatePrefill("kuudra") { takeOver(this, listing) }
        )
    }

    /** Removes the listing asked about, not whatever is queued now. */
    private fun removeAskedListing(queuedAt: Long?) {
        val queued = PartyFinderManager.queuedParty
        if (PartyFinderManager.inQueue && queued != null && queued.partyType == "kuudra"
            && queuedAt != null && queued.createdAt == queuedAt
        ) {
            removeFromSbo()
        } else {
            Chat.chat("§6[SBO] §eThat party is no longer in the SBO queue.")
        }
    }

    /** The tier used when neither the listing nor the last queue gives one. */
    private const val DEFAULT_TIER = "infernal"

    /** Ignored offers in a row after which the offer pauses until the next day. */
    private const val IGNORED_OFFERS_BEFORE_PAUSE = 2

    /** Delay before the Group Builder menu items are read. */
    private const val MENU_ITEMS_DELAY_MS = 500L

    /** Delay before the offer is shown after Hypixel confirms the queue. */
    private const val OFFER_DELAY_MS = 600L
}
