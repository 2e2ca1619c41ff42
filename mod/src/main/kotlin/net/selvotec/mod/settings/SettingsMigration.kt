package net.selvotec.mod.settings

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import net.fabricmc.loader.api.FabricLoader
import net.selvotec.mod.settings.categories.Keybinds
import java.nio.file.Files

/**
 * Converts settings JSON between format versions.
 *
 * - to v1: unpack per-category sub-switches into their current homes.
 * - to v2: migrate keybinds from options.txt into the "Keybinds" category.
 */
object SettingsMigration {
    const val VERSION = 2

    // Old (legacy) key translation keys mapped to their current setting ids.
    private val OLD_KEY_MAPPINGS = mapOf(
        "key.sbo-kotlin.guess_warp" to "guessWarpKey",
        "key.sbo-kotlin.rare_mob_warp" to "rareMobWarpKey",
        "key.sbo-kotlin.general_warp" to "generalWarpKey",
        "key.sbo-kotlin.send_coords" to "sendCoordsKey",
        "key.sbo-kotlin.sphinx_solver" to "sphinxSolverKey",
        "key.sbo-kotlin.clear_rare_mob_world_waypoints" to "clearRareMobWorldWaypointsKey"
    )

    // Enum settings whose stored values are lowercased.
    private val ENUM_SETTINGS = listOf(
        "lootTracker", "mobTracker", "coaTracker", "lootSort", "mobSort", "statsSort",
        "trackerFont", "bazaarSettingDiana", "legacyTrackers", "trackerBackground",
        "allowedWarps", "ShareMobs", "ReceiveMobs", "NoShurikenMobs", "hideOwnWaypoints"
    )

    // Message filters folded into the multi-select "hideMessages" setting.
    private val HIDDEN_MESSAGES = mapOf(
        "dianaMessageHider" to "diana",
        "hideAutoPetMSG" to "autopet",
        "hideImplosionMSG" to "implosion",
        "hideSacksMSG" to "sacks"
    )

    // Medal clip categories folded into the multi-select "medalClips" setting.
    private val MEDAL_CLIPS = mapOf(
        "medalChimeraEnabled" to "chimera",
        "medalWoolEnabled" to "shimmering_wool",
        "medalBrainFoodEnabled" to "brain_food",
        "medalMinosRelicEnabled" to "minos_relic",
        "medalMantiCoreEnabled" to "manti_core",
        "medalFatefulStingerEnabled" to "fateful_stinger",
        "medalDaedalusStickEnabled" to "daedalus_stick",
        "medalBraidedGriffinFeatherEnabled" to "braided_griffin_feather",
        "medalMythologicalDyeEnabled" to "mythological_dye",
        "medalMythTheFishEnabled" to "myth_the_fish",
        "medalCrownOfGreedEnabled" to "crown_of_greed",
        "medalHiltOfRevelationsEnabled" to "hilt_of_revelations",
        "medalWashedUpSouvenirEnabled" to "washed_up_souvenir",
        "medalDwarfTurtleShelmetEnabled" to "dwarf_turtle_shelmet",
        "medalCrochetTigerPlushieEnabled" to "crochet_tiger_plushie",
        "medalAntiqueRemediesEnabled" to "antique_remedies",
        "medalCretanUrnEnabled" to "cretan_urn"
    )

    // Old per-category sub-switches: category id -> sub-title -> setting ids.
    // When a whole sub is disabled, its settings are written as false.
    private val OLD_SUB_SWITCHES: Map<String, Map<String, List<String>>> = mapOf(
        "Diana" to mapOf(
            "Diana Burrows" to listOf(
                "spadeGuess", "curveSpadeGuess", "highlightChainEnds", "showChainStep",
                "arrowGuess", "closeBurrowDetection"
            ),
            "Diana Burrows Preferences" to listOf(
                "showArrowSubGuesses", "showTextOnSubGuess", "drawOptimalOrderLines",
                "showBeaconBeam", "showTitleWhenFailure", "showTitleWhenChainEnds",
                "muteBuggedSpadeSounds", "ongoingChainsDisplay", "simpleChainsOverlayMode"
            ),
            "Diana Warp" to listOf(
                "showTitleWhenWarpAvailable", "dontWarpIfBurrowClose", "ignoreYLevel"
            ),
            "Diana Tracker" to listOf(
                "assumeAllLS", "npcPriceOverrides", "ironmanOverrides",
                "excludeCoinsFromProfit", "hideUnobtainedItems", "combineLootLines",
                "statsTracker", "hideLsStats", "resetSessionOnGameRestart",
                "magicFindTracker", "fourEyedFish", "sendSinceMessage", "sendKillTimeMessage"
            ),
            "Diana Announcer" to listOf(
                "lootAnnouncerChat", "hiltDropMessage", "lootAnnouncerScreen",
                "announceCrownOfGreed", "lootAnnouncerParty"
            ),
            "Diana Waypoints" to listOf(
                "guessAndBurrowLine", "inqLine"
            ),
            "Rare Mobs" to listOf(
                "shareRareMob", "shareRareMobInPublicChat", "receiveRareMob",
                "scanWorldForRareMob", "HighlightRareMobs", "lootshareDisplay",
                "lootshareMessage", "lootsharePartyOverlay", "announceCocoon",
                "cocoonTitle", "noShurikenOverlay"
            ),
            "Other" to listOf(
                "mythosMobHp", "sphinxSolver"
            )
        ),
        "General" to mapOf(
            "Overlays" to listOf(
                "bobberOverlay", "legionOverlay"
            ),
            "Waypoints" to listOf(
                "patcherWaypoints"
            ),
            "Accessibility" to listOf(
                "assumeMuted"
            ),
            "Achievements" to listOf(
                "disableAchievements", "achievementsButton"
            ),
            "Chunk Cache" to listOf(
                "hubChunkCache", "chunkCacheWorkEverywhere", "chunkCacheHubIslandOnly",
                "chunkCacheRenderHubIslandOnly", "chunkCacheAboveServerOnly"
            )
        ),
        "Customization" to mapOf(
            "Waypoint Customization" to listOf(
                "lookAlike", "dynamicWaypointOpacity", "waypointTextShadow", "showTimesDug"
            ),
            "Warp Title Customization" to listOf(
                "warpTitleAsSubtitle"
            )
        ),
        "Medal" to mapOf(
            "Medal Clips" to listOf(
                "medalEnabled"
            )
        ),
        "QOL" to emptyMap()
    )

    /** Runs every migration step newer than the stored version. */
    fun migrate(json: JsonObject) {
        // A missing or non-numeric version counts as 0, so both steps run.
        val version = (json["rconfig:version"] as? JsonPrimitive)
            ?.takeIf { it.isNumber }?.asInt ?: 0
        if (version < 1) toV1(json)
        // Order matters: v1 rebuilds the categories first, and v2 then adds to Keybinds.
        if (version < 2) toV2(json)
    }

    /** To v2: import keybinds from options.txt into the Keybinds category. */
    private fun toV2(json: JsonObject) {
        // Keys live in options.txt, not the loaded JSON, so read them directly.
        val optionsPath = FabricLoader.getInstance().gameDir.resolve("options.txt")
        val lines = try {
            Files.readAllLines(optionsPath)
        } catch (e: Throwable) {
            // If options.txt is missing or unreadable, v2 is skipped entirely and no Keybinds
            // object is created.
            return
        }

        val keybinds = (json[Keybinds.id] as? JsonObject)
            ?: JsonObject().also { json.add(Keybinds.id, it) }

        for (line in lines) {
            // For a line like "key_key.sbo-kotlin.guess_warp:key.keyboard.g" the name is
            // "key.sbo-kotlin.guess_warp". A line without ':' keeps the whole line as its name.
            val keyName = line.substringBefore(':').removePrefix("key_")
            val newKey = OLD_KEY_MAPPINGS[keyName] ?: continue
            // A line without ':' gives "", which the next check skips.
            val code = line.substringAfter(':', "").trim()
            // A value already in Keybinds is kept. If a key appears twice, the first line wins.
            if (code.isNotEmpty() && !keybinds.has(newKey)) {
                keybinds.addProperty(newKey, code)
            }
        }
    }

    /**
     * To v1: unpack removed per-category sub-switches into their current
     * homes, so settings keep their old values.
     */
    private fun toV1(json: JsonObject) {
        // Old sub-switched settings, with their values, indexed by id.
        val old = HashMap<String, JsonElement>()
        for (categoryTitle in OLD_SUB_SWITCHES.keys) {
            // Removing the old category means its values return only through the final loop, and
            // only for ids that a current category declares.
            val category = json.remove(categoryTitle) as? JsonObject ?: continue
            for ((id, value) in category.entrySet()) {
                if (id != "sbo:disabledSubs") old[id] = value
            }
            // Values are already collected at this point, so a category without disabled subs
            // still migrates.
            val disabledArray = category["sbo:disabledSubs"] as? JsonArray ?: continue
            for (titleElement in disabledArray) {
                val subTitle = (titleElement as? JsonPrimitive)
                    ?.takeIf { it.isString }?.asString ?: continue
                // This runs after the copy, so a disabled sub forces its settings to false over
                // any stored value. Unknown sub-titles are ignored.
                OLD_SUB_SWITCHES[categoryTitle]?.get(subTitle)
                    ?.forEach { old[it] = JsonPrimitive(false) }
            }
        }
        // If nothing was collected, json keeps its existing categories and no empty ones are
        // added.
        if (old.isEmpty()) return

        // Enum values are stored lowercase now.
        fun lowercase(value: JsonElement): JsonElement = when {
            value is JsonPrimitive && value.isString ->
                JsonPrimitive(value.asString.lowercase())
            // Array elements are lowercased one by one, recursively.
            value is JsonArray -> JsonArray().apply { value.forEach { add(lowercase(it)) } }
            else -> value
        }
        for (id in ENUM_SETTINGS) {
            old[id] = lowercase(old[id] ?: continue)
        }

        // "normal" moved out of hideOwnWaypoints into hideOwnCoordinateWaypoints.
        (old["hideOwnWaypoints"] as? JsonArray)?.let { oldValues ->
            val normal = JsonPrimitive("normal")
            // This relies on the earlier lowercasing, so a stored "Normal" also matches.
            // JsonPrimitive compares by value.
            if (oldValues.contains(normal)) {
                old["hideOwnCoordinateWaypoints"] = JsonPrimitive(true)
            }
            old["hideOwnWaypoints"] = JsonArray().apply {
                // The other entries keep their order.
                oldValues.filter { it != normal }.forEach(::add)
            }
        }

        // Shared helpers to read the old booleans.
        fun oldBool(id: String, default: Boolean): Boolean {
            val primitive = old[id] as? JsonPrimitive
            // A missing or non-boolean value falls back to the default.
            return if (primitive?.isBoolean == true) primitive.asBoolean else default
        }

        // Fold several old settings into one new multi-select: the new value
        // gets every source that was on.
        fun oldMulti(targetId: String, sources: Map<String, String>, defaultOn: Boolean) {
            // If none of the sources exist, the target stays unset and its current default
            // applies.
            if (sources.keys.none(old::containsKey)) return
            val selected = JsonArray().apply {
                // Absent sources count as defaultOn. For medal clips (true), a missing source is
                // selected.
                sources
                    .filter { (sourceId, _) -> oldBool(sourceId, defaultOn) }
                    .values.forEach { add(it) }
            }
            // Example: hideAutoPetMSG=true and hideSacksMSG=false with the others absent gives
            // ["autopet"]. Entries follow the map's order.
            old[targetId] = selected
        }

        oldMulti("hideMessages", HIDDEN_MESSAGES, false)
        oldMulti("medalClips", MEDAL_CLIPS, true)

        // The two price override toggles became a single price source.
        val priceSource = when {
            // Ironman is checked first, so it wins when both toggles are on.
            oldBool("ironmanOverrides", false) -> "npc_only"
            oldBool("npcPriceOverrides", false) -> "npc_items"
            else -> null
        }
        // With both toggles off, no priceSource is written and its default applies.
        if (priceSource != null) old["priceSource"] = JsonPrimitive(priceSource)

        // The old COA legacy toggle becomes an entry in legacyTrackers.
        if ("legacyTrackers" !in old && oldBool("coaTrackerLegacy", false)) {
            old["legacyTrackers"] = JsonArray().apply { add("coa") }
        }

        // Carry the old COA tracker font over, lowercased.
        if ("trackerFont" !in old) {
            (old["coaTrackerFont"] as? JsonPrimitive)?.let { font ->
                if (font.isString) old["trackerFont"] = JsonPrimitive(font.asString.lowercase())
            }
        }

        // When coaTrackerBackground was off, trackerBackground lists every tracker.
        if ("trackerBackground" !in old && !oldBool("coaTrackerBackground", true)) {
            old["trackerBackground"] = JsonArray().apply {
                listOf("loot", "mobs", "stats", "chains", "lootshare").forEach(::add)
            }
        }

        for (category in Settings.children) {
            val target = (json[category.id] as? JsonObject)
                ?: JsonObject().also { json.add(category.id, it) }
            for (setting in category.entries) {
                // Values already present in a current category take precedence over migrated ones.
                if (target.has(setting.id)) continue
                // Collected ids that no current category declares are dropped.
                old[setting.id]?.let { target.add(setting.id, it) }
            }
        }
    }

}
