package net.selvotec.mod.general

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer

/**
 * Interim: the member of ModConflicts (006, built by the customizer issue) that the party finder's
 * BphGuard calls. When that issue builds 006 ModConflicts, this file goes.
 */
object ModConflicts {
    /** Mixin package to the mod whose fabric.mod.json names a mixin config of that package. */
    private val mixinOwners: Map<String, ModContainer> by lazy {
        buildMap {
            for (mod in FabricLoader.getInstance().allMods) {
                val meta = mod.findPath("fabric.mod.json").orElse(null)?.let(::readJson) ?: continue
                for (entry in meta.getAsJsonArray("mixins") ?: continue) {
                    val config = if (entry.isJsonPrimitive) entry.asString else entry.asJsonObject.get("config")?.asString ?: continue
                    mod.findPath(config).orElse(null)?.let(::readJson)?.get("package")?.asString?.let { put(it, mod) }
                }
            }
        }
    }

    /** The mod owning [mixinClass]: the one whose mixin package is the longest enclosing package. */
    internal fun mixinOwner(mixinClass: String): ModContainer? =
        generateSequence(mixinClass.substringBeforeLast('.', "")) { it.substringBeforeLast('.', "").ifEmpty { null } }
            .firstNotNullOfOrNull { mixinOwners[it] }

    private fun readJson(path: java.nio.file.Path): JsonObject? =
        runCatching { JsonParser.parseString(Files.readString(path)).asJsonObject }.getOrNull()
}
