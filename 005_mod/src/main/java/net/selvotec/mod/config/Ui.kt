/*
 * Bundles the callbacks and the set of collapsed ids that config UI code receives as one value.
 */
package net.selvotec.mod.config

internal class Ui(
    val changed: () -> Unit,
    val show: (Category, ConfigElement) -> Unit,
    val jump: (ConfigElement) -> Unit,
    val collapsed: Set<String>,
    val toggle: (String) -> Unit
)
