package net.selvotec.mod.utils.game

import net.minecraft.world.entity.Entity
import net.selvotec.mod.SBOKotlin.mc

/** Where the player is, as Hypixel tells it in the sidebar title and the tab list's area line. */
object World {
    private val AREA = Regex("^(?:Area|Dungeon): (.+)$")

    /** The SkyBlock area from the tab list ("Hub", "Dwarven Mines", ...), null when none is listed. */
    @get:JvmName("area")
    val world: String?
        get() = TabList.getLines().firstNotNullOfOrNull { AREA.find(it)?.groupValues?.get(1)?.trim() }

    /** The area, "None" when none is listed. */
    fun getWorld(): String = world ?: "None"

    fun isInSkyblock(): Boolean = ScoreBoard.getTitle().contains("SKYBLOCK")

    fun isInHub(): Boolean = isInSkyblock() && world == "Hub"

    /** The entity is in the player's current level, and the player is in the hub unless anyWorld. */
    fun isValidEntityInHub(entity: Entity, anyWorld: Boolean): Boolean =
        entity.level() === mc.level && (anyWorld || isInHub())
}
