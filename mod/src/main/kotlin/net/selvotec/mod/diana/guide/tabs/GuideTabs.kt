/*
 * Builds two guide tabs with the GUI DSL: a pet-rules tab that compares each listed rule with the
 * player's Autopet rules as read by PetRulesReader, and a technique tab of collapsible sections.
 * In the pet tab, a rule's match, when present, is looked up for a RuleState that sets both the
 * row's CSS class and its status chip, while the toolbar button starts a MenuGuide walk through
 * the Autopet menu. The technique tab nests sections, parts and setting links; section open state
 * goes through GuideGui, and setting clicks go to the caller's onSetting callback.
 */
package net.selvotec.mod.diana.guide.tabs

import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.a
import net.selvotec.guilib.core.dsl.button
import net.selvotec.guilib.core.dsl.details
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.li
import net.selvotec.guilib.core.dsl.p
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.ul
import net.selvotec.mod.diana.guide.DianaGuide
import net.selvotec.mod.diana.guide.GearScan
import net.selvotec.mod.diana.guide.GuideData
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.guide.TechniquePart
import net.selvotec.mod.diana.guide.TechniqueSection
import net.selvotec.mod.diana.guide.ago
import net.selvotec.mod.diana.guide.link
import net.selvotec.mod.diana.guide.menus.MenuGuide
import net.selvotec.mod.diana.guide.menus.PetRulesReader
import net.selvotec.mod.diana.guide.menus.RuleState

fun NodeBuilder.petRulesTab(guide: DianaGuide, now: Long) {
    // A null readAt means the rules were never read, which selects the first hint; otherwise ago
    // receives the elapsed time now - readAt.
    val readAt = PetRulesReader.readAt
    div("dg-toolbar") {
        span("dg-hint dg-grow") {
            +(if (readAt == null) "Open your Autopet rules once to check which ones you have."
            else "Checked against your Autopet rules ${ago(now - readAt)}. Open them again after a change.")
        }
        // Off SkyBlock the button is disabled, and its title tells the player to join SkyBlock
        // instead.
        val onSkyblock = GearScan.onSkyblock()
        button(
            title = if (onSkyblock) "Opens /pets and outlines where to click"
            else "Join SkyBlock to open your pets",
            disabled = !onSkyblock,
            onClick = {
                // Guides the player through the Autopet menu, then reopens the pets tab.
                MenuGuide.start(MenuGuide.AUTOPET) { GuideGui.open("pets") }
            }
        ) { +"Update Pet Rules" }
    }

    // Each group gets a heading row with id title:<title>, then its rules keyed by group title and
    // index, so the first rule of a group titled Mining gets id Mining:0.
    guide.petRules.forEach { group ->
        div("dg-section", id = "title:${group.title}") {
            +group.title
            group.hint?.let { span("dg-hint") { +it } }
        }
        group.rules.forEachIndexed { i, rule ->
            // A rule without a match is rendered, just never checked.
            val state = rule.match?.let { PetRulesReader.state(it) } ?: RuleState.UNKNOWN
            // The state's lowercased name becomes a class, so SET_UP yields the classes dg-rule
            // set_up next to the chip's own class.
            div("dg-rule ${state.name.lowercase()}", id = "${group.title}:$i") {
                div("dg-rule-when") {
                    div { +rule.`when` }
                    rule.unless?.let { div("dg-hint") { +it } }
                    rule.why?.let { div("dg-rule-why") { +it } }
                }
                span("dg-rule-arrow") { +"→" }
                div("dg-rule-pet") {
                    div("dg-rule-icon") {
                        // Icon and badge are each drawn only when their id is set and
                        // GuideData.icon returns something for it; otherwise that layer is left
                        // out.
                        rule.icon?.let { id -> GuideData.icon(id)?.let { item(it, "dg-rule-item", tooltip = false) } }
                        rule.badge?.let { id -> GuideData.icon(id)?.let { item(it, "dg-slot-badge", tooltip = false) } }
                    }
                    span("dg-r-${rule.rarity}") { +rule.pet }
                }
                ruleChip(this, state)
            }
        }
    }
}

/**
 * Maps each RuleState to its chip text and class; because this when is an expression with no else
 * branch, any new RuleState value must get a branch here before the code compiles.
 */
private fun ruleChip(node: NodeBuilder, state: RuleState) = when (state) {
    RuleState.SET_UP -> node.span("dg-chip have") { +"✓ Set up" }
    RuleState.DISABLED -> node.span("dg-chip disabled") { +"Disabled" }
    RuleState.MISSING -> node.span("dg-chip missing") { +"Missing" }
    RuleState.UNKNOWN -> node.span("dg-chip unknown") { +"Not checked" }
}

// ─── Technique tabs ──────────────────────────────────────────────────────────

fun NodeBuilder.techniqueTab(guide: DianaGuide, onSetting: (String) -> Unit) {
    val credit = guide.credit
    div("dg-credit") {
        +"${credit.questions} "
        link("SBO Discord", credit.discord)
    }
    // Only index 0 is flagged as the first section, and that flag matters only while
    // GuideGui.openSections is null.
    guide.technique.forEachIndexed { i, s -> techniqueSection(s, i, guide, i == 0, onSetting) }
    // The credit line is repeated at the end of the tab.
    div("dg-credit dg-credit-end") {
        +"${credit.questions} "
        link("SBO Discord", credit.discord)
    }
}

/**
 * The section title serves as the details id, as the key checked in GuideGui.openSections, and as
 * the key passed to toggleSection with the new open flag.
 */
private fun NodeBuilder.techniqueSection(
    section: TechniqueSection, i: Int, guide: DianaGuide, isFirstSection: Boolean,
    onSetting: (String) -> Unit
) {
    // Without a stored set of open sections, only the first section starts open.
    details(
        section.title,
        open = GuideGui.openSections?.contains(section.title) ?: isFirstSection,
        className = "dg-article",
        id = section.title,
        onToggle = { open -> GuideGui.toggleSection(guide, section.title, open) },
    ) { section.parts.forEachIndexed { j, part -> techniquePart(part, i, j, onSetting) } }
}

private fun NodeBuilder.techniquePart(part: TechniquePart, sectionIdx: Int, partIdx: Int, onSetting: (String) -> Unit) {
    // Keyed by section and part index.
    div("dg-part", id = "$sectionIdx:$partIdx") {
        part.heading?.let { div("dg-part-heading") { +it } }
        part.text?.let { p("dg-part-text") { +it } }
        // The list is skipped when there are no bullets, and each bullet's text doubles as its
        // element id.
        if (part.bullets.isNotEmpty()) ul("dg-part-list") {
            part.bullets.forEach { li(id = it) { +it } }
        }
        part.link?.let { link(it.label, it.url) }
        if (part.settings.isNotEmpty()) div("dg-part-settings") {
            // Each link puts the setting id in href, but the click itself only forwards that id to
            // the caller's onSetting.
            part.settings.forEach { setting ->
                a(
                    "dg-link dg-setting-link", href = setting.id,
                    title = "Opens this SBO setting. Escape comes back here.",
                    onClick = { onSetting(setting.id) },
                ) {
                    img("sbo:ui/dianaguide/settings.svg", "dg-setting-icon")
                    +setting.label
                }
            }
        }
    }
}
