/*
 * Pairs a menu path with a label, command and until string.
 */
package net.selvotec.mod.diana.guide.tabs

import net.selvotec.mod.diana.guide.menus.MenuPath

internal class StatMenu(
    val path: MenuPath,
    val label: String,
    val command: String,
    val until: String,
)
