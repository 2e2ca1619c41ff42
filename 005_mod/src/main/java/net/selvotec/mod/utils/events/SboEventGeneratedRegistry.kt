package net.selvotec.mod.utils.events

import net.selvotec.mod.diana.DianaMobDetect_SboEventRegister
import net.selvotec.mod.diana.DianaTracker_SboEventRegister
import net.selvotec.mod.diana.LootshareDisplay_SboEventRegister
import net.selvotec.mod.diana.MuteBuggedSpadeSounds_SboEventRegister
import net.selvotec.mod.diana.RareMobHighlight_SboEventRegister
import net.selvotec.mod.diana.achievements.AchievementManager_SboEventRegister
import net.selvotec.mod.diana.burrows.BurrowDetector_SboEventRegister
import net.selvotec.mod.diana.guesses.ArrowGuessBurrow_SboEventRegister
import net.selvotec.mod.diana.guesses.PreciseGuessBurrow_SboEventRegister
import net.selvotec.mod.diana.sphinx.SphinxSolver_SboEventRegister
import net.selvotec.mod.general.ModConflicts_SboEventRegister
import net.selvotec.mod.general.Pickuplog_SboEventRegister
import net.selvotec.mod.general.SboBadges_SboEventRegister
import net.selvotec.mod.overlays.DianaLoot_SboEventRegister
import net.selvotec.mod.overlays.DianaMobs_SboEventRegister
import net.selvotec.mod.partyfinder.BlockedPlayers_SboEventRegister
import net.selvotec.mod.partyfinder.PartyFinderManager_SboEventRegister
import net.selvotec.mod.utils.Helper_SboEventRegister
import net.selvotec.mod.utils.HypixelModApi_SboEventRegister
import net.selvotec.mod.utils.SboTimerManager_SboEventRegister
import net.selvotec.mod.utils.chat.ChatHandler_SboEventRegister
import net.selvotec.mod.utils.chat.ChatMessageQueue_SboEventRegister
import net.selvotec.mod.utils.data.DataManager_SboEventRegister
import net.selvotec.mod.utils.data.cloud.CloudSync_SboEventRegister
import net.selvotec.mod.utils.game.ServerStats_SboEventRegister
import net.selvotec.mod.utils.game.TabList_SboEventRegister
import net.selvotec.mod.utils.hubcache.HubChunkCache_SboEventRegister
import net.selvotec.mod.utils.overlay.OverlayManager_SboEventRegister

/**
 * Each generated register object hooks its class's listeners into SBOEvent. SBOEvent.on appends
 * without checking for duplicates, so calling registerAll more than once makes every listener fire
 * once per call.
 */
object SboEventGeneratedRegistry {
    /**
     * The call order here is the registration order. SBOEvent keeps equal-priority listeners in
     * registration order, so this list also decides which of these classes hears a shared event
     * first when priorities tie.
     */
    fun registerAll() {
        DianaMobDetect_SboEventRegister.register()
        DianaTracker_SboEventRegister.register()
        ArrowGuessBurrow_SboEventRegister.register()
        PreciseGuessBurrow_SboEventRegister.register()
        RareMobHighlight_SboEventRegister.register()
        AchievementManager_SboEventRegister.register()
        BurrowDetector_SboEventRegister.register()
        MuteBuggedSpadeSounds_SboEventRegister.register()
        LootshareDisplay_SboEventRegister.register()
        SphinxSolver_SboEventRegister.register()
        DianaLoot_SboEventRegister.register()
        DianaMobs_SboEventRegister.register()
        HubChunkCache_SboEventRegister.register()
        SboTimerManager_SboEventRegister.register()
        Helper_SboEventRegister.register()
        HypixelModApi_SboEventRegister.register()
        DianaEvents_SboEventRegister.register()
        OverlayManager_SboEventRegister.register()
        TabList_SboEventRegister.register()
        ServerStats_SboEventRegister.register()
        ChatMessageQueue_SboEventRegister.register()
        ChatHandler_SboEventRegister.register()
        CloudSync_SboEventRegister.register()
        DataManager_SboEventRegister.register()
        ModConflicts_SboEventRegister.register()
        SboBadges_SboEventRegister.register()
        Pickuplog_SboEventRegister.register()
        BlockedPlayers_SboEventRegister.register()
        PartyFinderManager_SboEventRegister.register()
    }
}
