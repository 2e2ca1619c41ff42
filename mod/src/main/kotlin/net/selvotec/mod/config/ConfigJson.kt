package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * Parse [json] into this entry; false if it doesn't parse.
 */
fun ConfigEntry<*>.load(json: JsonElement): Boolean {
    @Suppress("UNCHECKED_CAST")
    val e = this as ConfigEntry<Any?>
    // A null parse result means failure, so the entry keeps its current value and cannot be loaded
    // as null.
    val value = e.parse(json) ?: return false
    e.set(value)
    return true
}

// Indentation unit of the hand-written JSON output.
private const val INDENT = "    "

internal fun JsonElement.toString(indentation: Int): String {
    // Only arrays are split across lines; objects and primitives use Gson's compact form. [1,2] at
    // indentation 0 gives "[\n    1,\n    2\n]".
    if (!isJsonArray) return toString()
    val array = asJsonArray
    // An empty array stays on one line.
    if (array.isEmpty) return "[]"
    return array.joinToString(",\n", "[\n", "\n${INDENT.repeat(indentation)}]") {
        "${INDENT.repeat(indentation + 1)}${it.toString(indentation + 1)}"
    }
}

/**
 * `{"key": value, ...}`, one member per line, with each member's comments written above it
 * as a `//` line or a `/* */` block.
 */
internal fun writeObject(
    out: StringBuilder,
    indentation: Int,
    members: List<Triple<String, List<String>, String>>,
) {
    if (members.isEmpty()) {
        out.append("{}")
        return
    }
    val pad = INDENT.repeat(indentation + 1)
    out.append("{\n")
    members.forEachIndexed { i, (key, comments, value) ->
        // A single comment may span several lines.
        val lines = comments.flatMap { it.lines() }
        when {
            // No comments write nothing; one line uses //, more use a block.
            lines.size == 1 -> out.append(pad).append("// ").append(lines[0]).append('\n')
            lines.size > 1 -> out.append(pad).append("/*\n")
                .apply { lines.forEach { out.append(pad).append(" * ").append(it).append('\n') } }
                .append(pad).append(" */\n")
        }
        out.append(pad).append('"').append(key).append("\": ").append(value)
        // No comma after the last member.
        out.append(if (i < members.lastIndex) ",\n" else "\n")
    }
    out.append(INDENT.repeat(indentation)).append('}')
}
