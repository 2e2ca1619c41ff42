package net.selvotec.mod.config

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.nio.file.Files
import java.nio.file.Path

/**
 * The root of the settings: its [children] categories, kept in [fileName] as commented JSON with
 * one object a category. [migrate] brings an older file up to [version] before it is read.
 */
open class Config(
    name: String,
    private val fileName: String,
    private val version: Int,
    private val migrate: (JsonObject) -> Unit,
) : Category(name) {
    /** Whether the settings file was there before the last load. */
    var existed = false
        private set

    private var folder: Path? = null
    private val found = HashSet<ConfigEntry<*>>()

    /** Whether the last loaded file held a value for [entry]. */
    fun inFile(entry: ConfigEntry<*>) = entry in found
    private var linked = false

    private fun categories(): List<Category> {
        fun walk(category: Category): List<Category> = listOf(category) + category.children.flatMap(::walk)
        return children.flatMap(::walk)
    }

    /** Loads the settings file of [folder] (defaults where it has none) and saves it back. */
    fun loadFrom(folder: Path) {
        this.folder = folder
        val file = folder.resolve(fileName)
        existed = Files.exists(file)
        val read = if (existed) runCatching { JsonParser.parseString(Files.readString(file)) as? JsonObject } else null
        val json = read?.getOrNull() ?: JsonObject()
        migrate(json)
        val categories = categories()
        found.clear()
        if (!linked) {
            // Requirements point at entries of any category, so they link once all exist.
            categories.forEach { c -> c.entries.forEach { it.linkRequirements() } }
            linked = true
        }
        for (category in categories) {
            val values = json[category.id] as? JsonObject ?: JsonObject()
            val disabled = (values[DISABLED_SUBS] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.asString }.orEmpty()
            category.subs.forEach { it.enabled = it.title !in disabled }
            category.entries.forEach { entry -> values[entry.id]?.let { found += entry; entry.load(it) } ?: entry.reset() }
        }
        // A file that could not be read is kept as it is, not written over with the defaults.
        if (read?.isFailure != true) save()
    }

    fun save() {
        val folder = folder ?: return
        val members = mutableListOf(Triple(VERSION_KEY, emptyList<String>(), version.toString()))
        for (category in categories()) {
            val values = category.entries.map { Triple(it.id, it.comments(), it.toJson().toString(2)) }
            val disabled = category.subs.filter { !it.enabled }.map { it.title }
            val subs = if (disabled.isEmpty()) emptyList() else listOf(Triple(DISABLED_SUBS, emptyList<String>(), JsonArray().apply { disabled.forEach(::add) }.toString(2)))
            val out = StringBuilder()
            writeObject(out, 1, values + subs)
            members += Triple(category.id, listOfNotNull(category.description.takeIf { it.isNotEmpty() }), out.toString())
        }
        val out = StringBuilder()
        writeObject(out, 0, members)
        Files.createDirectories(folder)
        Files.writeString(folder.resolve(fileName), out.append('\n').toString())
    }

    /** Every setting's value, a JSON object a category. */
    fun values(): JsonElement = JsonObject().also { root ->
        for (category in categories()) root.add(category.id, JsonObject().also { o -> category.entries.forEach { o.add(it.id, it.toJson()) } })
    }

    private companion object {
        const val VERSION_KEY = "rconfig:version"
        const val DISABLED_SUBS = "sbo:disabledSubs"
    }
}
