package net.selvotec.mod.partyfinder.gui

import java.util.UUID
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.span
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.ProblemText

/** A uuid with or without dashes, or null. */
fun uuidOf(s: String): UUID? {
    val hex = s.trim().replace("-", "")
    if (hex.length != 32) return null
    return runCatching { UUID.fromString(hex.replace(Regex("(.{8})(.{4})(.{4})(.{4})(.{12})"), "$1-$2-$3-$4-$5")) }.getOrNull()
}

/** How long before [now] [at] was: "just now", "5 min ago", "3 h ago", "2 days ago". */
fun ago(at: Long, now: Long): String {
    val s = ((now - at) / 1000).coerceAtLeast(0)
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60} min ago"
        s < 86400 -> "${s / 3600} h ago"
        s < 2 * 86400 -> "1 day ago"
        else -> "${s / 86400} days ago"
    }
}

/** Each piece as a span in its colour. */
fun NodeBuilder.pieces(list: List<Piece>) {
    list.forEach { span(it.color?.let { c -> "pf-c-$c" }) { +it.text } }
}

/** A stat's label, with its info as a tooltip when asked. */
fun NodeBuilder.statLabel(statId: String, tooltip: Boolean = false) {
    val info = PartyCategories.stat(statId)?.info?.takeIf { tooltip && it.isNotEmpty() }
    span("pf-stat-label", tooltip = info) { +ProblemText.statLabel(statId) }
}

/** The item icon of a stat ([StatItems] key such as `skill:Mining`), nothing when it has none. */
fun NodeBuilder.statItem(key: String) {
    StatItems.stack(key)?.let { item(it, "pf-stat-item", tooltip = false) }
}

/** The SBO team tag of [uuid]; team ranks come with the customizer, which is not built yet. */
fun NodeBuilder.teamTag(uuid: String) {}

/** The supporter logo of [uuid]; supporters come with the customizer, which is not built yet. */
fun NodeBuilder.supporterLogo(uuid: String) {}
