package net.selvotec.mod.config

/** The actions the UI can ask of the screen. */
internal class Ui(
    val changed: () -> Unit,
    val show: (Category, ConfigElement?) -> Unit,
    val jump: (ConfigElement) -> Unit,
    val collapsed: Set<String>,
    val toggle: (String) -> Unit,
    val edit: (StringsEntry) -> Unit
)
