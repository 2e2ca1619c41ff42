/*
 * Converts any Number to Float with toFloat, so a Double input may lose precision.
 */
package net.selvotec.mod.config

internal object EntriesBuilderFloatClosure2 : (Number) -> Float {
    override fun invoke(number: Number): Float = number.toFloat()
}
