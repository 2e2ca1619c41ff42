package net.selvotec.mod.config

import net.selvotec.guilib.core.dom.component
import net.selvotec.guilib.fabric.GuiLib
import net.selvotec.guilib.fabric.GuiLibScreen

/** Entry point for every SBO config screen. */
internal object ConfigGui {
    private val STYLES = listOf(
        "sbo:ui/config/config.css",
        "sbo:ui/themes/themes.css",
    )

    /** Open the config screen, starting on [page] or on the page that holds [focus]. */
    fun open(
        config: Config,
        title: String,
        onBack: (() -> Unit)? = null,
        whatsNew: WhatsNew? = null,
        page: Category? = null,
        query: String = "",
        focus: ConfigElement? = null,
        escapeBack: Boolean = false,
    ) {
        // A focused element opens directly on its page.
        val start = page ?: focus?.let { config categoryOf it }
        // A page that is given wins over the page found for focus.
        GuiLib.open(app(config, title, onBack, whatsNew, start, query, focus, escapeBack), STYLES, title)
    }

    /** Find an entry by id anywhere in the tree. */
    fun find(category: Category, id: String): ConfigEntry<*>? {
        // Own elements are searched before children, so the first match in depth-first order wins
        // when ids repeat.
        category.elements.filterIsInstance<ConfigEntry<*>>()
            .firstOrNull { it.id == id }?.let { return it }
        for (child in category.children) find(child, id)?.let { return it }
        return null
    }

    /**
     * The config app as a [GuiLibScreen], for embedding rather than opening its own screen.
     */
    fun screen(config: Config, title: String, onBack: (() -> Unit)? = null, whatsNew: WhatsNew? = null): GuiLibScreen =
        GuiLib.screen(app(config, title, onBack, whatsNew), STYLES, title)

    /**
     * These defaults match open's, so screen starts with no page, query or focus.
     */
    private fun app(
        config: Config,
        title: String,
        onBack: (() -> Unit)?,
        whatsNew: WhatsNew?,
        page: Category? = null,
        query: String = "",
        focus: ConfigElement? = null,
        escapeBack: Boolean = false,
    ) = component<Unit>(title) {
        invoke(
            App, AppProps(
                config = config, onBack = onBack, whatsNew = whatsNew.takeIf { it != null && it.hits.isNotEmpty() },
                initialPage = page, initialQuery = query, focus = focus, escapeBack = escapeBack,
            )
        )
    }
}
