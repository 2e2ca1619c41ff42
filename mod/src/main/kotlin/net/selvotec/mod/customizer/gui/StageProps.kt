/*
 * Stage inputs; a null customizer or settings shows plain lines without any preview.
 */
package net.selvotec.mod.customizer.gui

import net.selvotec.mod.customizer.CustomizerSettings
import net.selvotec.mod.customizer.OwnCustomizerResponse

data class StageProps(
    val customizer: OwnCustomizerResponse?,
    val settings: CustomizerSettings?,
    val textSizes: TextSizes
)
