package net.selvotec.mod.customizer.gui

import net.selvotec.mod.customizer.CustomizerSettings
import net.selvotec.mod.customizer.OwnCustomizerResponse
import net.selvotec.mod.customizer.PlayerCustomizer
import net.selvotec.mod.utils.data.DataManager

/**
 * Answers preview questions from the player's own response and the settings being edited.
 */
internal class Preview(
    val customizer: PlayerCustomizer,
    private val response: OwnCustomizerResponse,
    private val settings: CustomizerSettings,
) {
    /** The rank tag shown at [place], if the player has one and enabled it there. */
    fun tagAt(place: String): String? =
        response.rank?.takeIf { hasTag(response) && place in settings.teamTagPlaces }

    /**
     * Only chat can stop animating, through the "off" setting; every other place always animates.
     */
    fun animates(place: String): Boolean =
        place != "chat" || DataManager.sboData.customizerAnimationsInChat != "off"
}
