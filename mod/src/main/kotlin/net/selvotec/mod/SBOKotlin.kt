package net.selvotec.mod

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.network.chat.Component
import net.minecraft.Util
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.general.ModConflicts
import net.selvotec.mod.guis.HubGui
import net.selvotec.mod.guis.look.SboLook
import net.selvotec.mod.settings.Settings
import net.selvotec.mod.settings.SettingsChanges
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.SboFolder
import net.selvotec.mod.qol.LoadoutKeybinds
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
    const val MOD_ID = "sbo"

    val mc: Minecraft get() = Minecraft.getInstance()

    val logger: Logger = LoggerFactory.getLogger("SBO")

    val settings get() = Settings

    val version: String by lazy {
        FabricLoader.getInstance().getModContainer(MOD_ID).map { it.metadata.version.friendlyString }.orElse("unknown")
    }

    fun toast(title: Component, message: Component) {
        mc.execute { SystemToast.addOrUpdate(mc.toastManager, SystemToast.SystemToastId.PERIODIC_NOTIFICATION, title, message) }
    }

    fun openInBrowser(url: String) = Util.getPlatform().openUri(url)

    override fun onInitializeClient() {
        SboFolder.migrate()
        DataManager.load()
        settings.loadFrom(SboFolder.account)
        SboLook.init()
        SettingsChanges.init()
        SBOEvent.init()
        SboEventGeneratedRegistry.registerAll()
        ClickActionManager.init()
        SBOEvent.on(WorldChangeEvent::class, handler = SboFolder::onWorldChange)
        HypixelModApi.init()
        ActiveUsers.init()
        KeybindConflicts.init()
        LoadoutKeybinds.init()
        HubChunkCache.init()
        HubGui.init()
        SboCustomizer.init()
        ModConflicts.init()
        SettingsChanges.announce()
        logger.info("SBO $version started")
    }
}
