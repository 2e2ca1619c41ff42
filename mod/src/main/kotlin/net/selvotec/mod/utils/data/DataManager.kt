package net.selvotec.mod.utils.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.Field
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.reflect.KProperty0
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.data.cloud.CloudSync
import net.selvotec.mod.utils.data.configs.diana.DianaStatsData
import net.selvotec.mod.utils.data.configs.diana.DianaTracker
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerMayorData
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerSessionData
import net.selvotec.mod.utils.data.configs.diana.DianaTrackerTotalData
import net.selvotec.mod.utils.data.configs.diana.PastDianaEventsData
import net.selvotec.mod.utils.data.configs.overlay.OverlayData
import net.selvotec.mod.utils.data.configs.partyfinder.PartyFinderConfigState
import net.selvotec.mod.utils.data.configs.sbo.SboData
import net.selvotec.mod.utils.data.configs.sound.SoundSettingsData

/**
 * Loads and saves the mod's data, one JSON file a property, in the folder of the signed-in account.
 * The per-profile files keep each SkyBlock profile's numbers apart (ProfileData); the tracker files
 * carry a seal (TrackerSeal), and one changed by hand loads marked as edited. With alpha data on,
 * the per-profile files come from the account's alpha folder.
 */
object DataManager {
    @field:DataField("SboData.json") var sboData = SboData()
    @field:DataField(ProfileData.STATS) var dianaStatsData = DianaStatsData()
    @field:DataField(ProfileData.TOTAL) var dianaTrackerTotalData = DianaTrackerTotalData()
    @field:DataField(ProfileData.MAYOR) var dianaTrackerMayorData = DianaTrackerMayorData()
    @field:DataField(ProfileData.SESSION) var dianaTrackerSessionData = DianaTrackerSessionData()
    @field:DataField(ProfileData.PAST_EVENTS) var pastDianaEventsData = PastDianaEventsData()
    @field:DataField("overlays.json") var overlayData = OverlayData()
    @field:DataField("soundSettings.json") var soundSettingsData = SoundSettingsData()
    @field:DataField("partyFinder.json") var partyFinderConfigState = PartyFinderConfigState()

    private val SEALED = setOf(ProfileData.TOTAL, ProfileData.MAYOR, ProfileData.SESSION)
    private const val ALPHA = "alpha"
    private val gson = GsonBuilder().setPrettyPrinting().create()
    private val fields: List<Field> = DataManager::class.java.declaredFields
        .filter { it.isAnnotationPresent(DataField::class.java) }
        .sortedWith(LoadAllDataComparator())
        .onEach { it.isAccessible = true }

    var alphaActive = false
        private set

    /** The account folder, relative to the config folder. */
    @get:JvmName("dataDirRelative")
    val dataDir: String get() = SboFolder.accountRelative

    fun getDataDir(): String = dataDir

    fun backupDir(): File = SboFolder.account.resolve("backup").toFile().apply { mkdirs() }

    private fun fileOf(field: Field): Path {
        val name = field.getAnnotation(DataField::class.java).fileName
        val folder = if (alphaActive && ProfileData.isProfileFile(name)) SboFolder.account.resolve(ALPHA) else SboFolder.account
        return folder.resolve(name)
    }

    /** Loads every file, SboData.json first (the stats counters may have to move out of it). */
    fun load() = load(fields)

    private fun load(which: List<Field>) {
        var sboTree: JsonObject? = null
        for (field in which) {
            val name = field.getAnnotation(DataField::class.java).fileName
            try {
                val file = fileOf(field)
                var tree = if (Files.exists(file)) JsonParser.parseString(Files.readString(file)).asJsonObject else null
                if (name == "SboData.json") sboTree = tree
                // Before dianaStats.json, the counters lived in SboData.json.
                if (tree == null && name == ProfileData.STATS) tree = sboTree?.let { ProfileData.statsFromSboData(it) }
                if (tree != null && name in SEALED && TrackerSeal.isSealed(tree)) markEdited(tree, TrackerSeal.original(tree, name))
                if (tree != null && ProfileData.isProfileFile(name)) tree = ProfileData.split(name, tree)
                if (tree == null && ProfileData.isProfileFile(name)) ProfileData.clearOthers(name)
                field.set(this, if (tree == null) field.type.getDeclaredConstructor().newInstance() else gson.fromJson(tree, field.type))
            } catch (e: Exception) {
                SBOKotlin.logger.error("[sbo] Could not load $name, it starts empty", e)
                field.set(this, field.type.getDeclaredConstructor().newInstance())
            }
        }
    }

    /**
     * A tracker whose contents differ from its seal was changed outside the mod: each profile that
     * differs (or the whole file, when the seal can't be opened) is marked edited. The numbers stay
     * as they are.
     */
    private fun markEdited(tree: JsonObject, original: JsonObject?) {
        if (original != null && !TrackerSeal.changed(tree, original)) return
        val profiles = tree.get("profiles") as? JsonObject
        if (profiles == null) {
            tree.addProperty("edited", true)
            return
        }
        val before = original?.get("profiles") as? JsonObject
        for ((id, numbers) in profiles.entrySet()) {
            if (numbers is JsonObject && numbers != before?.get(id)) numbers.addProperty("edited", true)
        }
    }

    /** Writes the property's file now. */
    fun save(prop: KProperty0<*>) {
        fields.firstOrNull { it.name == prop.name }?.let(::save)
            ?: SBOKotlin.logger.error("[sbo] ${prop.name} is no saved data")
    }

    /** Saves every file, with the running timers' time counted into the trackers. */
    fun saveAll() {
        SboTimerManager.beforeTrackerSwap()
        fields.forEach(::save)
        SboTimerManager.afterTrackerSwap()
    }

    private fun save(field: Field) {
        val name = field.getAnnotation(DataField::class.java).fileName
        try {
            var tree = gson.toJsonTree(field.get(this)).asJsonObject
            if (ProfileData.isProfileFile(name)) tree = ProfileData.join(name, tree)
            if (name in SEALED) tree = TrackerSeal.sealed(tree, name)
            write(fileOf(field), gson.toJson(tree))
        } catch (e: Exception) {
            SBOKotlin.logger.error("[sbo] Could not save $name", e)
        }
    }

    /** Writes through a temporary file, so a crash never leaves half a file. */
    internal fun write(file: Path, text: String) {
        Files.createDirectories(file.parent)
        val temp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(temp, text)
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
    }

    /** The tracker as it is written to its file, for reports. */
    fun trackerTree(t: DianaTracker): JsonObject = gson.toJsonTree(t).asJsonObject

    /** The data files' names, as they lie in the account folder. */
    fun fileNames(): List<String> = fields.map { it.getAnnotation(DataField::class.java).fileName }

    /**
     * Puts [parts] back to the start, after a backup of the files: the per-profile parts on the
     * current SkyBlock profile, or on all with [allProfiles]. Own themes are kept nowhere, so nothing
     * of them is here to reset.
     */
    fun resetParts(parts: Set<DataReset.Part>, allProfiles: Boolean) {
        CloudSync.backupLocal("Reset")
        val names = parts.flatMap { part ->
            when (part) {
                DataReset.Part.TRACKERS -> listOf("dianaTrackerMayorData", "dianaTrackerSessionData")
                DataReset.Part.PAST_EVENTS -> listOf("pastDianaEventsData")
                DataReset.Part.DROP_COUNTERS -> listOf("dianaStatsData")
                DataReset.Part.OVERLAYS -> listOf("overlayData")
                DataReset.Part.SOUNDS -> listOf("soundSettingsData")
                DataReset.Part.PARTY_FINDER -> listOf("partyFinderConfigState")
                else -> emptyList()
            }
        }
        SboTimerManager.beforeTrackerSwap()
        for (field in fields.filter { it.name in names }) {
            field.set(this, field.type.getDeclaredConstructor().newInstance())
            val name = field.getAnnotation(DataField::class.java).fileName
            if (allProfiles && ProfileData.isProfileFile(name)) ProfileData.clearOthers(name)
            save(field)
        }
        SboTimerManager.afterTrackerSwap()
        if (DataReset.Part.ACHIEVEMENTS in parts) {
            sboData.achievements.clear()
            save(::sboData)
        }
        if (DataReset.Part.SETTINGS in parts) {
            Files.deleteIfExists(SboFolder.account.resolve(CloudSync.SETTINGS))
            SBOKotlin.settings.loadFrom(SboFolder.account)
        }
    }

    private val profileFields get() = fields.filter { ProfileData.isProfileFile(it.getAnnotation(DataField::class.java).fileName) }

    /** Swaps the per-profile numbers for those of the SkyBlock profile [key]. */
    fun switchProfile(key: String) {
        if (key == ProfileData.current) return
        swapProfileData { ProfileData.current = key }
    }

    fun rememberProfileName(key: String, name: String) {
        if (sboData.profileNames[key] == name) return
        sboData.profileNames[key] = name
        save(::sboData)
    }

    fun profileName(id: String): String? = sboData.profileNames[id]

    /** Switches the per-profile numbers to the separate alpha copies, or back. */
    fun switchAlphaData(on: Boolean) {
        if (on == alphaActive) return
        swapProfileData { alphaActive = on }
    }

    /** The timers stop while the trackers they count into are saved and replaced. */
    private fun swapProfileData(change: () -> Unit) {
        SboTimerManager.beforeTrackerSwap()
        profileFields.forEach(::save)
        change()
        load(profileFields)
        SboTimerManager.afterTrackerSwap()
    }

    /** Saves into the old account's folder, lets [moveFolder] point at the new one, and loads its data. */
    fun switchAccount(moveFolder: () -> Unit) {
        SboTimerManager.beforeTrackerSwap()
        fields.forEach(::save)
        moveFolder()
        // The SkyBlock profiles belong to the old account.
        ProfileData.current = ProfileData.UNASSIGNED
        load()
        SboTimerManager.afterTrackerSwap()
    }
}
