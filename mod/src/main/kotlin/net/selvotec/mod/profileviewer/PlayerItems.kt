package net.selvotec.mod.profileviewer

import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream
import kotlinx.serialization.Serializable
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.PartyFinderApi

/**
 * Display items of a player's profile, grouped by where they are kept.
 */
@Serializable
data class PlayerItems(
    val inventory: List<DisplayItem?> = emptyList(),
    val armor: List<DisplayItem?> = emptyList(),
    val equipment: List<DisplayItem?> = emptyList(),
    val pet: DisplayItem? = null,

    /** Wardrobe sets by slot; the active one may be missing and is then taken from [armor]. */
    val wardrobe: List<List<DisplayItem?>?> = emptyList(),
    val wardrobeSlot: Int? = null,
    /** Saved equipment sets; the active one may be missing and is then taken from [equipment]. */
    val equipmentSets: List<List<DisplayItem?>?> = emptyList(),
    val equipmentSlot: Int? = null,
    val loadouts: List<LoadoutItems> = emptyList(),
    val backpacks: List<BackpackItems> = emptyList(),
    val enderChest: List<DisplayItem?> = emptyList(),
    val accessories: List<DisplayItem?> = emptyList(),
    /** Pet storage. */
    val pets: List<DisplayItem> = emptyList(),
) {
    /** Armor set in the given 1-based wardrobe slot, falling back to the worn armor for the active slot. */
    fun wardrobeSet(slot: Int): List<DisplayItem?>? =
        wardrobe.getOrNull(slot - 1) ?: if (wardrobeSlot != null && slot == wardrobeSlot) armor else null

    /**
     * This uses the same 1-based lookup as wardrobeSet, so set 1 reads index 0. A stored set wins,
     * and worn equipment is used only when that entry is missing and set equals equipmentSlot.
     */
    fun equipmentSet(set: Int): List<DisplayItem?>? =
        equipmentSets.getOrNull(set - 1) ?: if (equipmentSlot != null && set == equipmentSlot) equipment else null

    /** Every worn or held item, including all wardrobe and equipment sets. */
    fun all(): List<DisplayItem> =
        buildList {
            addAll(inventory)
            addAll(armor)
            addAll(equipment)
            add(pet)
            // Null sets are skipped here, and empty slots inside a set are dropped by the final
            // filterNotNull.
            wardrobe.filterNotNull().forEach { addAll(it) }
            equipmentSets.filterNotNull().forEach { addAll(it) }
        }.filterNotNull()

    /** Every stored item. */
    fun stored(): List<DisplayItem> =
        buildList {
            backpacks.forEach { backpack ->
                add(backpack.icon)
                addAll(backpack.items)
            }
            addAll(enderChest)
            addAll(accessories)
            addAll(pets)
        }.filterNotNull()

    companion object {
        /** Decodes a base64, gzipped JSON string; null when it can't be read. */
        fun unpack(packed: String): PlayerItems? =
            runCatching {
                // Any malformed base64, non-gzip data or JSON that doesn't match PlayerItems
                // throws inside runCatching. The failure is logged and callers get null instead of
                // an exception.
                val text = GZIPInputStream(
                    ByteArrayInputStream(Base64.getDecoder().decode(packed)),
                ).use { it.readBytes().decodeToString() }
                PartyFinderApi.json.decodeFromString<PlayerItems>(text)
            }.onFailure {
                SBOKotlin.logger.warn("[SBO] Could not read the profile viewer items", it)
            }.getOrNull()
    }
}
