/*
 * Declares one config category whose settings are delegated properties, split into a Diana group
 * and a Loadouts group. Each keybind stores its key as a String, and the loadout defaults use the
 * key.keyboard.* form, such as "key.keyboard.right". Kotlin runs init blocks and property
 * initializers in declaration order, so each sub block is set up before the entries written
 * beneath it. The fourteen Loadouts keys all depend on the loadoutKeybinds toggle, and loadoutKeys
 * gathers the twelve slot keys into one ordered list for code that reads them together.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder

/**
 * As an object, the category and its delegated values exist once, and other code reads and writes
 * the keys through these properties.
 */
object Keybinds : Category("Keybinds") {

    /**
     * User-facing text built from four concatenated literals; each piece except the last ends in a
     * space, so keep those spaces when editing or the words run together.
     */
    override val description =
        "Every SBO key. Click a key and press the new one " +
        "(or a mouse button), Escape unbinds it. " +
        "They used to be in Minecraft's Controls, " +
        "your keys from there were taken over."

    /**
     * This runs before the delegates declared below it, which puts the Diana title ahead of the
     * Diana keys; moving this block changes where the title falls among the entries.
     */
    init {
        sub {
            title = "Diana"
        }
    }

    /**
     * The Diana keys pass no default string to keybind, unlike the loadout keys, so each starts
     * from whatever keybind uses when given none.
     */
    var guessWarpKey: String by keybind {
        name = EntriesBuilder.literal("Guess Warp")
        description = EntriesBuilder.literal("Warps to the closest warp to your guess or burrow, see the Warps category for which warps.")
    }

    var rareMobWarpKey: String by keybind {
        name = EntriesBuilder.literal("Rare Mob Warp")
        description = EntriesBuilder.literal("Warps to the closest warp to the last shared rare mob.")
    }

    var generalWarpKey: String by keybind {
        name = EntriesBuilder.literal("General Warp")
        description = EntriesBuilder.literal("Warps to the rare mob if there is one, otherwise to the guess.")
    }

    var sendCoordsKey: String by keybind {
        name = EntriesBuilder.literal("Send Coordinates")
        description = EntriesBuilder.literal("Sends your coordinates in the current chat.")
    }

    /**
     * Apart from its description, this entry also sets a warning string, and it is the only entry
     * in this category that does.
     */
    var sphinxSolverKey: String by keybind {
        name = EntriesBuilder.literal("Sphinx Answer ⚠")
        description = EntriesBuilder.literal("Clicks the correct sphinx answer. §c⚠ USE AT YOUR OWN RISK ⚠")
        warning = "The key clicks the sphinx answer for you. Hypixel could see that as a macro."
    }

    var clearRareMobWorldWaypointsKey: String by keybind {
        name = EntriesBuilder.literal("Clear Rare Mob and World Waypoints")
        description = EntriesBuilder.literal("Removes every rare mob and world waypoint.")
    }

    var dianaGuideKey: String by keybind {
        name = EntriesBuilder.literal("Diana Guide")
        since = "0.8.1-beta.1"
        description = EntriesBuilder.literal("Opens the Diana guide (/sboguide) with your gear next to the guide, pet rules and tips.")
    }

    /**
     * Same ordering rule as the first sub block: the Loadouts title is created after the Diana
     * keys and before the entries below it.
     */
    init {
        sub {
            title = "Loadouts"
        }
    }

    /**
     * Master toggle, true by default; each of the fourteen keys below passes this property to
     * depends, so they all hang on this one switch.
     */
    var loadoutKeybinds: Boolean by boolean(true) {
        name = EntriesBuilder.literal("Loadout Keybinds")
        since = "0.8.0"
        description = EntriesBuilder.literal("In the /loadouts menu, the keys below equip the loadouts on the current page " +
                "and change the page. Locked and not yet customized loadouts are skipped. " +
                "Only work in that menu, so they can share keys with the hotbar.")
    }

    /**
     * Next and previous default to the right and left arrow keys.
     */
    var loadoutNextPageKey: String by keybind("key.keyboard.right") {
        name = EntriesBuilder.literal("Next Page")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadoutPreviousPageKey: String by keybind("key.keyboard.left") {
        name = EntriesBuilder.literal("Previous Page")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout1: String by keybind("key.keyboard.1") {
        name = EntriesBuilder.literal("Loadout 1")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout2: String by keybind("key.keyboard.2") {
        name = EntriesBuilder.literal("Loadout 2")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout3: String by keybind("key.keyboard.3") {
        name = EntriesBuilder.literal("Loadout 3")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout4: String by keybind("key.keyboard.4") {
        name = EntriesBuilder.literal("Loadout 4")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout5: String by keybind("key.keyboard.5") {
        name = EntriesBuilder.literal("Loadout 5")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout6: String by keybind("key.keyboard.6") {
        name = EntriesBuilder.literal("Loadout 6")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout7: String by keybind("key.keyboard.7") {
        name = EntriesBuilder.literal("Loadout 7")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout8: String by keybind("key.keyboard.8") {
        name = EntriesBuilder.literal("Loadout 8")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout9: String by keybind("key.keyboard.9") {
        name = EntriesBuilder.literal("Loadout 9")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    /**
     * Slots 10 to 12 continue along the number row after 9, using 0, minus and equal, so the
     * default slot keys run left to right across that row.
     */
    var loadout10: String by keybind("key.keyboard.0") {
        name = EntriesBuilder.literal("Loadout 10")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout11: String by keybind("key.keyboard.minus") {
        name = EntriesBuilder.literal("Loadout 11")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    var loadout12: String by keybind("key.keyboard.equal") {
        name = EntriesBuilder.literal("Loadout 12")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    // The 12 slot keys in slot order.
    val loadoutKeys: List<String>
        get() = listOf(
            loadout1, loadout2, loadout3, loadout4,
            loadout5, loadout6, loadout7, loadout8,
            loadout9, loadout10, loadout11, loadout12
        )

}
