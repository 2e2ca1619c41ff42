package net.selvotec.mod.config

/**
 * Builder for a button shown in the category editor.
 */
class ButtonBuilder {

    /**
     * Short title of the button.
     */
    var title = ""

    /**
     * Longer description of the button.
     */
    var description = ""

    /**
     * The text to display on the button.
     */
    var text: String? = null

    /**
     * Condition for the button.
     */
    var condition: () -> Boolean = { true }

    internal var callback: () -> Unit = {}

    /**
     * Optional callback to handle clicking the button.
     */
    fun onClick(callback: () -> Unit) {
        // Each call replaces the earlier callback, so only the last one runs.
        this.callback = callback
    }
}
