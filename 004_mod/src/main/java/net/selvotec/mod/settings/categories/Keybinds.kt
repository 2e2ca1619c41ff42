/*
 * Declares the settings category for the mod's key bindings, each as a delegated property whose
 * builder block sets its label, description and flags. Two init blocks add subheadings that split
 * the Diana keys from the loadout keys. Every loadout entry depends on the loadoutKeybinds toggle
 * and is marked menuOnly, with defaults on the arrow keys and the keyboard number row. loadoutKeys
 * collects the twelve slot keys into one list, in slot order.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.config.Category
import net.selvotec.mod.config.EntriesBuilder

object Keybinds : Category("Keybinds") {

    override val description: String = "Every SBO key. Click a key and press the new one (or a mouse button), Escape unbinds it. They used to be in Minecraft's Controls, your keys from there were taken over."

    /**
     * Kotlin runs init blocks and property delegate initializers in source order, so this heading
     * is created before the Diana keybinds declared after it.
     */
    init { sub { title = "Diana" } }

    /**
     * The Diana keys call keybind with no argument. The loadout keys below pass a key name as
     * their default.
     */
    var guessWarpKey by keybind {
        name = EntriesBuilder.literal("Guess Warp")
        description = EntriesBuilder.literal("Warps to the closest warp to your guess or burrow, see the Warps category for which warps.")
    }

    var rareMobWarpKey by keybind {
        name = EntriesBuilder.literal("Rare Mob Warp")
        description = EntriesBuilder.literal("Warps to the closest warp to the last shared rare mob.")
    }

    var generalWarpKey by keybind {
        name = EntriesBuilder.literal("General Warp")
        description = EntriesBuilder.literal("Warps to the rare mob if there is one, otherwise to the guess.")
    }

    var sendCoordsKey by keybind {
        name = EntriesBuilder.literal("Send Coordinates")
        description = EntriesBuilder.literal("Sends your coordinates in the current chat.")
    }

    var sphinxSolverKey by keybind {
        name = EntriesBuilder.literal("Sphinx Answer ⚠")
        description = EntriesBuilder.literal("Clicks the correct sphinx answer. §c⚠ USE AT YOUR OWN RISK ⚠")
        // This is the only entry in the category that sets warning. It holds a caution text
        // separate from the description.
        warning = "The key clicks the sphinx answer for you. Hypixel could see that as a macro."
    }

    var clearRareMobWorldWaypointsKey by keybind {
        name = EntriesBuilder.literal("Clear Rare Mob and World Waypoints")
        description = EntriesBuilder.literal("Removes every rare mob and world waypoint.")
    }

    var dianaGuideKey by keybind {
        name = EntriesBuilder.literal("Diana Guide")
        since = "0.8.1-beta.1"
        description = EntriesBuilder.literal("Opens the Diana guide (/sboguide) with your gear next to the guide, pet rules and tips.")
    }

    /**
     * By the same ordering rule, this heading lands between the Diana guide key and the loadout
     * toggle.
     */
    init { sub { title = "Loadouts" } }

    /**
     * This is the master switch for the fourteen entries below that call depends on it: the two
     * page keys and the twelve slot keys. It defaults to on.
     */
    var loadoutKeybinds by boolean(true) {
        name = EntriesBuilder.literal("Loadout Keybinds")
        since = "0.8.0"
        description = EntriesBuilder.literal("In the /loadouts menu, the keys below equip the loadouts on the current page and change the page. Locked and not yet customized loadouts are skipped. Only work in that menu, so they can share keys with the hotbar.")
    }

    /**
     * Defaults are key name strings. The stored values are strings as well, as the List<String>
     * type of loadoutKeys shows.
     */
    var loadoutNextPageKey by keybind("key.keyboard.right") {
        name = EntriesBuilder.literal("Next Page")
        depends(Keybinds::loadoutKeybinds)
        // menuOnly limits the key to the loadouts menu. This lets the number-row defaults overlap
        // the hotbar keys without clashing.
        menuOnly = true
    }

    var loadoutPreviousPageKey by keybind("key.keyboard.left") {
        name = EntriesBuilder.literal("Previous Page")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout1 by keybind("key.keyboard.1") {
        name = EntriesBuilder.literal("Loadout 1")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout2 by keybind("key.keyboard.2") {
        name = EntriesBuilder.literal("Loadout 2")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout3 by keybind("key.keyboard.3") {
        name = EntriesBuilder.literal("Loadout 3")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout4 by keybind("key.keyboard.4") {
        name = EntriesBuilder.literal("Loadout 4")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout5 by keybind("key.keyboard.5") {
        name = EntriesBuilder.literal("Loadout 5")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout6 by keybind("key.keyboard.6") {
        name = EntriesBuilder.literal("Loadout 6")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout7 by keybind("key.keyboard.7") {
        name = EntriesBuilder.literal("Loadout 7")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout8 by keybind("key.keyboard.8") {
        name = EntriesBuilder.literal("Loadout 8")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout9 by keybind("key.keyboard.9") {
        name = EntriesBuilder.literal("Loadout 9")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    /**
     * Slot 10 takes key 0, which continues the number row left to right. The minus and equal keys
     * then give slots 11 and 12.
     */
    var loadout10 by keybind("key.keyboard.0") {
        name = EntriesBuilder.literal("Loadout 10")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout11 by keybind("key.keyboard.minus") {
        name = EntriesBuilder.literal("Loadout 11")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    var loadout12 by keybind("key.keyboard.equal") {
        name = EntriesBuilder.literal("Loadout 12")
        depends(Keybinds::loadoutKeybinds)
        menuOnly = true
    }

    /**
     * The list is rebuilt from the current property values on every read, so a rebinding shows up
     * on the next call. Index i holds the key for slot i+1: index 0 is loadout1 (default
     * key.keyboard.1) and index 9 is loadout10 (default key.keyboard.0).
     */
    val loadoutKeys: List<String>
        get() = listOf(
            loadout1, loadout2, loadout3, loadout4, loadout5, loadout6,
            loadout7, loadout8, loadout9, loadout10, loadout11, loadout12,
        )
}
