package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.selvotec.mod.utils.data.ProfileData

/**
 * Compares the data files of the PC with those of the cloud, area by area: what differs, which side
 * changed last (from the change times), and which side can be taken without asking.
 */
object CloudDiff {
    private class Area(val id: String, val label: String, val files: List<String>, val perField: Boolean)

    private val AREAS = listOf(
        Area("settings", "Settings", listOf(CloudSync.SETTINGS), true),
        Area("trackers", "Trackers", listOf(ProfileData.TOTAL, ProfileData.MAYOR, ProfileData.SESSION), false),
        Area("pastEvents", "Past events", listOf(ProfileData.PAST_EVENTS), false),
        Area("dropCounters", "Drop counters", listOf(ProfileData.STATS), false),
        Area("sboData", "Other data", listOf("SboData.json"), true),
        Area("overlays", "Overlay positions", listOf("overlays.json"), false),
        Area("sounds", "Sound settings", listOf("soundSettings.json"), true),
        Area("partyFinder", "Party Finder", listOf("partyFinder.json"), false),
    )
    private val TRACKERS = setOf(ProfileData.TOTAL, ProfileData.MAYOR, ProfileData.SESSION)

    /** The tracker seal is new at every save, so it is never compared. */
    private const val SEAL = "seal"

    /** The time key stamped when a tracker of [file] went back (was reset). */
    fun resetKey(file: String): String = "$file#reset"

    /** A hash per item: each top-level entry of a file, and each profile's entries one by one. */
    fun fingerprints(files: Map<String, String>): Map<String, Int> = buildMap {
        for ((file, text) in files) {
            val tree = parse(text) ?: continue
            for ((key, value) in tree.entrySet()) {
                if (key == SEAL) continue
                if (key == "profiles" && value is JsonObject) {
                    for ((id, profile) in value.entrySet()) {
                        if (profile is JsonObject) profile.entrySet().forEach { put("$file/profiles/$id/${it.key}", it.value.hashCode()) }
                        else put("$file/profiles/$id", profile.hashCode())
                    }
                } else put("$file/$key", value.hashCode())
            }
        }
    }

    /** Each tracker file's count, over all its profiles. */
    fun trackerSums(files: Map<String, String>): Map<String, Double> =
        files.filterKeys { it in TRACKERS }.mapNotNull { (file, text) -> parse(text)?.let { file to trackerCount(it) } }.toMap()

    /** A tracker's items and mobs added up (each profile's, when it holds profiles); unset (negative) counts as 0. */
    fun trackerCount(tree: JsonObject): Double {
        val profiles = tree.get("profiles") as? JsonObject
        if (profiles != null) return profiles.entrySet().mapNotNull { it.value as? JsonObject }.sumOf(::trackerCount)
        return listOf("items", "mobs").sumOf { part ->
            (tree.get(part) as? JsonObject)?.let { obj -> obj.keySet().sumOf { number(obj, it).coerceAtLeast(0.0) } } ?: 0.0
        }
    }

    fun number(obj: JsonObject, key: String): Double =
        obj.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble ?: 0.0

    /**
     * The areas where [pc] and [cloud] differ. With [decide], an area gets a side taken without asking:
     * against the last synced [base], the one side that changed; without a base (or when neither
     * changed against it), the side changed last by [times]. An area both sides changed is left to the
     * player.
     */
    fun compare(pc: Map<String, String>, cloud: Map<String, String>, base: Map<String, String>?, times: CloudTimes, decide: Boolean): CloudComparison {
        val known = AREAS.flatMap { it.files }.toSet()
        val others = (pc.keys + cloud.keys).filter { it !in known }.sorted().map { Area(it, it, listOf(it), false) }
        val cloudTimes = times.cloud.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()
        val areas = (AREAS + others).mapNotNull { area ->
            val fields = area.files.flatMap { fields(it, pc[it], cloud[it]) }
            if (fields.isEmpty()) return@mapNotNull null
            val pcTime = latest(area.files, times.pc)
            val cloudTime = latest(area.files, cloudTimes)
            val newer = if (pcTime > cloudTime) CloudSide.PC else if (cloudTime > pcTime) CloudSide.CLOUD else null
            val pcChanged = base != null && area.files.any { !same(base[it], pc[it]) }
            val cloudChanged = base != null && area.files.any { !same(base[it], cloud[it]) }
            // Without a base, an area whose newer side is unknown counts as changed on both.
            val both = pcChanged && cloudChanged || base == null && newer == null
            val side = when {
                !decide || both -> null
                pcChanged -> CloudSide.PC
                cloudChanged -> CloudSide.CLOUD
                else -> newer
            }
            val auto = side?.let { if (it == CloudSide.PC) "Keep this PC's" else "Take the cloud's" }
            CloudArea(area.id, area.label, area.files, area.perField,
                fields.map { it.copy(newer = newer, bothChanged = both, auto = auto, autoSide = side) }, newer, both, side)
        }
        val auto = areas.mapNotNull { a -> a.autoSide?.let { CloudAuto(listOf(a.id), it) } }
        return CloudComparison(areas, auto, autoDecided = decide && areas.all { it.autoSide != null })
    }

    /** The files with each area taken from the side chosen for it (the PC's where none is). */
    fun merge(pc: Map<String, String>, cloud: Map<String, String>, sides: Map<String, CloudSide>): Map<String, String> =
        (pc.keys + cloud.keys).associateWith { file ->
            val area = AREAS.firstOrNull { file in it.files }?.id ?: file
            if (sides[area] == CloudSide.CLOUD) cloud[file] ?: pc.getValue(file) else pc[file] ?: cloud.getValue(file)
        }

    private fun latest(files: List<String>, times: Map<String, Long>): Long =
        times.filterKeys { key -> files.any { key.startsWith("$it/") || key == resetKey(it) } }.values.maxOrNull() ?: 0L

    private fun same(a: String?, b: String?): Boolean = leaves(a) == leaves(b)

    private fun fields(file: String, pc: String?, cloud: String?): List<CloudField> {
        val a = leaves(pc)
        val b = leaves(cloud)
        return (a.keys + b.keys).filter { a[it] != b[it] }.sorted().map { path ->
            CloudField("$file:$path", file, path, a[path]?.let(::shown), b[path]?.let(::shown), group = path.substringBeforeLast('.', "").ifEmpty { null })
        }
    }

    /** Every value of the file by its dotted path; a list counts as one value. */
    private fun leaves(text: String?): Map<String, JsonElement> {
        val out = LinkedHashMap<String, JsonElement>()
        fun walk(prefix: String, element: JsonElement) {
            if (element is JsonObject) element.entrySet().forEach { (k, v) -> if (k != SEAL) walk(if (prefix.isEmpty()) k else "$prefix.$k", v) }
            else out[prefix] = element
        }
        text?.let(::parse)?.let { walk("", it) }
        return out
    }

    private fun shown(value: JsonElement): String = when {
        value is JsonArray -> "${value.size()} entries"
        value.isJsonPrimitive -> value.asString
        else -> value.toString()
    }

    private fun parse(text: String): JsonObject? = try {
        JsonParser.parseString(text) as? JsonObject
    } catch (_: Exception) {
        null
    }
}
