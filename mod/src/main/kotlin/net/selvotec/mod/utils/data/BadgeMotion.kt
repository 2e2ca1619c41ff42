/*
 * String keys for badge motion styles, with ALL listing all five in order.
 */
package net.selvotec.mod.utils.data

object BadgeMotion {
    const val NONE = "none"
    const val WAVY = "wavy"
    const val BOUNCE = "bounce"
    const val SHAKE = "shake"
    const val GLITCH = "glitch"
    val ALL = listOf(NONE, WAVY, BOUNCE, SHAKE, GLITCH)
}
