/*
 * Gathers the generated register objects of feature classes from many packages and calls each
 * one's register() in a fixed sequence from one entry point. registerAll keeps no state of its own
 * and only forwards to those objects, so what gets hooked up, and when, depends on those objects
 * and on when registerAll itself is invoked. Adding a class takes one call line below, plus an
 * import when its register object lives in another package.
 */
package net.selvotec.mod.utils.events

import net.selvotec.mod.diana.DianaMobDetect_SboEventRegister
import net.selvotec.mod.diana.DianaTracker_SboEventRegister
import net.selvotec.mod.diana.LootshareDisplay_SboEventRegister
import net.selvotec.mod.diana.MuteBuggedSpadeSounds_SboEventRegister
import net.selvotec.mod.diana.RareMobHighlight_SboEventRegister
import net.selvotec.mod.diana.burrows.SboEvent_12_ChainTracker_SboEventRegister
import net.selvotec.mod.diana.burrows.SboEvent_14_BurrowDetector_SboEventRegister
import net.selvotec.mod.diana.burrows.SboEvent_19_BurrowParticleClock_SboEventRegister
import net.selvotec.mod.diana.burrows.SboEvent_9_BurrowMap_SboEventRegister
import net.selvotec.mod.diana.guesses.PreciseGuessBurrow_SboEventRegister
import net.selvotec.mod.diana.guesses.SboEvent_13_HubBoundsScan_SboEventRegister
import net.selvotec.mod.diana.guesses.SboEvent_16_ArrowGuessBurrow_SboEventRegister
import net.selvotec.mod.diana.guesses.SpadeGuessOptimizer_SboEventRegister
import net.selvotec.mod.overlays.CrownOfAvarice_SboEventRegister
import net.selvotec.mod.partyfinder.PartyFinderManager_SboEventRegister
import net.selvotec.mod.partyfinder.SboEvent_15_PartyEventHints_SboEventRegister
import net.selvotec.mod.partyfinder.SboEvent_18_HypixelPartyFinder_SboEventRegister
import net.selvotec.mod.customizer.SboCustomizer_SboEventRegister
import net.selvotec.mod.general.ModConflicts_SboEventRegister
import net.selvotec.mod.diana.guide.attributes.Attributes_SboEventRegister
import net.selvotec.mod.diana.guide.menus.MenuGuide_SboEventRegister
import net.selvotec.mod.diana.guide.menus.MenuReaders_SboEventRegister
import net.selvotec.mod.diana.guide.menus.SboEvent_9_PetReader_SboEventRegister
import net.selvotec.mod.utils.HypixelModApi_SboEventRegister
import net.selvotec.mod.utils.input.SboKeyBinds_SboEventRegister
import net.selvotec.mod.utils.chat.ChatHandler_SboEventRegister
import net.selvotec.mod.utils.data.DataManager_SboEventRegister
import net.selvotec.mod.utils.data.cloud.CloudSync_SboEventRegister
import net.selvotec.mod.utils.game.ScoreBoard_SboEventRegister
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
        // As the first call, OverlayManager's listeners come ahead of all the others below
        // whenever priorities tie.
        OverlayManager_SboEventRegister.register()
        DianaMobDetect_SboEventRegister.register()
        DianaTracker_SboEventRegister.register()
        LootshareDisplay_SboEventRegister.register()
        // For example, with equal priority, a shared event reaches SboEvent_16_ArrowGuessBurrow's
        // listeners before PreciseGuessBurrow's because this call comes one line earlier; swapping
        // the two lines swaps that order.
        SboEvent_16_ArrowGuessBurrow_SboEventRegister.register()
        PreciseGuessBurrow_SboEventRegister.register()
        RareMobHighlight_SboEventRegister.register()
        SboEvent_14_BurrowDetector_SboEventRegister.register()
        SboEvent_12_ChainTracker_SboEventRegister.register()
        SboEvent_19_BurrowParticleClock_SboEventRegister.register()
        SboEvent_9_BurrowMap_SboEventRegister.register()
        SpadeGuessOptimizer_SboEventRegister.register()
        SboEvent_13_HubBoundsScan_SboEventRegister.register()
        MuteBuggedSpadeSounds_SboEventRegister.register()
        // DianaEvents_SboEventRegister has no import above, so under Kotlin's name resolution it
        // is found in this same package, net.selvotec.mod.utils.events.
        DianaEvents_SboEventRegister.register()
        ServerStats_SboEventRegister.register()
        ChatHandler_SboEventRegister.register()
        DataManager_SboEventRegister.register()
        CloudSync_SboEventRegister.register()
        HypixelModApi_SboEventRegister.register()
        MenuGuide_SboEventRegister.register()
        MenuReaders_SboEventRegister.register()
        // SboEvent_9_PetReader and SboEvent_9_BurrowMap share a name prefix but are two distinct
        // imported objects from different packages, so each needs its own call here.
        SboEvent_9_PetReader_SboEventRegister.register()
        Attributes_SboEventRegister.register()
        SboKeyBinds_SboEventRegister.register()
        TabList_SboEventRegister.register()
        ScoreBoard_SboEventRegister.register()
        PartyFinderManager_SboEventRegister.register()
        SboEvent_15_PartyEventHints_SboEventRegister.register()
        SboEvent_18_HypixelPartyFinder_SboEventRegister.register()
        HubChunkCache_SboEventRegister.register()
        SboCustomizer_SboEventRegister.register()
        ModConflicts_SboEventRegister.register()
        // Registered last, so on tied priorities these listeners run after all the others listed
        // here; a new call appended below this line would take that last place.
        CrownOfAvarice_SboEventRegister.register()
    }
}
