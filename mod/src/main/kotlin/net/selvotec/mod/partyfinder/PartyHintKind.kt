package net.selvotec.mod.partyfinder

import net.selvotec.mod.utils.data.configs.partyfinder.PartyFinderConfigState
import kotlin.reflect.KMutableProperty1

/**
 * One kind of party hint. Every kind is bound to the Party Finder setting
 * that enables it and can switch it off.
 */
enum class PartyHintKind(val label: String, private val setting: KMutableProperty1<PartyFinderConfigState, Boolean>) {
    EVENTS("fishing event", PartyFinderConfigState::eventHints),
    DRAGONS("dragon", PartyFinderConfigState::dragonHints),
    SAFARI("Safari", PartyFinderConfigState::safariHints),
    SCATHA("Scatha", PartyFinderConfigState::scathaHints);

    /**
     * Reads this kind's own flag from the given config, so kinds switch independently.
     */
    fun isOn(config: PartyFinderConfigState): Boolean = setting.get(config)

    /**
     * Writes false into that config; nothing here turns a kind back on.
     */
    fun turnOff(config: PartyFinderConfigState) = setting.set(config, false)
}
