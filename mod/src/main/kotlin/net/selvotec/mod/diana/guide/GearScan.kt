package net.selvotec.mod.diana.guide

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.menus.EquipmentReader
import net.selvotec.mod.diana.guide.menus.KnownPet
import net.selvotec.mod.diana.guide.menus.PetReader
import net.selvotec.mod.diana.guide.menus.WornSlot
import net.selvotec.mod.profileviewer.DisplayItem
import net.selvotec.mod.profileviewer.PlayerItems
import net.selvotec.mod.utils.HypixelModApi
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.game.World

/**
 * Matches the guide's slots against the player's gear: live armor and inventory
 * on SkyBlock, the API profile otherwise.
 */
object GearScan {

    private const val EQUIPMENT = "Equipment"
    private const val ARMOR = "Armor"
    private val ARMOR_SLOTS = listOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)
    /** Groups only the profile can show; without a profile they stay unknown. */
    private val PROFILE_GROUPS = setOf(EQUIPMENT, "Pets")

    /** A lore line starting with a Magic Find bonus; group 1 is the number. */
    internal val LORE_MAGIC_FIND = Regex("^\\+([0-9]*\\.?[0-9]+)\\S* Magic Find")


    fun scan(slots: List<GuideSlot>, profile: PlayerItems?): List<ScannedSlot> {
        val skyblock = onSkyblock()
        val player = SBOKotlin.mc.player

        // Live data is for Skyblock.
        val live = if (skyblock)
            (player?.let { p -> ARMOR_SLOTS.map { p.getItemBySlot(it) } }.orEmpty()).filter { !it.isEmpty }
        else emptyList<ItemStack>()

        // Indexes 0 to 35 cover the hotbar and main inventory but not the armor slots.
        val liveInv = if (skyblock)
            (player?.let { p -> (0 until 36).map { p.inventory.getItem(it) } }.orEmpty()).filter { !it.isEmpty }
        else emptyList<ItemStack>()

        // Some API gear as fallback (armor/inventory when off Skyblock; equipment always comes from the profile when live cant be read).
        val fallbackArmor = if (skyblock) emptyList<DisplayItem>() else profile?.armor.orEmpty().filterNotNull()
        val fallbackInv = if (skyblock) emptyList<DisplayItem>() else profile?.inventory.orEmpty().filterNotNull()
        val equipment = profile?.equipment.orEmpty().filterNotNull()

        // Pets are matched together so one pet does not fill two slots.
        val petScans = petSlots(slots.filter { it.pet != null }, profile)

        return slots.map { slot ->
            petScans[slot.key] ?: when (slot.group) {
                EQUIPMENT -> {
                    // Use live gear when possible. Else, use API profile. Else unknown (no API).
                    val worn = EquipmentReader.worn(slot.ids)
                    // A null worn means the menu gave no reading, so the profile's equipment is
                    // used instead.
                    if (worn != null) {
                        holding(slot, worn, profile) ?: match(slot, emptyList(), equipment, profile)
                    } else match(slot, emptyList(), equipment, profile)
                }
                ARMOR -> match(slot, live, fallbackArmor, profile)
                else -> match(slot, liveInv, fallbackInv, profile)
            }
        }
    }

    /**
     * Matches the non-pet slots against every item the player has, live or on the profile.
     */
    fun anywhere(slots: List<GuideSlot>, profile: PlayerItems?): List<ScannedSlot> {
        val live = if (onSkyblock()) liveItems() else emptyList()
        val stored = profile?.let { it.all() + it.stored() }.orEmpty()
        return slots.filter { it.pet == null }.map { s ->
            val scanned = match(s, live, stored, profile)
            when {
                // Without a profile a missing item may still be owned, so stay neutral.
                scanned.state == SlotState.MISSING && profile == null ->
                    ScannedSlot(s, SlotState.UNKNOWN, null, null)
                else -> scanned
            }
        }
    }

    /**
     * SkyBlock ids of the player's live and profile items.
     * Null off SkyBlock with no API profile.
     */
    fun ownedIds(profile: PlayerItems?): Set<String>? {
        val skyblock = onSkyblock()
        // Null means ownership cannot be known. An empty set means the player owns none of these
        // items.
        if (!skyblock && profile == null) return null
        val onPlayer = if (skyblock) liveItems().mapNotNull { ItemLookup(it).sbId } else emptyList<String>()
        val onProfile = (profile?.let { it.all() + it.stored() }.orEmpty()).mapNotNull { sbId(it) }
        return (onPlayer + onProfile).toSet()
    }

    // ---------- A specific armor or equipment slot

    private fun holding(slot: GuideSlot, worn: WornSlot, profile: PlayerItems?): ScannedSlot? {
        val piece = worn.piece
        // The menu shows the slot as empty, so it is missing even if the profile still lists the
        // item.
        if (piece == null) return ScannedSlot(slot, SlotState.MISSING, null, null)

        // Without a stack from the menu, use the profile's item with the same id.
        val stack = worn.stack ?: profile?.let { p ->
            (p.all() + p.stored()).firstOrNull { sbId(it) == piece.id }?.built?.stack()
        }

        return ScannedSlot(
            slot, SlotState.HAVE,
            stack,
            levels(slot, piece.lore, piece.enchants),
            magicFind = magicFind(slot, piece.lore),
            upgrades = ItemUpgrades(
                reforge = piece.reforge,
                recomb = piece.recomb,
                scroll = piece.scroll,
                name = piece.name,
            ),
        )
    }

    private fun match(slot: GuideSlot, liveStacks: List<ItemStack>, profileItems: List<DisplayItem>, profile: PlayerItems?): ScannedSlot {
        // The first live stack whose id is in slot.ids wins. Live stacks are always tried before
        // profile items.
        val liveStack = liveStacks.firstOrNull { slot.ids.contains(ItemLookup(it).sbId) }
        if (liveStack != null) {
            val lookup = ItemLookup(liveStack)
            val itemLoreLines = lookup.cleanLoreList
            return ScannedSlot(
                slot, SlotState.HAVE,
                liveStack,
                levels(slot, itemLoreLines, lookup.enchantments),
                magicFind = magicFind(slot, itemLoreLines),
                upgrades = upgrades(lookup),
            )
        }

        val profileItem = profileItems.firstOrNull { slot.ids.contains(sbId(it)) }
        if (profileItem != null) {
            val lore = profileItem.lore.map { TextUtil.removeFormatting(it) }
            return ScannedSlot(
                slot, SlotState.HAVE,
                profileItem.built?.stack(),
                levels(slot, lore, enchants(profileItem)),
                magicFind = magicFind(slot, lore),
                upgrades = upgrades(profileItem),
            )
        }

        // Without a profile, slots only the profile can show stay unknown.
        val neutral = profile == null && slot.group in PROFILE_GROUPS
        return ScannedSlot(slot, if (neutral) SlotState.UNKNOWN else SlotState.MISSING, null, null)
    }

    // ---------- Pets

    /**
     * The pets on the profile, and 0 when the profile has an active pet.
     */
    fun pets(profile: PlayerItems?): Pair<List<KnownPet>, Int?> {
        val knownPets = profile?.pets.orEmpty().mapNotNull { item ->
            val info = petInfo(item) ?: return@mapNotNull null
            KnownPet(
                type = text(info, "type") ?: return@mapNotNull null,
                tier = (text(info, "tier") ?: "COMMON"),
                heldItem = text(info, "heldItem"),
                skinned = text(info, "skin")?.isNotEmpty() == true,
            )
        }
        // 0 is a flag for an active pet, not the position of that pet in the list.
        val active = if (profile?.pet != null && knownPets.isNotEmpty()) 0 else null
        return knownPets to active
    }

    private fun petSlots(slots: List<GuideSlot>, profile: PlayerItems?): Map<String, ScannedSlot> {
        val guidePets = GuideApi.pets
        // No profile or guide data dont make a state known
        if (profile == null || guidePets == null) {
            // Without both sources no pet slot can be called owned or missing.
            return slots.associate { it.key to ScannedSlot(it, SlotState.UNKNOWN, null, null) }
        }

        val stored = profile.pets.mapNotNull { item -> petInfo(item)?.let { item to it } }
        // The pets matched come from GuideApi.pets. The profile's pets are only used to find
        // icons.
        val inventory = guidePets.map { OwnedPetItem(it) }
        val taken = HashMap<OwnedPetItem, GuideSlot>()
        val result = LinkedHashMap<String, ScannedSlot>()

        // First pass: exact matches on type, tier and held item, each pet used once.
        for (slot in slots) {
            val want = slot.pet ?: continue
            // OwnedPetItem has no equals, so taken is keyed by identity and two identical pets
            // still count as two. The held item only has to contain the wanted id, and a pet
            // holding nothing never matches.
            val pet = inventory.firstOrNull { it !in taken && it.type == want.type && it.tier == want.tier && it.held?.contains(want.heldItem) == true }
                ?: continue

            taken[pet] = slot
            val icon = petSlotsIcon(stored, pet.pet)
            result[slot.key] = ScannedSlot(slot, SlotState.HAVE, icon, null, heldItem = pet.held)
        }

        // Slots left over get the closest unused pet of the type, with a note on what differs.
        slots.filter { it.key !in result }.forEach { slot ->
            val want = slot.pet ?: return@forEach
            val type = title(want.type)

            // Closest unused pet: higher tier first, then holding the wanted item.
            val pet = inventory.filter { it !in taken && it.type == want.type }.maxByOrNull {
                // The tier counts double and the held item adds one, so any tier later in
                // PET_TIERS beats an earlier tier even when the earlier pet holds the wanted item.
                // With tier indexes 3 and 2, that is 3*2+0 = 6 against 2*2+1 = 5. An unknown tier
                // has index -1 and scores below every known one.
                PET_TIERS.indexOf(it.tier) * 2 + if (it.held?.contains(want.heldItem) == true) 1 else 0
            }
            if (pet == null) {
                // A same-type pet already in taken means the only copy went to another slot.
                val slotUsedBy = taken.entries.firstOrNull { it.key.type == want.type }?.value
                val missingMessage = if (slotUsedBy != null)
                    "You need a second $type for this. Your $type is used for ${slotUsedBy.name}."
                else
                    "You have no $type pet."
                result[slot.key] = ScannedSlot(slot, SlotState.MISSING, null, null, note = missingMessage)
                return@forEach
            }

            val worseTier = "it is ${title(pet.tier)} and the guide wants ${title(want.tier)}"
            val worseTierNote = if (pet.tier != want.tier) worseTier else null
            val worseItemNote = pet.held.let { held -> if (held == null) "it holds no item" else "it holds ${title(held)}" }
                .takeUnless { pet.held?.contains(want.heldItem) == true }
                ?.let { note -> "$note and the guide wants ${title(want.heldItem)}" }
            // This is never empty here. An untaken pet with the wanted tier and held item would
            // already have been matched in the first pass.
            val clarification = listOfNotNull(worseTierNote, worseItemNote)
            // Say whose pet it is, so a gap on the second one doesnt read
            // as a missing first one.
            val owner = if (taken.keys.any { it.type == want.type }) "Your second $type" else "Your $type"
            taken[pet] = slot

            result[slot.key] = ScannedSlot(
                slot, SlotState.MISSING,
                petSlotsIcon(stored, pet.pet),
                null,
                heldItem = pet.held,
                note = "$owner: ${clarification.joinToString(", ")}.",
            )
        }
        return result
    }

    /** "DIAMOND" to "Diamond", "HOT_POTATO_BOOK" to "Hot Potato Book". */
    private fun title(id: String) = id.lowercase().split('_').joinToString(" ") {
        it.replaceFirstChar { c -> c.uppercase() }
    }

    /** One known pet; compared by identity so each is used once. **/
    private class OwnedPetItem(val pet: KnownPet) {
        val type = pet.type
        val tier = pet.tier
        val held = pet.heldItem
    }

    // ---------- Upgrades on an item

    /** Levels of the slot's enchants, read from the lore with the given levels by id as fallback. */
    private fun levels(slot: GuideSlot, lore: List<String>, byId: Map<String, Int>): Map<String, Int> {
        val text = lore.joinToString("\n")
        return slot.enchants.mapNotNull { e ->
            // The name must start a line or follow ", ", so "Duplex"
            // is not found inside "Ultimate Duplex".
            //
            // Names are escaped since they may contain regex characters.
            val named = Regex("(?:^|, )${Regex.escape(e.name)} ([IVXL]+)(?=\\s*(?:,|\$))", RegexOption.MULTILINE)
                .find(text)?.groupValues?.get(1)?.fromRoman()
            (named ?: byId[e.id])?.let { e.id to it }
        }.toMap()
    }

    /**
     * The Magic Find number at the start of a lore line such as `+35 Magic Find`.
     */
    private fun magicFind(slot: GuideSlot, lore: List<String>): String? {
        if (!slot.loreMagicFind) return null
        // The line is trimmed so the ^ anchor matches indented lines. The first matching line
        // wins, and the number is kept as text.
        return lore.firstNotNullOfOrNull { LORE_MAGIC_FIND.find(it.trim())?.groupValues?.get(1) }
    }

    private fun String.fromRoman(): Int? {
        val value = mapOf('I' to 1, 'V' to 5, 'X' to 10, 'L' to 50)
        var total = 0
        for (i in indices) {
            val v = value[get(i)] ?: return null
            val next = getOrNull(i + 1)?.let { value[it] } ?: 0
            // A value smaller than the one after it is subtracted. "IV" is -1+5 = 4 and "XL" is
            // -10+50 = 40.
            total += if (v < next) -v else v
        }
        // An empty string gives 0, and so null, as does any character other than I, V, X or L.
        return total.takeIf { it > 0 }
    }

    /** The Hypixel mod API's location when on Hypixel, else World's check. */
    fun onSkyblock(): Boolean =
        if (HypixelModApi.isOnHypixel()) HypixelModApi.isOnSkyblock()
        else World.isInSkyblock()

    /** Non-empty armor and inventory stacks of the player. */
    private fun liveItems(): List<ItemStack> {
        val player = SBOKotlin.mc.player ?: return emptyList()
        val armor = ARMOR_SLOTS.map { player.getItemBySlot(it) }
        val inv = (0 until 36).map { player.inventory.getItem(it) }
        return (armor + inv).filter { !it.isEmpty }
    }

    fun upgrades(lookup: ItemLookup) = ItemUpgrades(
        reforge = lookup.modifier.ifEmpty { null }?.lowercase(),
        recomb = lookup.recombobulated,
        scroll = lookup.powerScroll.ifEmpty { null },
        name = TextUtil.removeFormatting(lookup.displayName).trim(),
    )

    private fun upgrades(item: DisplayItem) = ItemUpgrades(
        reforge = text(item.extraAttributes, "modifier")?.lowercase(),
        recomb = (text(item.extraAttributes, "rarity_upgrades")?.toIntOrNull() ?: 0) > 0,
        scroll = text(item.extraAttributes, "power_ability_scroll"),
        name = TextUtil.removeFormatting(item.name).trim(),
    )

    // ---------- DisplayItem reading

    /** SkyBlock id of the item, used for matching. */
    private fun sbId(item: DisplayItem): String? =
        (item.extraAttributes["id"] as? JsonPrimitive)?.content

    /** Enchantment levels by id from the item's enchantments tag. */
    private fun enchants(item: DisplayItem): Map<String, Int> {
        val obj = item.extraAttributes["enchantments"] as? JsonObject ?: return emptyMap()
        return obj.mapNotNull { (id, el) ->
            (el as? JsonPrimitive)?.intOrNull?.let { id to it }
        }.toMap()
    }

    /**
     * The pet's info, stored as a JSON string in the item's attributes.
     * Null when it is absent or not a JSON object.
     */
    private fun petInfo(item: DisplayItem): kotlinx.serialization.json.JsonObject? {
        val raw = (item.extraAttributes["petInfo"] as? JsonPrimitive)?.content ?: return null
        // Malformed JSON or a non-object value gives null, and callers then skip the pet.
        return runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
    }

    private fun text(obj: JsonObject, key: String): String? = obj[key]?.jsonPrimitive?.content

    // ---------- Pet icons

    /** Icon for a pet: PetReader's stack, else the matching profile item. **/
    private fun petSlotsIcon(stored: List<Pair<DisplayItem, JsonObject>>, pet: KnownPet): ItemStack? =
        PetReader.stack(pet) ?: stored.firstOrNull { (_, info) ->
            text(info, "type") == pet.type && text(info, "tier") == pet.tier
        }?.first?.built?.stack()
}
