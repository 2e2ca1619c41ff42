package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.selvotec.mod.utils.data.ProfileData

/** Splits `.profiles` trees into the entry of one profile and the others, and joins them back. */
object CloudProfiles {

    /**
     * Render [files] as the entry of profile [id] only.
     *
     * Non-profile files and files that don't parse stay as they are. When the
     * tree has no entry for [id] but [local] holds an empty one, that one is
     * shown. A file without a `.profiles` wrapper renders through [local]'s
     * copy when that copy is wrapped.
     */
    fun view(files: Map<String, String>, id: String, local: Map<String, String>? = null): Map<String, String> {
        return files.mapValues { (file, text) ->
            if (!ProfileData.isProfileFile(file)) return@mapValues text
            val tree = parse(text) ?: return@mapValues text
            val mine = local?.get(file)?.let(::parse)
                ?.takeIf(ProfileData::hasProfiles)
                ?.let { ProfileData.splitTree(it, id).first }
            when {
                // The tree lacks this profile; fall back to the empty local entry.
                ProfileData.hasProfiles(tree) && tree.getAsJsonObject("profiles").has(id).not()
                        && mine != null && ProfileData.isEmpty(file, mine) -> mine.toString()
                ProfileData.hasProfiles(tree) -> ProfileData.splitTree(tree, id).first.toString()
                local == null -> text
                // Not wrapped here, but the local copy is: render that one instead.
                local[file]?.let(::parse)?.let(ProfileData::hasProfiles) == true -> view(mapOf(file to local.getValue(file)), id).getValue(file)
                else -> text
            }
        }
    }

    /**
     * Put [merged]'s entry back inside the `.profiles` wrapper around
     * whatever other profiles [pc] and [cloud] each hold. [view]'s inverse.
     */
    fun rejoin(merged: Map<String, String>, pc: Map<String, String>, cloud: Map<String, String>, id: String): Map<String, String> {
        return merged.mapValues { (file, text) ->
            if (!ProfileData.isProfileFile(file)) return@mapValues text
            val mine = parse(text) ?: return@mapValues text
            // Other profiles come from both sides, so one that exists on only one side is still
            // written back.
            ProfileData.joinTree(id, mine, mergeOthers(file, othersOf(pc[file], id), othersOf(cloud[file], id))).toString()
        }
    }

    /** The other profiles inside a `.profiles` [text], or empty when it has none. */
    private fun othersOf(text: String?, id: String): Map<String, JsonObject> {
        val tree = text?.let(::parse) ?: return emptyMap()
        return if (ProfileData.hasProfiles(tree)) ProfileData.splitTree(tree, id).second else emptyMap()
    }

    /** Per profile, take whichever of the two sides carries the most. */
    private fun mergeOthers(
        file: String,
        pc: Map<String, JsonObject>,
        cloud: Map<String, JsonObject>,
    ): Map<String, JsonObject> = (pc.keys + cloud.keys).associateWith { id ->
        val a = pc[id]
        val b = cloud[id]
        when {
            // The keys are the union of both maps, so when the PC side lacks a profile the cloud
            // side must hold it.
            a == null -> b!!
            b == null -> a
            // On a tie the PC copy is kept.
            weight(file, b) > weight(file, a) -> b
            else -> a
        }
    }

    /**
     * For example, items {a: 3, b: -2} and mobs {c: 1} weigh 3 + 0 + 1 = 4.0. pastDianaEvents.json
     * is weighed by its event count instead.
     */
    private fun weight(file: String, tree: JsonObject): Double =
        if (file.substringAfterLast('/') == "pastDianaEvents.json") (tree["events"] as? JsonArray)?.size()?.toDouble() ?: 0.0
        else listOf("items", "mobs").sumOf { key -> (tree[key] as? JsonObject)?.entrySet()?.sumOf { number(it.value).coerceAtLeast(0.0) } ?: 0.0 }

    /**
     * Anything that is not a number counts as zero.
     */
    private fun number(e: JsonElement): Double =
        if (e.isJsonPrimitive && e.asJsonPrimitive.isNumber) e.asDouble else 0.0

    /**
     * Invalid JSON, or a root that is not an object, yields null, so callers pass such text
     * through unchanged.
     */
    private fun parse(text: String): JsonObject? = runCatching {
        JsonParser.parseString(text).asJsonObject
    }.getOrNull()
}
