/*
 * Converts any Number to Int with toInt, cutting off fractions, e.g. 2.9 becomes 2.
 */
package net.selvotec.mod.config

internal object EntriesBuilderIntClosure2 : (Number) -> Int {
    override fun invoke(number: Number): Int = number.toInt()
}
