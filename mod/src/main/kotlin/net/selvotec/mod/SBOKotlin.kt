/*
 * Holds mod-wide handles (the client, a logger, the settings and the mod's version) and runs the
 * one-time client setup. onInitializeClient works through a fixed order. First the data folder is
 * migrated, then stored data and the account's settings are loaded. Next the event bus and its
 * generated registrations are set up. Only then are the features, overlays, commands and screens
 * started. SettingsChanges.announce and the start log come last.
 */
package net.selvotec.mod

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.network.chat.Component
import net.minecraft.Util
import net.selvotec.mod.diana.DianaState
import net.selvotec.mod.diana.LootshareDisplay
import net.selvotec.mod.diana.LootshareParty
import net.selvotec.mod.overlays.MythosMobInfos
import net.selvotec.mod.diana.MuteBuggedSpadeSounds
import net.selvotec.mod.diana.RareMobHpAlert
import net.selvotec.mod.diana.RareMobKillTime
import net.selvotec.mod.utils.game.ItemPrices
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.diana.burrows.BurrowDetector
import net.selvotec.mod.diana.burrows.BurrowMap
import net.selvotec.mod.diana.guesses.HubBoundsScan
import net.selvotec.mod.diana.guesses.PreciseGuessBurrow
import net.selvotec.mod.diana.guesses.SpadeGuessOptimizer
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.general.ModConflicts
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.sphinx.SphinxSolver
import net.selvotec.mod.diana.tracker.Commands
import net.selvotec.mod.guis.HubGui
import net.selvotec.mod.guis.look.SboLook
import net.selvotec.mod.settings.Settings
import net.selvotec.mod.utils.game.InventoryUtils
import net.selvotec.mod.utils.waypoint.WaypointManager
import net.selvotec.mod.overlays.Chains
import net.selvotec.mod.overlays.CrownOfAvarice
import net.selvotec.mod.overlays.DianaLoot
import net.selvotec.mod.overlays.DianaMobs
import net.selvotec.mod.overlays.DianaStats
import net.selvotec.mod.overlays.MagicFind
import net.selvotec.mod.utils.overlay.OverlayManager
import net.selvotec.mod.settings.SettingsChanges
import net.selvotec.mod.utils.data.AccountSwitch
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.SboFolder
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.qol.LoadoutKeybinds
import net.selvotec.mod.partyfinder.HypixelPartyFinder
import net.selvotec.mod.partyfinder.OwnStats
import net.selvotec.mod.partyfinder.PartyEventHints
import net.selvotec.mod.partyfinder.PartyFinderManager
import net.selvotec.mod.partyfinder.PartyPlayer
import net.selvotec.mod.partyfinder.StatReporter
import net.selvotec.mod.partyfinder.gui.PartyFinderGui
import net.selvotec.mod.profileviewer.ProfileViewerGui
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.http.ActiveUsers
import net.selvotec.mod.utils.input.KeybindConflicts
import net.selvotec.mod.utils.hubcache.HubChunkCache
import net.selvotec.mod.utils.events.ClickActionManager
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.SboEventGeneratedRegistry
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The mod's start: Fabric calls onInitializeClient once, and it creates and starts every part in order.
 */
object SBOKotlin : ClientModInitializer {
    /**
     * The id FabricLoader is asked about when reading this mod's own version.
     */
    const val MOD_ID = "sbo"

    /**
     * A getter, so Minecraft.getInstance() is called on every access rather than stored when the
     * object loads.
     */
    val mc: Minecraft get() = Minecraft.getInstance()

    val logger: Logger = LoggerFactory.getLogger("SBO")

    val settings get() = Settings

    /**
     * Computed on first read and kept. Gives "unknown" when the loader finds no mod container for
     * MOD_ID.
     */
    val version: String by lazy {
        FabricLoader.getInstance().getModContainer(MOD_ID).map { it.metadata.version.friendlyString }.orElse("unknown")
    }

    /**
     * The toast is queued with mc.execute, so it is added on the client's thread whichever thread
     * calls toast. addOrUpdate with the PERIODIC_NOTIFICATION id updates a toast of that id
     * already shown instead of adding a second.
     */
    fun toast(title: Component, message: Component) {
        mc.execute { SystemToast.addOrUpdate(mc.toastManager, SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, message) }
    }

    /**
     * Hands the URL to the platform's opener from the game's Util class.
     */
    fun openInBrowser(url: String) = Util.getPlatform().openUri(url)

    override fun onInitializeClient() {
        // Settings are read from SboFolder.account below, so the folder is migrated and data is
        // loaded before loadFrom runs.
        SboFolder.migrate()
        DataManager.load()
        settings.loadFrom(SboFolder.account)
        SboLook.init()
        SettingsChanges.init()
        // The bus is set up before the generated registrations and before the subscription two
        // lines down are added to it.
        SBOEvent.init()
        SboEventGeneratedRegistry.registerAll()
        ClickActionManager.init()
        SboKey.init()
        // SboFolder follows world changes through this subscription, which needs the bus set up
        // above.
        SBOEvent.on(WorldChangeEvent::class, handler = SboFolder::onWorldChange)
        AccountSwitch.init()
        HypixelModApi.init()
        ActiveUsers.init()
        KeybindConflicts.init()
        LoadoutKeybinds.init()
        OwnStats.init()
        PartyPlayer.init()
        StatReporter.init()
        PartyFinderManager.init()
        HypixelPartyFinder.init()
        PartyEventHints.init()
        PartyFinderGui.init()
        HubChunkCache.init()
        InventoryUtils.init()
        DianaState.init()
        SboTimerManager.init()
        ItemPrices.init()
        RareMobKillTime.init()
        RareMobHpAlert.init()
        LootshareDisplay.init()
        MuteBuggedSpadeSounds.init()
        WaypointManager.init()
        PreciseGuessBurrow.init()
        SpadeGuessOptimizer.init()
        BurrowMap.init()
        BurrowDetector.init()
        HubBoundsScan.init()
        HubGui.init()
        Commands.register()
        GuideGui.register()
        SphinxSolver.init()
        OverlayManager.init()
        DianaLoot.init()
        DianaMobs.init()
        DianaStats.init()
        MagicFind.init()
        Chains.init()
        LootshareParty.init()
        MythosMobInfos.init()
        CrownOfAvarice.init()
        ProfileViewerGui.register()
        SboCustomizer.init()
        ModConflicts.init()
        // Called only after every part above has been initialised.
        SettingsChanges.announce()
        // Logs the lazily read version; if nothing read it earlier, this is where the FabricLoader
        // lookup happens.
        logger.info("SBO $version started")
    }
}
