/*
 * Text sizes plus callbacks reporting new sizes and a general change.
 */
package net.selvotec.mod.customizer.gui

data class SupportersProps(
    val textSizes: TextSizes,
    val onTextSizes: (TextSizes) -> Unit,
    val onChanged: () -> Unit
)
