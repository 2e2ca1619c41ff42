/*
 * Inputs for SupportersStage; the stage destructures only textSizes.
 */
package net.selvotec.mod.customizer.gui

data class SupportersStageProps(
    val textSizes: TextSizes,
    val changes: Int,
)
