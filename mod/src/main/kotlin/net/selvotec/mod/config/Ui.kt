/*
 * Bundles the callbacks and collapsed ids used for change notices, navigation, toggling,
 * string-list editing and confirmation prompts.
 */
package net.selvotec.mod.config

internal class Ui(
    val changed: () -> Unit,
    val show: (Category, ConfigElement?) -> Unit,
    val jump: (ConfigElement) -> Unit,
    val collapsed: Set<String>,
    val toggle: (String) -> Unit,
    val edit: (StringsEntry) -> Unit,
    val confirm: (ConfigEntry<*>, () -> Unit) -> Unit,
)
