/*
 * Text helpers for the guide: ago turns elapsed milliseconds into a minute or hour label, and link
 * builds an anchor that opens its URL in the browser.
 */
package net.selvotec.mod.diana.guide

import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.a
import net.selvotec.mod.SBOKotlin

fun ago(ms: Long): String {
    // Whole minutes, truncated: 59999 ms gives "just now", 7200000 gives "2 h ago".
    val minutes = ms / 60000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        else -> "${minutes / 60} h ago"
    }
}

fun NodeBuilder.link(label: String, url: String) {
    // The tooltip names the host, which is the text after "://" up to the next slash.
    a(
        className = "dg-link",
        tooltip = "Opens ${url.substringAfter("://").substringBefore('/')} in your browser",
        onClick = { SBOKotlin.openInBrowser(url) }
    ) {
        + "$label ↗"
    }
}
