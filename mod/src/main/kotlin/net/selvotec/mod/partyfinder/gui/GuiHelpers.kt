package net.selvotec.mod.partyfinder.gui

import java.util.UUID
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.span
import net.selvotec.mod.customizer.SboCustomizer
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

/** The SBO team tag of [uuid] in its rank's colour, nothing for a player outside the team. */
fun NodeBuilder.teamTag(uuid: String) {
    val rank = SboCustomizer.teamRank(uuid) ?: return
    span("pf-tag pv-team", style = "color: ${rank.color}", title = rank.label) { +rank.tag!! }
}

/** The supporter logo of [uuid], nothing for a player who is no supporter. */
fun NodeBuilder.supporterLogo(uuid: String) {
    if (SboCustomizer.isSupporter(uuid)) img("sbo:ui/partyfinder/heart.svg", "pf-icon pv-supporter", title = "SBO supporter")
}
