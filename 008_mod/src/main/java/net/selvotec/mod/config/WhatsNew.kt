package net.selvotec.mod.config

/** A What's New item with its [title], [text], the [hits] it links to and an optional [extra] element. */
class WhatsNew(
    val title: String, val text: String, val hits: List<SearchHit>, val openFirst: Boolean, val seen: Boolean,
    val extra: ConfigElement?, val onOpened: () -> Unit,
)
