/*
 * Watches what the player does in SkyBlock and posts clickable chat reminders that point to
 * matching Party Finder categories. A 20-tick loop records when the player last fished or held a
 * spade, tracks how long they have been in SkyBlock, and fires any pending Safari hint. A 100-tick
 * loop runs the general event check. Chat lines and the Safari entry menu lead to offer, which
 * fetches categories asynchronously and re-checks the cooldown on the client thread before
 * announce stamps hintsShownAt and show prints the message. onSafariClick and onSafariMenuClose
 * are public and are not registered by init.
 */
package net.selvotec.mod.partyfinder

import java.util.concurrent.TimeUnit

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.partyfinder.gui.PartyFinderGui
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.ClickActionManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import net.selvotec.mod.utils.game.World
import net.selvotec.mod.utils.time.TimeUtil

object PartyEventHints {
    private val CHECK_TICKS = 100

    /**
     * A lastFishedAt newer than this window makes fishing() treat the player as fishing, even
     * without a rod in the hotbar.
     */
    private val FISHED_RECENTLY_MS = TimeUnit.MINUTES.toMillis(10)

    private val DRAGONS = PartyActivity(PartyHintKind.DRAGONS, "bestiary/dragons", "Looking for Dragon parties?")
    private val SAFARI = PartyActivity(PartyHintKind.SAFARI, "safari", "Looking for Safari parties?")
    private val SCATHA = PartyActivity(PartyHintKind.SCATHA, "mining/scatha", "Looking for Scatha parties?")

    /**
     * Anchored at both ends, so the whole message must match, while SUMMONING_EYE is anchored only
     * at the start and allows trailing text.
     */
    private val WORM_SPAWN = Regex("^You hear the sound of something approaching\\.\\.\\.$")
    private val SUMMONING_EYE = Regex("^☬ You placed a Summoning Eye!")


    private const val SCATHA_AREA = "Crystal Hollows"
    private const val SAFARI_MENU = "Critter Safari Entry"
    private const val ENTER = "Click to enter!"
    private const val SAFARI_AREA = "Safari"

    /**
     * Reset each time the Safari menu opens and set by handledSafari, so using the button or the
     * enter slot suppresses the close hint.
     */
    private var safariHandled = false

    // the Safari hint is shown this long after the entry menu was closed
    private val MENU_CLOSE_DELAY_MS = TimeUnit.SECONDS.toMillis(1)
    /**
     * A pending Safari hint more than this long past its due time is dropped instead of shown.
     */
    private val SAFARI_HINT_MAX_WAIT_MS = TimeUnit.MINUTES.toMillis(5)
    /**
     * Due time of the pending Safari hint in milliseconds, or 0 when none is pending.
     */
    private var safariHintAt = 0L

    private var lastFishedAt = 0L

    private val DUG_RECENTLY_MS = TimeUnit.MINUTES.toMillis(5)

    /**
     * Read by busy(): in the Hub, holding a spade within the last five minutes suppresses event
     * checks unless a rod is held.
     */
    private var lastSpadeAt = 0L

    // no event hints right after joining SkyBlock
    private val JOIN_QUIET_MS = TimeUnit.SECONDS.toMillis(30)

    /**
     * Zero while outside SkyBlock, otherwise the first tick seen inside it.
     */
    private var inSkyblockSince = 0L

    private val ARMOR = listOf(
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    )

    fun init() {
        Register.onTick(20) {
            val now = TimeUtil.currentTimeMillis()

            // Keeps the earliest timestamp, so entering at t=1000 stays 1000 on every later tick
            // until SkyBlock is left and it drops back to 0.
            inSkyblockSince = if (!World.isInSkyblock()) 0L else inSkyblockSince.takeIf { it != 0L } ?: now

            if (World.isInSkyblock()) {
                // Taken together, lastFishedAt is refreshed whenever a rod is held or a fishing
                // hook is out.
                if (!holdsRod()) {
                    if (SBOKotlin.mc.player?.fishing != null) lastFishedAt = now
                } else {
                    lastFishedAt = now
                }
            }

            val held = SBOKotlin.mc.player?.mainHandItem?.hoverName?.let { TextUtil.removeFormatting(it) }
            // Unlike the fishing check, this runs even outside SkyBlock.
            if (held != null && held.endsWith(" Spade")) lastSpadeAt = now

            // The hint is due-checked only on these 20-tick passes, so it can appear slightly
            // after safariHintAt.
            showSafariHint(now)
        }

        Register.onTick(CHECK_TICKS) { check() }

        // These chat triggers skip check's quiet period and busy(); only offer's per-kind rules
        // gate them.
        Register.onChatMessage(SUMMONING_EYE, true) { _, _ -> if (!PartyFinderManager.isInParty) offer(DRAGONS) }
        Register.onChatMessage(WORM_SPAWN, true) { _, _ -> if (!PartyFinderManager.isInParty && World.world == SCATHA_AREA) offer(SCATHA) }

        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (screen is AbstractContainerScreen<*> && screen.title.string == SAFARI_MENU) onSafariMenu(screen)
        }
    }

    private fun check() {
        val config = DataManager.partyFinderConfigState
        if (!PartyHintKind.EVENTS.isOn(config) || !World.isInSkyblock() || SBOKotlin.mc.gui.screen() != null || busy()) return
        val now = TimeUtil.currentTimeMillis()
        // With a join at t=0, a check at 20 s returns here and one at 30 s goes on.
        if (inSkyblockSince == 0L || now - inSkyblockSince < JOIN_QUIET_MS) return
        if (!PartyEventRules.rested(PartyHintKind.EVENTS, config.hintsShownAt, now)) return
        // The player state is captured before the fetch, so the callback judges interest by what
        // was true when the check began.
        val player = PartyHintPlayer(fishing(), World.getWorld())
        // don't hang around for the API once you'd have nothing to collect anyway
        if (!PartyEventRules.anyInterest(player)) return
        if (PartyCategories.failedRecently) return

        PartyCategories.get { data ->
            val categories = data?.categories ?: return@get
            // Checked again inside the callback because the fetch itself may have just failed.
            if (PartyCategories.failedRecently) return@get
            SBOKotlin.mc.execute {
                val loadedAt = TimeUtil.currentTimeMillis()
                // Re-checked on the client thread because another hint may have been stamped while
                // categories loaded.
                if (!PartyEventRules.rested(PartyHintKind.EVENTS, config.hintsShownAt, loadedAt)) return@execute
                // The first due event that the player cares about and that has room for the
                // current party is the one announced.
                val hint = PartyEventRules.due(categories, loadedAt)
                    .firstOrNull { PartyEventRules.interested(player, it) && hasRoomFor(it.partyType, it.subType) }
                    ?: return@execute

                announce(PartyHintKind.EVENTS, hint.key) { PartyEventRules.announcement(hint, it) }
            }
        }
    }

    private fun onSafariMenu(screen: AbstractContainerScreen<*>) {
        safariHandled = false

        // The button is added only when some menu line ends with "Safari Experience"; pressing it
        // calls handledSafari.
        HypixelMenus.addPartyButton(
            screen,
            SAFARI.partyKey,
            "Opens the Safari parties of the SBO Party Finder, so you can find players before you use your ticket.",
            ::handledSafari
        ) { menu ->
            HypixelMenus.lines(menu).any { it.endsWith("Safari Experience") }
        }
    }

    fun onSafariClick(event: GuiMouseClickBefore) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        if (screen.title.string != SAFARI_MENU) return
        val slot = HypixelMenus.slotAt(screen, event.mouseX, event.mouseY) ?: return
        // Clicking the slot whose lore has the enter line counts as handled, so closing the menu
        // afterwards schedules nothing.
        if (HypixelMenus.loreOf(slot).contains(ENTER)) handledSafari()
    }

    fun onSafariMenuClose(event: GuiCloseEvent) {
        val screen = event.screen as? AbstractContainerScreen<*> ?: return
        if (screen.title.string != SAFARI_MENU || safariHandled || PartyFinderManager.isInParty) return
        // contains checks for an exact line equal to ENTER, not a substring.
        if (HypixelMenus.lines(screen).contains(ENTER)) {
            // Closing at t=10000 gives a due time of 11000; the hint is shown on the first pass at
            // or after that with no screen open, and dropped after 311000.
            safariHintAt = TimeUtil.currentTimeMillis() + MENU_CLOSE_DELAY_MS
        }
    }

    fun handledSafari() {
        safariHandled = true
        safariHintAt = 0L
    }

    private fun showSafariHint(now: Long) {
        if (safariHintAt == 0L) return
        // Cancellation is checked before the due time, so joining a party or reaching the Safari
        // clears a pending hint early.
        if (now - safariHintAt > SAFARI_HINT_MAX_WAIT_MS || PartyFinderManager.isInParty || World.world == SAFARI_AREA) {
            safariHintAt = 0L
            return
        }
        // These cases only postpone the hint and leave safariHintAt set.
        if (now < safariHintAt || !World.isInSkyblock() || SBOKotlin.mc.player == null || SBOKotlin.mc.gui.screen() != null) return

        // Cleared before offering so the hint is tried once, whatever offer decides.
        safariHintAt = 0L
        offer(SAFARI)
    }

    private fun offer(activity: PartyActivity) {
        val config = DataManager.partyFinderConfigState
        // offer does not consult busy() or the join quiet period, only the kind toggle, the queue
        // and the per-kind rest.
        if (!activity.kind.isOn(config) || PartyFinderManager.inQueue) return
        if (!PartyEventRules.rested(activity.kind, config.hintsShownAt, TimeUtil.currentTimeMillis())) return

        PartyCategories.get { data ->
            data ?: return@get
            val target = PartyCategories.target(activity.partyType, activity.subType) ?: return@get
            SBOKotlin.mc.execute {
                // Closed categories get no hint even though the cooldown was free.
                if (!target.open) return@execute
                // checked again, another hint may have been shown while fetching
                if (!PartyEventRules.rested(activity.kind, config.hintsShownAt, TimeUtil.currentTimeMillis())) return@execute
                announce(activity.kind, activity.partyKey) { PartyEventRules.announcement(activity, it) }
            }
        }
    }

    private fun busy(): Boolean {
        if (HypixelModApi.inInstance || World.world == SAFARI_AREA || PartyFinderManager.inQueue) return true
        if (PartyFinderManager.isInParty && !PartyFinderManager.isLeader) return true
        // A rod in hand overrides the recent-spade rule, so a fishing player in the Hub is not
        // treated as busy.
        if (World.isInHub() && TimeUtil.currentTimeMillis() - lastSpadeAt < DUG_RECENTLY_MS && !holdsRod()) return true
        return false
    }

    private fun hasRoomFor(partyType: String, subType: String): Boolean {
        // Unknown categories count as having room; otherwise 4 members with maxSize 5 passes and 5
        // does not.
        val target = PartyCategories.target(partyType, subType) ?: return true
        return PartyFinderManager.memberCount < target.maxSize
    }

    // stamps the show time before fetching the party counts
    private fun announce(kind: PartyHintKind, key: String, text: (Int?) -> String) {
        val config = DataManager.partyFinderConfigState
        // Keyed by kind name, so each kind keeps its own cooldown, and saved at once so it
        // persists.
        config.hintsShownAt[kind.name] = TimeUtil.currentTimeMillis()
        config.save()

        // The first callback shows the text without a count; the second looks up this key and uses
        // 0 when it is missing.
        PartyFinderApi.counts(
            { show(kind, key, text(null)) },
            { show(kind, key, text(it[key] ?: 0)) }
        )
    }

    private fun show(kind: PartyHintKind, key: String, text: String) {
        // Registered under a key built from the party key and scheduled onto the client, so each
        // click reopens the same category.
        val open = ClickActionManager.registerRepeatableAction("openParties:$key") {
            SBOKotlin.mc.schedule { PartyFinderGui.openParties(key) }
        }
        val stop = ClickActionManager.registerAction {
            DataManager.partyFinderConfigState.also {
                // Disables only this kind and saves, leaving other reminder kinds on.
                kind.turnOff(it)
                it.save()
            }
            Chat.chat("§6[SBO] §eNo more ${kind.label} reminders. You can turn them back on in the settings of /sbopf.")
        }

        Chat.chat(Chat.getChatBreak())
        Chat.chat(
            Chat.textComponent("§6[SBO] §e$text\n"),
            Chat.textComponent("§7[§aOpen Party Finder§7]", "Join one of these parties or queue your own.", "/__sbo_run_clickable_action $open"),
            Chat.textComponent(" §7[§cDon't show again§7]", "Turns off ${kind.label} party reminders. You can turn them back on in the settings of /sbopf.", "/__sbo_run_clickable_action $stop")
        )
        Chat.chat(Chat.getChatBreak())
    }

    // a rod alone isn't enough, fishing gear has to be worn too
    private fun fishing(): Boolean {
        // Slots 0 to 8 are the hotbar, so a rod elsewhere in the inventory does not count.
        val fishedOrHasRod = TimeUtil.currentTimeMillis() - lastFishedAt < FISHED_RECENTLY_MS ||
            (0 until 9).any { SBOKotlin.mc.player?.inventory?.getItem(it)?.let(::isRod) == true }
        if (!fishedOrHasRod) return false
        // At least one armor piece must carry fishing-gear lore, whatever the rod test found.
        return ARMOR.any { slot ->
            SBOKotlin.mc.player?.getItemBySlot(slot)?.let { PartyEventRules.isFishingGear(loreOf(it)) } == true
        }
    }

    private fun holdsRod(): Boolean {
        val held = SBOKotlin.mc.player?.mainHandItem ?: return false
        return isRod(held)
    }

    private fun isRod(stack: ItemStack): Boolean = PartyEventRules.isRod(loreOf(stack))

    /**
     * Lines come back with formatting stripped, and an item with no lore component gives an empty
     * list.
     */
    private fun loreOf(stack: ItemStack): List<String> =
        stack.get(DataComponents.LORE)?.lines()?.map { TextUtil.removeFormatting(it) } ?: listOf()
}
