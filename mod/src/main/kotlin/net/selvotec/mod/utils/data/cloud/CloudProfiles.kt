package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.selvotec.mod.utils.data.ProfileData

object CloudProfiles {

    /**
     * The files as seen from profile [id]: profile trees are split down to [id]'s part.
     * Where a tree lacks [id] but the local copy holds an empty profile [id], that local
     * part is used; trees without profiles fall back to the local copy's view.
     */
    fun view(files: Map<String, String>, id: String, local: Map<String, String>? = null): Map<String, String> =
        files.mapValues { (file, text) ->
            val tree = text.takeIf { ProfileData.isProfileFile(file) }?.let(::parse) ?: return@mapValues text
            // Null unless the local file parses and has profiles.
            val localMine = local?.get(file)?.let(::parse)?.takeIf(ProfileData::hasProfiles)
                ?.let { ProfileData.splitTree(it, id).first }

            when {
                // The tree has no entry for [id], but the local copy has an empty one. That local
                // part is kept as it is.
                ProfileData.hasProfiles(tree) && !tree.getAsJsonObject("profiles").has(id) &&
                    localMine != null && ProfileData.isEmpty(file, localMine) -> localMine.toString()

                ProfileData.hasProfiles(tree) -> ProfileData.splitTree(tree, id).first.toString()

                else -> {
                    // The recursive call passes no local copy, so this fallback runs only one
                    // level deep.
                    local?.get(file)
                        ?.let(::parse)
                        ?.takeIf(ProfileData::hasProfiles)
                        ?.let { view(mapOf(file to local.getValue(file)), id).getValue(file) }
                        ?: text
                }
            }
        }

    /**
     * [merged] with the other profiles from the [pc] and [cloud] files joined back in.
     * A profile both sides had keeps the heavier copy.
     */
    fun rejoin(
        merged: Map<String, String>,
        pc: Map<String, String>,
        cloud: Map<String, String>,
        id: String
    ): Map<String, String> = merged.mapValues { (file, text) ->
        val mine = text.takeIf { ProfileData.isProfileFile(file) }?.let(::parse) ?: return@mapValues text
        // These are the profiles other than [id] from both sides. [id]'s own part always comes
        // from [merged].
        val others = mergeOthers(file, othersOf(pc[file], id), othersOf(cloud[file], id))
        ProfileData.joinTree(id, mine, others).toString()
    }

    private fun othersOf(text: String?, id: String): Map<String, JsonObject> {
        val tree = text?.let(::parse) ?: return emptyMap()
        return if (ProfileData.hasProfiles(tree)) ProfileData.splitTree(tree, id).second else emptyMap()
    }

    private fun mergeOthers(
        file: String,
        pc: Map<String, JsonObject>,
        cloud: Map<String, JsonObject>
    ): Map<String, JsonObject> = (pc.keys + cloud.keys).associateWith { name ->
        val a = pc[name]
        val b = cloud[name]
        when {
            // Each name comes from one of the two key sets, so b is present whenever a is absent.
            a == null -> b!!
            b == null -> a
            // On equal weight the pc copy is kept.
            weight(file, b) > weight(file, a) -> b
            else -> a
        }
    }

    /** Size of a profile entry: its event count, or its summed item and mob counts. */
    private fun weight(file: String, tree: JsonObject): Double =
        if (file.substringAfterLast('/') == "pastDianaEvents.json")
            ((tree.get("events") as? JsonArray)?.size() ?: 0).toDouble()
        else listOf("items", "mobs").sumOf { key ->
            (tree.get(key) as? JsonObject)?.entrySet()?.sumOf {
                // non-numeric and negative values count as nothing
                it.value.number().coerceAtLeast(0.0)
            } ?: 0.0
        }

    /**
     * For example, items {a:3, b:-2, c:"x"} with mobs {m:4} weigh 7.0.
     */
    private fun JsonElement.number(): Double =
        if (isJsonPrimitive && asJsonPrimitive.isNumber) asDouble else 0.0

    /**
     * Malformed text or a non-object root gives null, and callers then pass the text through
     * unchanged.
     */
    private fun parse(text: String): JsonObject? = try {
        JsonParser.parseString(text).asJsonObject
    } catch (_: Throwable) {
        null
    }
}
