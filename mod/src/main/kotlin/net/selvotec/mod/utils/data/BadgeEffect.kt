/*
 * Defines badge effect names as string constants; ALL lists the seven in declaration order for
 * iteration or validation.
 */
package net.selvotec.mod.utils.data

object BadgeEffect {
    const val STATIC = "static"
    const val WAVE = "wave"
    const val PULSE = "pulse"
    const val CHROMA = "chroma"
    const val SHINE = "shine"
    const val FLASH = "flash"
    const val SPARKLE = "sparkle"

    val ALL = listOf(STATIC, WAVE, PULSE, CHROMA, SHINE, FLASH, SPARKLE)
}
