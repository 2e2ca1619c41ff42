package net.selvotec.mod.partyfinder

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import net.selvotec.mod.partyfinder.api.PfError
import net.selvotec.mod.partyfinder.api.Problem

/** The texts of the party finder for ids, requirements, unmet requirements and errors. */
object ProblemText {
    /** "hot" gives "Hot", "combat_level" gives "Combat Level". */
    fun title(s: String): String =
        s.split('_', ' ').filter { it.isNotEmpty() }.joinToString(" ") { it.replaceFirstChar(Char::uppercaseChar) }

    fun statLabel(stat: String): String = PartyCategories.stat(stat)?.label ?: title(stat)

    /** One line for a requirement: "Combat Level: 20+", an item choice by its label, or a yes-stat by its name. */
    fun requirement(stat: String, need: JsonElement, target: PartyTarget?): String {
        val label = statLabel(stat)
        val value = need as? JsonPrimitive ?: return "$label: $need"
        return when {
            value.booleanOrNull != null -> if (value.booleanOrNull == true) label else "No $label"
            value.isString -> "$label: ${PartyCategories.choice(stat, value.content)?.label ?: value.content}"
            else -> "$label: ${value.content}+"
        }
    }

    /** "Steve: Combat Level: 20+ (has 12)". */
    fun problem(p: Problem, target: PartyTarget? = null): String =
        "${p.name}: ${requirement(p.stat, p.need, target)} (" + (p.have?.let { "has ${(it as? JsonPrimitive)?.content ?: it}" } ?: "unknown") + ")"

    fun error(e: PfError): String = when (e.code) {
        "NO_PROFILE" -> "No SkyBlock stats were found for you yet."
        "INVALID_REQUEST" -> "The request was not valid" + (e.message.takeIf { it.isNotEmpty() }?.let { ": $it" } ?: ".")
        "MOD_OUTDATED" -> "This SBO version is outdated, please update SBO."
        "NETWORK" -> "The SBO server could not be reached."
        else -> e.message.ifEmpty { e.code }
    }
}
