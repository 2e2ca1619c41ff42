/*
 * Builds the config app component and either opens it directly or returns it as a screen, both
 * with the same two stylesheets.
 */
package net.selvotec.mod.config

import net.selvotec.guilib.core.dom.ComponentType
import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.guilib.fabric.GuiLibScreen

object ConfigGui {
    fun open(
        config: Config,
        title: String,
        onBack: (() -> Unit)? = null,
        whatsNew: WhatsNew? = null,
        page: Category? = null,
        query: String = ""
    ) {
        GuiLib.open(app(config, title, onBack, whatsNew, page, query), STYLES, title)
    }

    /**
     * Always starts without a preselected page and with an empty query.
     */
    fun screen(config: Config, title: String, onBack: (() -> Unit)? = null, whatsNew: WhatsNew? = null): GuiLibScreen =
        GuiLib.screen(app(config, title, onBack, whatsNew), STYLES, title)

    private fun app(
        config: Config,
        title: String,
        onBack: (() -> Unit)?,
        whatsNew: WhatsNew?,
        page: Category? = null,
        query: String = ""
    ): ComponentType<Unit> =
        component(title) {
            // A WhatsNew with no hits is passed on as null.
            val wn = whatsNew?.takeIf { it.hits.isNotEmpty() }
            App(AppProps(config, onBack, wn, page, query))
        }

    /**
     * Passed in this order to both open and screen.
     */
    private val STYLES = listOf("sbo:ui/config/config.css", "sbo:ui/themes/themes.css")
}
