/*
 * Keeps a per-profile list of the player's pets and which one is active, built from an open pets
 * menu and from chat messages. onTick watches for a container titled Pets and tracks page changes;
 * every tenth tick, read() turns the menu's non-player slots into KnownPet entries and slots them
 * into the stored list, first by exact identity and then by type and tier. Chat handlers for
 * summons, autopet, newly added pets, despawns and held-item changes edit the same state. Every
 * edit goes through change(), which starts from the newer of the profile data and the saved state,
 * then stamps the time and bumps version.
 */
package net.selvotec.mod.diana.guide.menus

import java.util.regex.Pattern

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.GuideApi
import net.selvotec.mod.diana.guide.ProfileSaved
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.toFormattedString
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.game.ItemLookup
import net.selvotec.mod.utils.time.TimeUtil

object PetReader {
    private const val READ_EVERY_TICKS = 10
    /**
     * Accepts an optional "(n/m) " page counter before the title, so each page of a multi-page
     * menu still counts as the pets menu.
     */
    private val TITLE = Regex("""^(?:\(\d+/\d+\) )?Pets$""")
    /**
     * The lazy group stops before any trailing color codes, so the captured name keeps its leading
     * rarity color for petFromName.
     */
    private val SUMMONED = Regex("""^(?:§.)*You summoned your (.+?)(?:§.)*!$""")
    private val AUTOPET =
        Pattern.compile("""^§cAutopet §eequipped your (.*?) §a§lVIEW RULE$""")
    private val ADDED = Regex("""^(?:§.)*Successfully added (.+?)(?:§.)* to your pet menu!$""")
    private val DESPAWNED = Regex("""^You despawned your .+!$""")
    private val HOLDING = Regex("""^Your pet is now holding (.+)\.$""")
    /**
     * Captures the single character after each section sign; petFromName treats the first one
     * listed in RARITY_COLORS as the rarity.
     */
    private val RARITY_CODE = Regex("§([0-9a-fk-or])")
    /**
     * In itemId, each run of characters other than uppercase letters and digits becomes one
     * underscore.
     */
    private val NON_ID_CHARS = Regex("[^A-Z0-9]+")

    // A `[Lvl N]` badge in an item name marks it as a pet.
    private val LEVEL = Regex("""\[Lvl \d+]\s*""")

    /**
     * Color codes missing from this map, such as grey or bold, are passed over when petFromName
     * looks for the rarity.
     */
    private val RARITY_COLORS = mapOf(
        'f' to "COMMON",
        'a' to "UNCOMMON",
        '9' to "RARE",
        '5' to "EPIC",
        '6' to "LEGENDARY",
        'd' to "MYTHIC",
    )

    private val saved = ProfileSaved<PetState>("pets.json", PetState.serializer(), "the pets")

    /** Last-seen items by UUID, or by type and tier when there is none. */
    private val stacks = HashMap<String, ItemStack>()

    /**
     * Reset to 0 whenever the menu is not open, so the first tick on a pets menu reads at once
     * because 0 % 10 is 0.
     */
    private var ticks = 0
    /**
     * The pets parsed by the last read of the current page; an identical read skips change() and
     * does not bump version.
     */
    private var lastRead: List<KnownPet>? = null
    /**
     * Stored-list indices claimed by earlier pages in this menu session, which later pages may not
     * overwrite.
     */
    private val otherPages = HashSet<Int>()
    /**
     * Title of the page being read; a different title means the player turned the page.
     */
    private var page: String? = null

    /** Bumped on every change. */
    @Volatile
    var version = 0
        private set

    /**
     * Indices claimed by the current page, moved into otherPages once the title changes.
     */
    private var pageClaimed: Set<Int> = emptySet()

    /** The newer of the profile pets and the menu-read store. */
    fun merged(
        profile: List<KnownPet>,
        profileActive: Int?,
        profileAt: Long?,
    ): PetState {
        val menu = saved.get()
        // A null profileAt counts as 0, so any saved state with a later timestamp wins; on a tie
        // the profile data is used.
        return if (menu != null && (profileAt ?: 0) < menu.at) {
            menu
        } else {
            PetState(profile, profileActive, profileAt ?: 0)
        }
    }

    fun stack(pet: KnownPet): ItemStack? {
        // Looks up the UUID key first, then the "type;tier" key, which is the same key read()
        // writes for pets without a UUID.
        pet.uuid?.let { stacks[it]?.let { s -> return s } }
        return stacks["${pet.type};${pet.tier}"]
    }

    fun register() {
        Register.onChatMessage(SUMMONED) { _, matcher -> summoned(matcher.groupValues[1]) }
        Register.onChatMessageCancelable(AUTOPET) { _, matcher ->
            summoned(matcher.group(1))
            true
        }
        Register.onChatMessage(ADDED) { _, matcher ->
            val pet = petFromName(matcher.groupValues[1]) ?: return@onChatMessage
            // Appends the pet to the end of the list without looking for an existing entry and
            // leaves the active index alone.
            change { it.copy(pets = it.pets + pet) }
        }
        Register.onChatMessage(DESPAWNED, true) { _, _ ->
            change { it.copy(active = null) }
        }
        Register.onChatMessage(HOLDING, true) { _, matcher ->
            val held = itemId(matcher.groupValues[1])
            change { cur ->
                val idx = cur.active ?: return@change null
                cur.copy(
                    pets = cur.pets.mapIndexed { i, p ->
                        if (i == idx) p.copy(heldItem = held) else p
                    },
                )
            }
        }
    }

    fun onTick(event: TickEvent) {
        val screen = SBOKotlin.mc.screen as? AbstractContainerScreen<*>
        val title = screen?.title?.string?.let(TextUtil::removeFormatting)?.trim()
        // Leaving the menu clears all page tracking, so the next opening starts with no slots
        // claimed.
        if (screen == null || title == null || !TITLE.matches(title)) {
            ticks = 0
            lastRead = null
            page = null
            otherPages.clear()
            pageClaimed = emptySet()
            return
        }
        if (title != page) {
            page = title
            lastRead = null
            // The slots the previous page claimed now belong to another page and are off-limits
            // for this one.
            otherPages.addAll(pageClaimed)
            pageClaimed = emptySet()
        }
        if (ticks++ % READ_EVERY_TICKS != 0) return

        read(screen)
    }

    private fun read(screen: AbstractContainerScreen<*>) {
        val own = SBOKotlin.mc.player?.inventory
        val found = screen.menu.slots
            .filter { it.container !== own && !it.item.isEmpty }
            .mapNotNull { slot ->
                val pet = petFromItem(slot.item) ?: return@mapNotNull null
                stacks[pet.uuid ?: "${pet.type};${pet.tier}"] = slot.item.copy()
                // A "Click to despawn" lore line marks the pet that is currently summoned.
                pet to ItemLookup(slot.item).cleanLoreList.any { "Click to despawn" in it }
            }
        if (found.isEmpty()) {
            // An empty read keeps the stored pets and activity.
            return
        }
        val pets = found.map { it.first }
        if (pets == lastRead) return
        lastRead = pets
        change { cur ->
            val items = cur.pets.toMutableList()
            // Starts with the other pages' indices, so pets on this page can only match or replace
            // entries that no other page owns.
            val pageSlots = HashSet(otherPages)
            // slotFor[r] holds the stored-list index assigned to the r-th pet found on this page.
            val slotFor = arrayOfNulls<Int>(found.size)

            // Exact identity first (UUIDs / held items / skins)…
            for ((r, pair) in found.withIndex()) {
                val pet = pair.first
                val slot = items.indices.firstOrNull { i ->
                    i !in pageSlots && same(items[i], pet)
                } ?: continue
                pageSlots.add(slot)
                slotFor[r] = slot
            }

            for ((r, pair) in found.withIndex()) {
                val pet = pair.first
                if (slotFor[r] != null) continue
                // …then replace a same-kind slot in place, or append.
                val slot = items.indices.firstOrNull { i ->
                    i !in pageSlots && kind(items[i], pet) && items[i].skinned == pet.skinned
                } ?: items.indices.firstOrNull { i ->
                    i !in pageSlots && kind(items[i], pet)
                }
                if (slot != null) {
                    items[slot] = pet
                } else {
                    items.add(pet)
                }
                // When nothing matched, the pet was appended, so its index is the last one.
                val appliedTo = slot ?: (items.size - 1)
                pageSlots.add(appliedTo)
                slotFor[r] = appliedTo
            }
            val allPageSlots = slotFor.filterNotNull().toSet()
            pageClaimed = allPageSlots
            // If this page shows a summoned pet, that pet's stored index becomes active. Otherwise
            // the old active index is kept unless this page just claimed it, because that pet is
            // shown here without the despawn line. For example, active 3 is cleared when this page
            // claimed {2, 3}.
            val activeIdx = found.indexOfFirst { it.second }
                .takeIf { it >= 0 }
                ?.let(slotFor::get)
            val curActive = cur.active
            cur.copy(
                pets = items,
                active = activeIdx ?: curActive?.takeIf { it !in allPageSlots },
            )
        }
    }

    private fun summoned(formatted: String) {
        val pet = petFromName(formatted) ?: return
        change { cur ->
            val active = cur.active?.let(cur.pets::getOrNull)
            // The pet that is already active, with the same skin state, means there is nothing to
            // change.
            if (active != null && kind(active, pet) && active.skinned == pet.skinned) {
                return@change null
            }
            // Re-summoning a known pet selects it instead of adding a duplicate.
            var idx = cur.pets.indexOfFirst { kind(it, pet) && it.skinned == pet.skinned }
            if (idx < 0) idx = cur.pets.indexOfFirst { kind(it, pet) }
            if (idx >= 0) {
                cur.copy(active = idx)
            } else {
                // The new pet goes at index cur.pets.size, which is exactly where it lands after
                // the append.
                cur.copy(pets = cur.pets + pet, active = cur.pets.size)
            }
        }
    }

    private fun change(edit: (PetState) -> PetState?) {
        // Before guide data is loaded and with nothing saved, edits are dropped rather than built
        // on an empty list.
        if (!GuideApi.loaded && saved.get() == null) return
        val next = edit(
            merged(GuideApi.profilePets, GuideApi.profileActivePet, GuideApi.dataAt),
        ) ?: return
        // Stamping the current time makes merged() prefer this state over profile data that is
        // older.
        saved.set(next.copy(at = TimeUtil.currentTimeMillis()))
        version++
    }

    private fun same(a: KnownPet, b: KnownPet) =
        if (a.uuid != null && b.uuid != null) {
            a.uuid == b.uuid
        } else {
            kind(a, b) && a.skinned == b.skinned && a.heldItem == b.heldItem
        }

    private fun kind(a: KnownPet, b: KnownPet) = a.type == b.type && a.tier == b.tier

    // The item's pet info data, else its name and the "Held Item:" lore line.
    private fun petFromItem(item: ItemStack): KnownPet? {
        val info = readPetInfo(item)
        if (info != null) return info

        // Without a "[Lvl N]" badge in the name, the item is not treated as a pet.
        if (!LEVEL.containsMatchIn(item.hoverName.string)) return null

        val pet = petFromName(item.hoverName.toFormattedString()) ?: return null
        val held = ItemLookup(item).cleanLoreList
            .map { it.trim() }
            .firstOrNull { it.startsWith("Held Item:") }
            ?.substringAfter("Held Item:")
            ?.trim()
        return pet.copy(heldItem = held?.let(::itemId))
    }

    @Suppress("TooGenericExceptionCaught")
    private fun readPetInfo(item: ItemStack): KnownPet? {
        val raw = ItemLookup(item).petInfo
        // An empty pet-info string means the item carries no such data, so the caller falls back
        // to the name.
        if (raw.isEmpty()) return null
        return runCatching {
            val obj = Json.parseToJsonElement(raw).jsonObject
            // This return leaves readPetInfo directly, and any parse error inside runCatching also
            // ends up as null.
            val type = obj["type"]?.jsonPrimitive?.content ?: return null
            KnownPet(
                type = type,
                tier = obj["tier"]?.jsonPrimitive?.content ?: "COMMON",
                heldItem = obj["heldItem"]?.jsonPrimitive?.content,
                uuid = obj["uuid"]?.jsonPrimitive?.content,
                skinned = obj["skin"]?.jsonPrimitive?.content?.isNotEmpty() == true,
            )
        }.getOrNull()
    }

    private fun petFromName(formatted: String): KnownPet? {
        // Skip past the level badge (any colors) to the name.
        val start = if ("]" in formatted) formatted.substringAfter("]") else formatted
        if (start.isEmpty()) return null
        // The rarity is the first color code among the rarity colors; a
        // "✦" anywhere in the name means skinned.
        val rarity = RARITY_CODE.findAll(start)
            .map { it.groupValues[1][0] }
            .firstOrNull { it in RARITY_COLORS } ?: return null
        val name = TextUtil.removeFormatting(start).replace("✦", "").trim()
        if (name.isEmpty()) return null
        return KnownPet(itemId(name), RARITY_COLORS.getValue(rarity), skinned = "✦" in start)
    }

    private fun itemId(name: String) =
        TextUtil.removeFormatting(name).trim().uppercase()
            .replace(NON_ID_CHARS, "_").trim('_')
}
