package net.selvotec.mod.profileviewer

import net.minecraft.world.item.ItemStack
import net.selvotec.guilib.core.dsl.NodeBuilder
import net.selvotec.guilib.core.dsl.b
import net.selvotec.guilib.core.dsl.classNames
import net.selvotec.guilib.core.dsl.div
import net.selvotec.guilib.core.dsl.img
import net.selvotec.guilib.core.dsl.item
import net.selvotec.guilib.core.dsl.span
import net.selvotec.guilib.core.dsl.tooltip
import net.selvotec.mod.partyfinder.PartyCategories
import net.selvotec.mod.partyfinder.api.Networth
import net.selvotec.mod.partyfinder.gui.Piece
import net.selvotec.mod.partyfinder.gui.StatItems
import net.selvotec.mod.partyfinder.gui.pieces
import net.selvotec.mod.partyfinder.gui.statItem

object ProfileViewerGui {

    /**
     * Display order of the skill rows. Runecrafting and Social get rows here even though the Skill
     * Average tooltip says they are left out of the average.
     */
    private val SKILLS = listOf(
        "Farming", "Mining", "Combat", "Foraging", "Fishing",
        "Enchanting", "Alchemy", "Taming", "Carpentry", "Hunting",
        "Runecrafting", "Social",
    )

    /**
     * Pairs of tab id to tooltip label, in tab order. The id is matched against the shown tab and
     * also picks the icon through "items:$id".
     */
    private val ITEM_TABS = listOf(
        "weapons" to "Weapons",
        "armor" to "Armor",
        "enderchest" to "Ender Chest",
        "accessories" to "Accessories",
        "wardrobe" to "Wardrobe",
        "inventory" to "Inventory",
        "personalVault" to "Vault",
        "storage" to "Backpacks",
        "fishing_bag" to "Fishing Bag",
        "quiver" to "Quiver",
        "potion_bag" to "Potion Bag",
        "candy" to "Candy",
    )

    private fun NodeBuilder.profileOverview(profile: ViewedProfile) {
        val general = profile.general
        div("pv-tiles") {
            tile("sbLevel", "SkyBlock Level", numberPieces("sbLevel", general?.sbLevel))
            tile("magicalPower", "Accessory Power", numberPieces("magicalPower", general?.magicalPower))
            tile(
                "skillAverage", "Skill Average", skillAverage(profile),
                "The average level of Farming, Mining, Combat, Foraging, Fishing, Enchanting, Alchemy, Taming, Carpentry and Hunting. Progress towards the next level counts too, so halfway to level 51 counts as 50.5. Runecrafting and Social are left out.",
            )
            // A blank info text counts as no info, so the tile gets no tooltip.
            tile(
                "dianaRank", "Diana Rank", dianaRank(profile),
                PartyCategories.stat("dianaRank")?.info?.ifBlank { null },
            )
            tile("catacombsLevel", "Catacombs", catacombs(profile))
            tile("bestiaryMilestone", "Bestiary Milestone", numberPieces("bestiaryMilestone", general?.bestiaryMilestone))
            // The tooltip content is built lazily and adds nothing when networth is null. It wraps
            // the whole tile, so the tile only asks for the info icon and passes no info text.
            tooltip({ profile.networth?.let { networthInfo(it) } }, "bottom", className = "pf-tip") {
                tile("networth", "Networth", listOf(coinsPiece(profile.networth?.total)), infoIcon = true)
            }
            tile("purse", "Purse", listOf(coinsPiece(general?.purse)))
            // When no bank value is found, the tile shows the "banking" missing piece instead of
            // coins.
            tile("bank", "Bank", listOf(bank(general)?.let { coinsPiece(it) } ?: missingPiece(profile, "banking")))
        }

        div("pv-section-title") { +"Skills" }
        div("pv-levels") {
            SKILLS.forEach { skill ->
                div("pv-level", id = skill) {
                    span("pv-level-label") {
                        statItem("skill:$skill")
                        +skill
                    }
                    // Skill data is keyed by the lowercased name. A missing level shows the
                    // "skills" missing piece rather than a number.
                    val level = general?.skills?.get(skill.lowercase())?.level
                    span("pv-level-value") {
                        pieces(
                            if (level == null) listOf(missingPiece(profile, "skills"))
                            else numberPieces("${skill.lowercase()}Level", level)
                        )
                    }
                }
            }
        }

        // Both returns skip the whole Slayer section, title included, when there is no slayer
        // category or no slayer data. The overview and skills above are already built by then.
        val slayer = PartyCategories.category("slayer") ?: return
        val slayers = general?.slayers ?: return
        div("pv-section-title") { +"Slayer" }
        div("pv-levels") {
            // Only slayers the profile has data for get a row.
            slayer.subcategories.filter { slayers.containsKey(it.id) }.forEach { sub ->
                div("pv-level", id = sub.id) {
                    span("pv-level-label") {
                        statItem("slayer:${sub.id}")
                        +sub.label
                    }
                    span("pv-level-value") {
                        pieces(numberPieces("slayerLevel", slayers[sub.id]?.level))
                    }
                }
            }
        }
    }

    private fun NodeBuilder.networthInfo(networth: Networth) {
        div("pf-tip-title") {
            b {
                +"Calculated by SkyHelper Networth"
            }
        }
        div("pf-tip-text") {
            +"What everything on this profile is worth together: items, pets and the coins in purse and bank. It is calculated with SkyHelper Networth, which other mods use too, so the numbers are comparable."
        }
        networth.categories.forEach { (id, category) ->
            // "fishing_bag" reads as "Fishing Bag".
            val label = id.split("_").joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            val value = category.total
            div("pf-tip-row") {
                span("pf-tip-text") { +label }
                pieces(listOf(coinsPiece(value)))
            }
        }
        div("pf-tip-row") {
            span("pf-tip-text") { +"Without soulbound items" }
            pieces(listOf(coinsPiece(networth.unsoulbound)))
        }
        div("pf-tip-text") {
            +"The museum is not counted."
        }
    }

    // One tile per overview stat. The info blurb lives on the label as a tooltip.
    private fun NodeBuilder.tile(
        icon: String,
        label: String,
        value: List<Piece>,
        info: String? = null,
        infoIcon: Boolean = false,
    ) {
        div("pv-tile") {
            val head: NodeBuilder.() -> Unit = {
                span("pv-tile-label") {
                    statItem(icon)
                    +label
                    // The icon shows when there is info text or when infoIcon is set. The second
                    // case covers tiles whose tooltip is attached outside this method.
                    if (info != null || infoIcon) {
                        img("sbo:ui/partyfinder/info.svg", "pf-icon pf-info")
                    }
                }
            }
            // Only the label is wrapped in the tooltip, so hovering the value shows nothing.
            if (info != null) tooltip(info, className = "pf-tip") { head() } else head()
            span("pv-tile-value") { pieces(value) }
        }
    }

    private fun NodeBuilder.itemsBox(
        shown: String,
        group: List<ItemStack?>,
        onShow: (String) -> Unit,
        onOpen: (ItemStack?) -> Unit,
    ) {
        div("pv-items") {
            div("pv-items-body") {
                div("pv-item-tabs") {
                    ITEM_TABS.forEach { (id, label) ->
                        div(
                            classNames("pv-item-tab", "active" to (id == shown)),
                            id = id,
                            title = label,
                            onClick = { onShow(id) },
                        ) {
                            // A tab with no matching stack is still drawn and clickable, only
                            // without an icon.
                            StatItems.stack("items:$id")?.let { item(it, "pv-item-tab-icon") }
                        }
                    }
                }
                itemGrid(group) { onOpen(group[it]) }
            }
        }
    }
}
