/*
 * Combines conditions with OR when any is true, else with AND. With no conditions, OR is unmet and
 * AND is met.
 */
package net.selvotec.mod.config

class Requirement(
    val conditions: List<Condition>,
    val any: Boolean
) {
    fun isMet(ignoreMasterToggle: Boolean): Boolean =
        if (any) conditions.any { it.isMet(ignoreMasterToggle) } else conditions.all { it.isMet(ignoreMasterToggle) }
}
