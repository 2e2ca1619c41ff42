package net.selvotec.mod.utils

import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.utils.math.SboVec

/** The signed-in account and the player in the world. */
object Player {
    private var last = SboVec(0.0, 0.0, 0.0)

    /** The signed-in account's uuid: 32 hex digits, lower case, no dashes. */
    fun accountUuid(): String = mc.user.profileId.toString().replace("-", "").lowercase()

    fun accountName(): String = mc.user.name

    /** The player's name in the world, or null outside one. */
    @get:JvmName("name")
    val name: String? get() = mc.player?.name?.string

    fun getName(): String? = name

    /** The player's uuid with dashes, or "" outside a world. */
    @get:JvmName("uuidString")
    val UUIDString: String get() = mc.player?.uuid?.toString() ?: ""

    fun getUUIDString(): String = UUIDString

    /** Where the player is, or was when last seen in a world. */
    @get:JvmName("lastPositionNow")
    val lastPosition: SboVec get() = mc.player?.let { SboVec(it.x, it.y, it.z).also { pos -> last = pos } } ?: last

    fun getLastPosition(): SboVec = lastPosition
}
