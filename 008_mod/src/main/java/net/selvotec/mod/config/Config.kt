/*
 * Converts between JSON and config entries: load parses an element into an entry, and the other
 * functions write JSON text with arrays one item per line and object members under their comments.
 */
package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement

/**
 * Returns false and leaves the entry unchanged when parse yields null.
 */
fun ConfigEntry<*>.load(json: JsonElement): Boolean =
    parse(json)?.also { @Suppress("UNCHECKED_CAST") (this as ConfigEntry<Any>).set(it) } != null

private const val INDENT = "    "

/**
 * Only arrays are spread out, e.g. [1,2] at indentation 0 gives "[", "    1,", "    2", "]" on
 * four lines.
 */
internal fun JsonElement.toString(indentation: Int): String =
    if (!isJsonArray) toString() else asJsonArray.let { array ->
        if (array.isEmpty) "[]"
        else array.joinToString(
            separator = ",\n",
            prefix = "[\n",
            postfix = "\n" + INDENT.repeat(indentation) + "]",
        ) { INDENT.repeat(indentation + 1) + it.toString(indentation + 1) }
    }

internal fun writeObject(out: StringBuilder, indentation: Int, members: List<Triple<String, List<String>, String>>) {
    if (members.isEmpty()) {
        out.append("{}")
        return
    }
    val pad = INDENT.repeat(indentation + 1)
    out.append("{\n")
    members.forEachIndexed { i, (key, comments, value) ->
        val lines = comments.flatMap { it.lines() }
        when {
            // One comment line becomes a // line, several become a block comment, and none writes
            // nothing.
            lines.size == 1 -> out.append(pad).append("// ").append(lines[0]).append('\n')
            lines.size > 1 -> {
                out.append(pad).append("/*\n")
                for (line in lines) out.append(pad).append(" * ").append(line).append('\n')
                out.append(pad).append(" */\n")
            }
        }
        out.append(pad).append('"').append(key).append("\": ").append(value)
        out.append(if (i < members.lastIndex) ",\n" else "\n")
    }
    out.append(INDENT.repeat(indentation)).append('}')
}
