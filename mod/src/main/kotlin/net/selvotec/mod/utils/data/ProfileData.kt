package net.selvotec.mod.utils.data

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData

/** Keeps each named Skyblock profile's numbers separate in the tracker files. */
object ProfileData {
    /** Profile id for numbers not tied to a known profile. */
    const val UNASSIGNED = "unassigned"

    private const val PROFILES = "profiles"
    const val TOTAL = "dianaTrackerTotal.json"
    const val MAYOR = "dianaTrackerMayor.json"
    const val SESSION = "dianaTrackerSession.json"
    const val PAST_EVENTS = "pastDianaEvents.json"
    const val STATS = "dianaStats.json"

     val FILES = setOf(TOTAL, MAYOR, SESSION, PAST_EVENTS, STATS)

    /** Name of the profile the player is on right now, or [UNASSIGNED] before one is found. */
    @Volatile
    var current = UNASSIGNED
        internal set

    /** The other profiles' numbers per file, kept in memory. */
    private val others = ConcurrentHashMap<String, MutableMap<String, JsonObject>>()

    /** Entries ignored when deciding whether a tracker file is empty. */
    private val COA_MARKS = setOf("COA Start Coins", "CoA Time")

    fun isProfileFile(fileName: String): Boolean = FILES.contains(baseName(fileName))

    /**
     * Only the file name counts, so "a/b/dianaStats.json" matches STATS.
     */
    private fun baseName(fileName: String) = fileName.substringAfterLast('/')

    internal fun othersOf(fileName: String): MutableMap<String, JsonObject> =
        others.getOrPut(baseName(fileName)) { ConcurrentHashMap() }

    /** Every profile that has numbers in any file, including the current one. */
    fun profiles(): Set<String> = others.values.flatMap { it.keys }.toSet() + current

    /** Splits a file's tree into this profile's numbers and keeps the other profiles' numbers in memory. */
    fun split(fileName: String, tree: JsonObject): JsonObject {
        val (mine, otherProfiles) = splitTree(tree, current)
        // The map is replaced, not merged, so profiles absent from this read do not linger.
        othersOf(fileName).apply { clear(); putAll(otherProfiles) }
        return mine
    }

    /** Puts this profile's numbers back together with the other profiles', to write to the file. */
    fun join(fileName: String, currentTree: JsonObject): JsonObject =
        joinTree(current, currentTree, othersOf(fileName))

    fun clearOthers(fileName: String) = othersOf(fileName).clear()

    /**
     * Splits a {"profiles": {profile: numbers}} tree into what the current profile owns and what
     * the others own.
     */
    internal fun splitTree(tree: JsonObject, id: String): Pair<JsonObject, Map<String, JsonObject>> {
        // The copy keeps the caller's tree intact when the profiles entry is removed below.
        val copy = tree.deepCopy()
        // A tree without a profiles object is taken as wholly the current profile's, with no
        // others.
        val profiles = copy.remove(PROFILES) as? JsonObject ?: return copy to emptyMap()
        // Profile entries whose value is not an object are dropped.
        val all = profiles.entrySet().mapNotNull { (key, value) -> (value as? JsonObject)?.let { key to it } }.toMap()
        // A profile with no entry yet starts from an empty object.
        return (all[id] ?: JsonObject()) to (all - id)
    }

    /** A file already uses the per-profile format once it has a profiles entry. */
    internal fun hasProfiles(tree: JsonObject) = tree.get(PROFILES) is JsonObject

    /** Puts the current profile's numbers back together with the other profiles' ones. */
    internal fun joinTree(id: String, currentTree: JsonObject, others: Map<String, JsonObject>): JsonObject {
        // Insertion order is kept, so other profiles are written in the order they were read.
        val all = LinkedHashMap(others)
        // Drop any nested profiles entry and the seal from the current profile's numbers.
        all[id] = currentTree.deepCopy().apply { remove(PROFILES); remove("seal") }
        return JsonObject().apply {
            add(PROFILES, JsonObject().also { p -> all.forEach { (key, value) -> p.add(key, value) } })
        }
    }

    /** Merges a profile-keyed tree down to one file's shape, or returns it untouched when it has none. */
    internal fun oldFormat(fileName: String, tree: JsonObject): JsonObject {
        if (!hasProfiles(tree)) return tree
        val profiles = tree.get(PROFILES).asJsonObject.entrySet().mapNotNull { it.value as? JsonObject }
        return summary(baseName(fileName), profiles)
    }

    /**
     * One file's shape after the per-profile numbers have been merged down: past events are
     * concatenated, the mayor file only keeps the latest year, counters are added up.
     */
    internal fun summary(fileName: String, profiles: Collection<JsonObject>): JsonObject {
        if (fileName == PAST_EVENTS) {
            val out = JsonArray()
            profiles.forEach { p -> (p.get("events") as? JsonArray)?.forEach { out.add(it) } }
            return JsonObject().apply { add("events", out) }
        }
        val all = profiles.toList()
        // Only the profiles on the latest mayor year are merged.
        val list = if (fileName == MAYOR) {
            // A missing year counts as 0. With years 4, 5 and 5, only the two year-5 profiles are
            // merged.
            val year = all.maxOfOrNull { it.number("year") } ?: 0.0
            all.filter { it.number("year") == year }
        } else all
        // A lone profile is returned as a copy, so changing the result never touches the caller's
        // tree.
        if (list.size == 1) return list.single().deepCopy()

        val out = JsonObject()
        for (key in list.flatMap { it.keySet() }.distinct()) {
            val values = list.mapNotNull { it.get(key) }
            val value = when (key) {
                "resetCount" -> JsonPrimitive(values.sumOf { it.numberOf() }.toLong())
                "edited" -> JsonPrimitive(values.any {
                    it.isJsonPrimitive && it.asJsonPrimitive.isBoolean && it.asBoolean
                })
                "lastTrackedAt", "year" -> JsonPrimitive(values.maxOf { it.numberOf() }.toLong())
                "mobs", "items" -> addUp(values.filterIsInstance<JsonObject>())
                else -> values.first()
            }
            out.add(key, value)
        }
        return out
    }

    private fun addUp(objects: List<JsonObject>): JsonObject {
        val out = JsonObject()
        for (key in objects.flatMap { it.keySet() }.distinct()) {
            val values = objects.mapNotNull { it.get(key) }
            val numbers = values.filter { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }.map { it.asDouble }
            // If any profile holds a non-number under this key, nothing is added up and the first
            // profile's value is kept.
            if (numbers.size != values.size) {
                out.add(key, values.first())
                continue
            }
            // Negative values only count when no value is non-negative.
            val real = numbers.filter { it >= 0.0 }
            // Non-negative values are summed and negatives dropped, so [-1, 5, 3] gives 8. Only
            // when every value is negative does the smallest win, so [-1, -3] gives -3.
            val total = if (real.isEmpty()) numbers.min() else real.sum()
            // Whole totals are written as longs, so 8.0 is stored as 8. A fraction such as 2.5
            // stays a double.
            out.add(key, JsonPrimitive(if (total == floor(total)) total.toLong() else total))
        }
        return out
    }

    private fun JsonElement.isUnset(): Boolean = when {
        isJsonNull -> true
        this is JsonObject -> size() == 0
        this is JsonArray -> isEmpty
        else -> {
            val p = asJsonPrimitive
            when {
                p.isBoolean -> !p.asBoolean
                // Zero and negative numbers count as unset, as do false and empty strings.
                p.isNumber -> p.asDouble <= 0
                else -> p.asString.isEmpty()
            }
        }
    }

    private fun JsonObject.number(key: String): Double = get(key)?.numberOf() ?: 0.0

    /**
     * Non-numbers read as 0, so a bad value never throws here.
     */
    private fun JsonElement.numberOf(): Double = try {
        if (isJsonPrimitive && asJsonPrimitive.isNumber) asDouble else 0.0
    } catch (_: Throwable) { 0.0 }

    /** A file nobody has tracked anything into yet. */
    internal fun isEmpty(fileName: String, tree: JsonObject): Boolean {
        if (baseName(fileName) == PAST_EVENTS) {
            // A missing or non-array events entry counts as empty.
            return (tree.get("events") as? JsonArray)?.isEmpty ?: true
        }
        // The stats file counts as empty when every value is unset.
        if (baseName(fileName) == STATS) return tree.entrySet().all { it.value.isUnset() }
        for (part in listOf("items", "mobs")) {
            val obj = tree.get(part) as? JsonObject ?: continue
            // CoA marks and non-positive counts don't count as tracked.
            if (obj.entrySet().all { it.key in COA_MARKS || it.value.numberOf() <= 0.0 }) continue
            return false
        }
        return true
    }

    /** Names of the instance fields of [DianaStatsData]. */
    val STATS_FIELDS = DianaStatsData::class.java.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) }
        .map { it.name }

    /** Pulls the whole-account counters out of the player's sbData, if there are any. */
    internal fun statsOf(sboData: JsonObject): JsonObject? {
        val obj = JsonObject()
        for (name in STATS_FIELDS) sboData.get(name)?.let { obj.add(name, it) }
        // Null when sbData holds none of the fields, so callers can tell "nothing" from "all
        // zero".
        return obj.takeIf { it.size() > 0 }
    }

    /**
     * The Skyblock-wide counters from a parsed sbData file, wrapped in the per-profile shape
     * under [UNASSIGNED].
     */
    internal fun statsFromSboData(sboData: JsonObject): JsonObject? {
        val counters = statsOf(sboData) ?: return null
        return JsonObject().apply {
            add(PROFILES, JsonObject().also { it.add(UNASSIGNED, counters) })
        }
    }

    /** The given year's tracking, split by the profile it belongs to. */
    internal fun eventProfiles(
        year: Int,
        currentId: String,
        current: JsonObject,
        currentPlaytimeMs: Long,
        others: Map<String, JsonObject> = othersOf(MAYOR),
    ): List<EventProfile> = (listOf(Triple(currentId, current, currentPlaytimeMs)) +
        others.map { Triple(it.key, it.value, null) })
        .filter { (_, tree, _) -> tree.number("year").toInt() == year }
        .map { (id, tree, playtime) ->
            val items = tree.get("items") as? JsonObject ?: JsonObject()
            EventProfile(
                id = id,
                burrows = items.number("Total Burrows").toLong(),
                playtimeMs = playtime ?: items.number("time").toLong(),
                resetCount = tree.number("resetCount").toInt(),
                edited = tree.get("edited")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            )
        }

    data class EventProfile(
        val id: String,
        val burrows: Long,
        val playtimeMs: Long,
        val resetCount: Int,
        val edited: Boolean,
    )
}
