package net.selvotec.mod.diana.guide

import java.util.HashMap

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.world.item.ItemStack
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.partyfinder.api.PartyFinderApi
import net.selvotec.mod.profileviewer.BuiltItem
import net.selvotec.mod.profileviewer.DisplayItemStacks
import net.selvotec.mod.utils.data.LocalStore
import net.selvotec.mod.utils.http.SboApi
import net.selvotec.mod.utils.time.TimeUtil

/**
 * Source of truth for the Diana guide. Text and data fetched from the backend are cached in
 * a local json file and used on next launch. Anything shipped with the mod is only a fallback
 * used until a backend copy is received.
 *
 * In development the bundled copy is always used.
 */
object GuideData {

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, or 30 minutes.
     */
    private const val CHECK_EVERY_MS = 30 * 60 * 1000L
    private const val STORE_KEY = "data"

    private val DEV = FabricLoader.getInstance().isDevelopmentEnvironment

    private val store = LocalStore("guide-data.json")

    // null until first loaded; access goes through current().
    @Volatile
    private var loaded: Loaded? = null
    @Volatile
    private var checkedAt = 0L
    @Volatile
    private var fetching = false

    // One display item per guide icon, built once and shared.
    private val built = HashMap<String, BuiltItem>()

    val guide: DianaGuide
        get() = current().guide

    private val looks: Map<String, GuideItemLook>
        get() = current().looks

    /** Display stack for [key], built once from its [GuideItemLook] and cached. */
    fun icon(key: String): ItemStack? {
        built[key]?.let { return it.stack() }
        val look = looks[key] ?: return null
        // A failed build is not cached, so later calls retry it.
        val item = DisplayItemStacks.icon(look.item, look.texture, look.model, look.glint, look.color) ?: return null
        built[key] = item
        return item.stack()
    }

    /**
     * Fetches the Diana data from the backend. Throttled, force bypasses the throttle.
     * Does nothing in development.
     */
    fun fetch(force: Boolean = false) {
        if (DEV) return
        val now = TimeUtil.currentTimeMillis()
        // The fetching flag stops overlapping requests. checkedAt is set before the reply arrives,
        // so a failed fetch also waits the full interval unless forced.
        if (fetching || (!force && now - checkedAt < CHECK_EVERY_MS)) return
        fetching = true
        checkedAt = now
        // Sends the held version, or null for the bundled copy, so the backend can answer
        // unchanged.
        SboApi.guide(current().version)
            .toJsonObject(::onFetched)
            .error(::onFetchFailed)
    }

    /** Cached download, else the bundled fallback shipped with the mod. */
    private fun current(): Loaded {
        loaded?.let { return it }
        synchronized(this) {
            // Double-checked: the fast path above skips the lock, and this second check keeps two
            // threads from both loading. Development never reads the saved copy.
            return loaded ?: ((if (DEV) null else saved()) ?: bundled()).also { loaded = it }
        }
    }

    /**
     * Any read or parse failure yields null, so the bundled copy is used.
     */
    private fun saved(): Loaded? =
        runCatching { store.get(STORE_KEY) }.getOrNull()
            ?.let { runCatching { PartyFinderApi.json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?.let(::parse)

    /**
     * Broken icons only leave icon() returning null, but a missing or broken diana.json throws.
     */
    private fun bundled(): Loaded = Loaded(
        looks = runCatching { read<Map<String, GuideItemLook>>("/assets/sbo/guide/items.json") }
            .getOrElse {
                SBOKotlin.logger.warn("[SBO] Could not read the Diana guide icons", it)
                emptyMap()
            },
        guide = read("/assets/sbo/guide/diana.json"),
        version = null,
    )

    /**
     * A missing diana or items key fails the whole parse; version may be absent.
     */
    private fun parse(body: JsonObject): Loaded? {
        return runCatching {
            Loaded(
                guide = PartyFinderApi.json.decodeFromJsonElement(DianaGuide.serializer(), body["diana"]!!),
                looks = PartyFinderApi.json.decodeFromJsonElement(
                    MapSerializer(String.serializer(), GuideItemLook.serializer()),
                    body["items"]!!,
                ),
                version = body["version"]?.jsonPrimitive?.content,
            )
        }.onFailure {
            SBOKotlin.logger.warn("[SBO] Could not read the Diana guide data from the backend", it)
        }.getOrNull()
    }

    private inline fun <reified T> read(path: String): T {
        val text = GuideData::class.java.getResourceAsStream(path)!!.use { it.readBytes().decodeToString() }
        return PartyFinderApi.json.decodeFromString(text)
    }

    // --- backend fetch ---

    private fun onFetched(body: JsonObject) {
        // Cleared first so every early return below leaves fetching unstuck.
        fetching = false
        if (body["Success"]?.jsonPrimitive?.booleanOrNull != true) return
        // unchanged means keep the current data
        if (body["unchanged"]?.jsonPrimitive?.booleanOrNull == true) return

        // A body that fails to parse keeps the current data in memory and on disk.
        val next = parse(body) ?: return
        loaded = next

        // Built icons belong to the old data; clear them on the client thread.
        SBOKotlin.mc.execute { built.clear() }

        try {
            // Saved only after the swap; a failed save keeps the new data for this session, and
            // the next launch uses the older saved copy.
            store.set(STORE_KEY, body.toString())
        } catch (e: Throwable) {
            SBOKotlin.logger.warn("[SBO] Could not save the Diana guide data", e)
        }
        SBOKotlin.logger.info("[SBO] Diana guide data ${next.version} loaded from the backend")
    }

    private fun onFetchFailed(e: Exception) {
        fetching = false
        SBOKotlin.logger.debug("[SBO] Diana guide data not loaded: ${e.message}")
    }

    private class Loaded(
        val guide: DianaGuide,
        val looks: Map<String, GuideItemLook>,
        val version: String?,
    )
}
