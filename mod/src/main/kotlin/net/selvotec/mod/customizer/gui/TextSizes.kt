/*
 * Tag and name text sizes the stage turns into nametag styles.
 */
package net.selvotec.mod.customizer.gui

data class TextSizes(
    val tag: Float,
    val name: Float,
)
