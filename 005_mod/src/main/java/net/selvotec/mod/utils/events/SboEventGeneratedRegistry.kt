package net.selvotec.mod.utils.events

import net.selvotec.mod.customizer.SboCustomizer_SboEventRegister
import net.selvotec.mod.general.ModConflicts_SboEventRegister
import net.selvotec.mod.utils.HypixelModApi_SboEventRegister
import net.selvotec.mod.utils.data.DataManager_SboEventRegister
import net.selvotec.mod.utils.game.ScoreBoard_SboEventRegister
import net.selvotec.mod.utils.game.TabList_SboEventRegister
import net.selvotec.mod.utils.hubcache.HubChunkCache_SboEventRegister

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
        DataManager_SboEventRegister.register()
        HypixelModApi_SboEventRegister.register()
        TabList_SboEventRegister.register()
        ScoreBoard_SboEventRegister.register()
        HubChunkCache_SboEventRegister.register()
        SboCustomizer_SboEventRegister.register()
        ModConflicts_SboEventRegister.register()
    }
}
