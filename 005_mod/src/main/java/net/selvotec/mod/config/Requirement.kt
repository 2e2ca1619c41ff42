package net.selvotec.mod.config

class Requirement(
    val conditions: List<Condition>,
    val any: Boolean
) {
    val met: Boolean
        get() = if (any) conditions.any { it.met } else conditions.all { it.met }
}
