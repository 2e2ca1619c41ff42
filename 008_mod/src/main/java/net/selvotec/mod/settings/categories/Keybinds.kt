/*
 * Holds the keybind settings as a singleton category, with each property built by a keybind or
 * boolean delegate inside the Category base. Kotlin runs property initializers and init blocks in
 * the order they are declared, so the two init blocks that call sub take effect between the
 * delegate creations around them. This places the "Diana" title before the first six keys and the
 * "Loadouts" title before the loadout section. Every loadout key depends on the loadoutKeybinds
 * switch, and a getter gathers the twelve loadout keys into one ordered list.
 */
package net.selvotec.mod.settings.categories

import net.selvotec.mod.config.Category

object Keybinds : Category("Keybinds") {
    override val description = "Every SBO key. Click a key and press the new one (or a mouse button), Escape unbinds it. They used to be in Minecraft's Controls, your keys from there were taken over."

    /**
     * Keep this block above the Diana keys so its sub call runs before their delegates are
     * created.
     */
    init {
        sub { title = "Diana" }
    }

    /**
     * The six Diana keys pass no key name to keybind, unlike the loadout keys below, which each
     * pass one.
     */
    var guessWarpKey by keybind {
        name = literal("Guess Warp")
        description = literal("Warps to the closest warp to your guess or burrow, see the Warps category for which warps.")
    }
    var rareMobWarpKey by keybind {
        name = literal("Rare Mob Warp")
        description = literal("Warps to the closest warp to the last shared rare mob.")
    }
    var generalWarpKey by keybind {
        name = literal("General Warp")
        description = literal("Warps to the rare mob if there is one, otherwise to the guess.")
    }
    var sendCoordsKey by keybind {
        name = literal("Send Coordinates")
        description = literal("Sends your coordinates in the current chat.")
    }
    var sphinxSolverKey by keybind {
        name = literal("Sphinx Answer ⚠")
        description = literal("Clicks the correct sphinx answer. §c⚠ USE AT YOUR OWN RISK ⚠")
    }
    var clearRareMobWorldWaypointsKey by keybind {
        name = literal("Clear Rare Mob and World Waypoints")
        description = literal("Removes every rare mob and world waypoint.")
    }

    init {
        sub { title = "Loadouts" }
    }

    /**
     * Defaults to true. Each key below points to it through depends(::loadoutKeybinds), so this
     * must stay declared above them.
     */
    var loadoutKeybinds by boolean(true) {
        name = literal("Loadout Keybinds")
        since = "0.8.0"
        description = literal(
            "In the /loadouts menu, the keys below equip the loadouts on the " +
                "current page and change the page. Locked and not yet customized " +
                "loadouts are skipped. Only work in that menu, so they can share " +
                "keys with the hotbar."
        )
    }

    /**
     * Each loadout key is given a default key name string and has menuOnly set to true.
     */
    var loadoutNextPageKey by keybind("key.keyboard.right") {
        name = literal("Next Page")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadoutPreviousPageKey by keybind("key.keyboard.left") {
        name = literal("Previous Page")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout1 by keybind("key.keyboard.1") {
        name = literal("Loadout 1")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout2 by keybind("key.keyboard.2") {
        name = literal("Loadout 2")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout3 by keybind("key.keyboard.3") {
        name = literal("Loadout 3")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout4 by keybind("key.keyboard.4") {
        name = literal("Loadout 4")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout5 by keybind("key.keyboard.5") {
        name = literal("Loadout 5")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout6 by keybind("key.keyboard.6") {
        name = literal("Loadout 6")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout7 by keybind("key.keyboard.7") {
        name = literal("Loadout 7")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout8 by keybind("key.keyboard.8") {
        name = literal("Loadout 8")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout9 by keybind("key.keyboard.9") {
        name = literal("Loadout 9")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    /**
     * After 1 to 9, the next defaults follow the keyboard's top number row: 0 for loadout 10, then
     * minus and equal for 11 and 12.
     */
    var loadout10 by keybind("key.keyboard.0") {
        name = literal("Loadout 10")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout11 by keybind("key.keyboard.minus") {
        name = literal("Loadout 11")
        depends(::loadoutKeybinds)
        menuOnly = true
    }
    var loadout12 by keybind("key.keyboard.equal") {
        name = literal("Loadout 12")
        depends(::loadoutKeybinds)
        menuOnly = true
    }

    /**
     * Builds a new list on every read from the current values, in loadout order. Index 0 is
     * loadout1, and with the defaults, index 9 is loadout10, which holds "key.keyboard.0".
     */
    val loadoutKeys: List<String> get() =
        listOf(
            loadout1, loadout2, loadout3, loadout4,
            loadout5, loadout6, loadout7, loadout8,
            loadout9, loadout10, loadout11, loadout12,
        )
}
