package net.selvotec.mod.config

/** A button among the settings of a category. */
class Button(
    val title: String,
    val description: String,
    val text: String?,
    val condition: () -> Boolean,
    val callback: () -> Unit,
) : ConfigElement
