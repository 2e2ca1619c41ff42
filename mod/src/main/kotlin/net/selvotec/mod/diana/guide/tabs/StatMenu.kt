/*
 * Holds a menu path with its label, command, until text and a supplier of nullable Long values.
 */
package net.selvotec.mod.diana.guide.tabs

import net.selvotec.mod.diana.guide.menus.MenuPath

class StatMenu(
    val path: MenuPath,
    val label: String,
    val command: String,
    val until: String,
    val readAt: () -> Long?,
)
