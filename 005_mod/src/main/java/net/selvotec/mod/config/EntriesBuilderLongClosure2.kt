/*
 * Converts any Number to Long with toLong, cutting off fractions, e.g. -3.7 becomes -3.
 */
package net.selvotec.mod.config

internal object EntriesBuilderLongClosure2 : (Number) -> Long {
    override fun invoke(number: Number): Long = number.toLong()
}
