package net.selvotec.mod.utils.data.cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import net.minecraft.network.chat.Component
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.guis.CloudSyncGui
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.SboKey
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.CloudSlotMeta
import net.selvotec.mod.utils.data.CloudUploadResponse
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.ProfileData
import net.selvotec.mod.utils.data.SboFolder
import net.selvotec.mod.utils.data.configs.sbo.CloudSyncState
import net.selvotec.mod.utils.events.ClickActionManager
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.http.SboApi

/**
 * Keeps the account's data files in its cloud slot. The files go up as an envelope signed with the
 * SBO key (an HMAC over the files and a counter that grows with each upload); a download is applied
 * only once its signature checks out and it is not older than what this PC synced, else the player
 * is asked. Auto Sync uploads what changed here and downloads what changed in the cloud; when both
 * changed, the areas are compared and a side is taken where it is clear, else the player picks one in
 * the Cloud Sync window.
 */
object CloudSync {
    const val SLOT = "sbo"
    /** The settings file (the root config's). */
    const val SETTINGS = "settings.json"
    /** The envelope entry that carries the change times along with the files. */
    const val TIMES = "cloud-times.json"
    private const val SBO_DATA = "SboData.json"
    /** Parts of SboData.json that belong to this PC: the key and the sync state. */
    private val LOCAL_KEYS = listOf("sboKey", "cloudSync")
    private val json = Json { ignoreUnknownKeys = true }

    /** What runs now ("upload", "download", "delete"), or null. */
    @Volatile var busy: String? = null
    @Volatile var autoPaused = false
    /** A download waits for the SBO key to check its signature. */
    @Volatile var downloadWaitingForSignKey = false
    /** Shows notices as toasts while a Cloud Sync window is open, else they go to chat. */
    var toaster: ((kind: String, title: String, message: String) -> Unit)? = null
    /** Told when anything shown in the Cloud Sync window changed. */
    var onChanged: (() -> Unit)? = null
    /** The slot as the server last told it; null when there is none. */
    @Volatile var remote: CloudSlotMeta? = null
    /** Why the last status failed, or null. */
    @Volatile var statusError: String? = null
    val worker: Executor = Executors.newSingleThreadExecutor { Thread(it, "SBO Cloud Sync").apply { isDaemon = true } }

    class Action(val label: String, val run: () -> Unit)
    class Question(val text: String, val actions: List<Action>)
    class Envelope(val files: Map<String, String>, val counter: Long)

    sealed class Check {
        class Ok(val envelope: Envelope, val unsigned: Boolean) : Check()
        class Problem(val question: Question, val needsSignKey: Boolean = false) : Check()
    }

    sealed class CompareResult {
        class Ready(
            val diff: CloudComparison, val local: Map<String, String>, val cloud: Map<String, String>, val version: Int,
            val counter: Long, val unsigned: Boolean, val base: Map<String, String>?, val times: CloudTimes,
        ) : CompareResult()
        class Failed(val message: String) : CompareResult()
    }

    // ---- state

    /** This account's sync state. */
    fun state(): CloudSyncState = DataManager.sboData.cloudSync.getOrPut(Player.accountUuid()) { CloudSyncState() }

    fun syncedSlot(): String? = state().slot

    private fun slot() = syncedSlot() ?: SLOT

    private fun saveState() = DataManager.save(DataManager::sboData)

    fun remember(slot: CloudSlotMeta?) {
        remote = slot
        statusError = null
        changed()
    }

    fun rememberPremium(premium: Boolean) {
        SBOKotlin.mc.execute {
            if (state().premium == premium) return@execute
            state().premium = premium
            saveState()
        }
    }

    fun notSupporter(code: String?, error: String?): Boolean = code == "NOT_SUPPORTER"

    fun pickSlot(slots: List<CloudSlotMeta>): CloudSlotMeta? = slots.firstOrNull { it.slot == slot() }

    fun deliverStatus(slot: CloudSlotMeta?, callback: (CloudSlotMeta?) -> Unit) = SBOKotlin.mc.schedule { callback(slot) }

    // ---- notices

    fun changed() = SBOKotlin.mc.execute { onChanged?.invoke() }

    fun friendly(error: String?): String = if (error.isNullOrBlank()) "the server gave no reason" else error

    /** [kind]: "success", "info", "warning" or "error". */
    fun notify(kind: String, message: String) = SBOKotlin.mc.execute {
        val toast = toaster
        if (toast != null) toast(kind, "Cloud Sync", message)
        else Chat.chat(Component.literal("§6[SBO] ${if (kind == "error") "§c" else "§e"}$message "), openLink())
    }

    /** Asks in chat: each action is a link that runs once. */
    fun ask(text: String, actions: List<Action>) = SBOKotlin.mc.execute {
        val links = actions.map { action ->
            val id = ClickActionManager.registerAction(action.run)
            Chat.textComponent("§a[${action.label}] ", action.label, "/__sbo_run_clickable_action $id")
        }
        Chat.chat(Component.literal("§6[SBO] §e$text "), *(links + openLink()).toTypedArray())
    }

    private fun openLink() = Chat.textComponent("§b[Cloud Sync]", "Opens the Cloud Sync window",
        "/__sbo_run_clickable_action ${ClickActionManager.registerRepeatableAction("cloud-sync") { CloudSyncGui.open() }}")

    fun pauseAuto(reason: String) {
        autoPaused = true
        notify("warning", "Auto Sync paused: $reason")
        changed()
    }

    fun pauseQuietly() {
        autoPaused = true
        changed()
    }

    fun pauseAfterReset() {
        autoPaused = true
        notify("info", "Your cloud save stays as it is. Auto Sync waits until you Upload or Download in Cloud Sync.")
        changed()
    }

    fun resume() {
        autoPaused = false
        changed()
        autoSync()
    }

    private fun keepLocal() {
        pauseQuietly()
        notify("info", "Your local data stays as it is. Auto Sync waits until you Upload or Download in Cloud Sync.")
    }

    // ---- files

    /** The account's data files as they are on disk, without this PC's own parts of SboData.json. */
    fun collectFiles(): Map<String, String> {
        val folder = SboFolder.account
        return (DataManager.fileNames() + SETTINGS).mapNotNull { name ->
            val file = folder.resolve(name)
            if (!Files.exists(file)) return@mapNotNull null
            val text = Files.readString(file)
            name to if (name == SBO_DATA) withoutLocal(text) else text
        }.toMap()
    }

    private fun withoutLocal(text: String): String {
        val tree = JsonParser.parseString(text).asJsonObject
        LOCAL_KEYS.forEach { tree.remove(it) }
        return tree.toString()
    }

    private fun withLocal(text: String): String {
        val tree = JsonParser.parseString(text).asJsonObject
        val own = SboFolder.account.resolve(SBO_DATA).takeIf { Files.exists(it) }?.let { JsonParser.parseString(Files.readString(it)).asJsonObject }
        LOCAL_KEYS.forEach { key -> tree.remove(key); own?.get(key)?.let { tree.add(key, it) } }
        return tree.toString()
    }

    /** The envelope's files without the change times, and those times. */
    fun splitTimes(files: Map<String, String>): Pair<Map<String, String>, Map<String, Long?>> {
        val times = files[TIMES]?.let { text ->
            runCatching { JsonParser.parseString(text).asJsonObject.entrySet().associate { it.key to runCatching { it.value.asLong }.getOrNull() } }.getOrNull()
        } ?: emptyMap()
        return (files - TIMES) to times
    }

    fun trackChanges(uuid: String, files: Map<String, String>) = CloudChanges.track(uuid, files)

    /** What the files hold, as one value (the seal and formatting aside). */
    fun hash(files: Map<String, String>): String = CloudDiff.fingerprints(files).toSortedMap().toString().hashCode().toString(16)

    /** Writes [files] into the account folder and loads them. */
    private fun write(files: Map<String, String>) {
        val folder = SboFolder.account
        for ((name, text) in files) {
            if (name != SETTINGS && name !in DataManager.fileNames()) continue
            DataManager.write(folder.resolve(name), if (name == SBO_DATA) withLocal(text) else text)
        }
        DataManager.load()
        SBOKotlin.settings.loadFrom(folder)
    }

    /** Remembers [files] as what this PC and the slot now share. */
    private fun synced(files: Map<String, String>, version: Int, counter: Long, slot: String) {
        val uuid = Player.accountUuid()
        DataManager.saveAll()
        state().apply {
            this.version = version
            this.counter = counter
            this.slot = slot
            hash = hash(collectFiles())
        }
        saveState()
        CloudBase.save(uuid, version, files)
        changed()
    }

    /** Saves the account's data files to the backup folder as [tag]_time.json, in the envelope's form. */
    fun backupLocal(tag: String): File? = runCatching {
        val file = File(DataManager.backupDir(), "${tag}_${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}.json")
        file.writeText(envelope(collectFiles(), state().counter, sign = false))
        file
    }.onFailure { SBOKotlin.logger.warn("[CloudSync] backup failed: ${it.message}") }.getOrNull()

    /** The backups on this PC, newest first. */
    fun backups(): List<File> = DataManager.backupDir().listFiles { f -> f.name.endsWith(".json") }.orEmpty().sortedByDescending { it.name.removeSuffix(".json").takeLast(15) }

    /** Loads a backup's files as this PC's data. */
    fun loadBackup(file: File) {
        val files = runCatching { parseEnvelope(file.readText()).files }.getOrElse {
            notify("error", "SBO could not read ${file.name}.")
            return
        }
        backupLocal("BeforeBackup")
        write(splitTimes(files).first)
        notify("success", "Loaded the backup ${file.name}.")
        changed()
    }

    // ---- envelope

    private fun signature(files: Map<String, String>, counter: Long, key: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        mac.update("$counter\n".toByteArray())
        files.toSortedMap().forEach { (name, text) -> mac.update("$name\u0000$text\u0000".toByteArray()) }
        return mac.doFinal().joinToString("") { "%02x".format(it) }
    }

    /** The envelope as text; signed with the SBO key when one is set. */
    internal fun envelope(files: Map<String, String>, counter: Long, sign: Boolean = true): String = JsonObject().apply {
        addProperty("counter", counter)
        add("files", JsonObject().also { o -> files.forEach { (k, v) -> o.addProperty(k, v) } })
        val key = SboKey.get()
        if (sign && key.isNotEmpty()) addProperty("signature", signature(files, counter, key))
    }.toString()

    private fun parseEnvelope(data: String): Envelope {
        val tree = JsonParser.parseString(data).asJsonObject
        return Envelope(tree.getAsJsonObject("files").entrySet().associate { it.key to it.value.asString }, tree.get("counter")?.asLong ?: 0L)
    }

    /**
     * Whether the downloaded [data] may be applied: it must carry a signature that matches its files
     * under the SBO key (or [allowUnsigned] be set for one without), and its counter must not be below
     * the one this PC last synced from [from] (unless [allowOlder]). Else the player is asked.
     */
    fun verified(data: String, allowOlder: Boolean, allowUnsigned: Boolean, from: String): Check {
        val keep = Action("Keep mine") { keepLocal() }
        val envelope = runCatching { parseEnvelope(data) }.getOrElse {
            return Check.Problem(Question("SBO could not read this cloud save, so it is not loaded.", listOf(keep)))
        }
        val signed = runCatching { JsonParser.parseString(data).asJsonObject.get("signature")?.asString }.getOrNull()
        val key = SboKey.get()
        return when {
            signed == null && !allowUnsigned -> Check.Problem(Question("This cloud save is not signed, so SBO cannot tell it was made by SBO. Load it anyway?",
                listOf(Action("Load anyway") { download(from, false, allowOlder, true) }, keep)))
            signed != null && key.isEmpty() -> Check.Problem(Question("Set your SBO key, SBO needs it to check this cloud save.",
                listOf(Action("Check again") { onSboKeySet() })), needsSignKey = true)
            signed != null && signed != signature(envelope.files, envelope.counter, key) -> Check.Problem(Question(
                "This cloud save was changed outside SBO, so it is not loaded.", listOf(Action("Upload mine") { upload(true) }, keep)))
            !allowOlder && from == syncedSlot() && envelope.counter < state().counter -> Check.Problem(Question(
                "This cloud save is older than the data this PC last synced. Load it anyway?",
                listOf(Action("Load anyway") { download(from, false, true, allowUnsigned) }, keep)))
            else -> Check.Ok(envelope, signed == null)
        }
    }

    // ---- steps

    fun fetchStatus(callback: (CloudSlotMeta?) -> Unit) {
        val handle = SboApi.cloudStatus()
        handle.result(FetchStatusResponseHandler(handle, true, callback)).error {
            statusError = "The cloud did not answer: ${it.message}"
            changed()
            callback(null)
        }
    }

    fun download(from: String = slot(), auto: Boolean = false, allowOlder: Boolean = false, allowUnsigned: Boolean = false) {
        if (busy != null) return
        busy = "download"
        changed()
        val finish = {
            busy = null
            changed()
        }
        val handle = SboApi.cloudDownload(from)
        handle.result(DownloadResponseHandler(handle, true, auto, finish, allowOlder, allowUnsigned, from)).error {
            finish()
            if (auto) pauseAuto("download failed: ${it.message}") else notify("error", "Download failed: ${it.message}")
        }
    }

    /** Makes the verified cloud save this PC's data. */
    fun apply(envelope: Envelope, version: Int, auto: Boolean, from: String) {
        val (files, cloudTimes) = splitTimes(envelope.files)
        val uuid = Player.accountUuid()
        val times = CloudChanges.latest(CloudChanges.times(uuid), cloudTimes.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
        backupLocal("BeforeDownload")
        write(files)
        synced(files, version, envelope.counter, from)
        CloudChanges.reset(uuid, collectFiles(), times)
        autoPaused = false
        notify("success", if (auto) "Loaded your newer cloud save (version $version)." else "Your cloud save (version $version) is loaded.")
    }

    /** Downloads the slot and compares it with this PC's data; the result comes on the client thread. */
    fun compare(from: String = slot(), decide: Boolean = false, callback: (CompareResult) -> Unit) = SBOKotlin.mc.execute {
        DataManager.saveAll()
        SBOKotlin.settings.save()
        val handle = SboApi.cloudDownload(from)
        handle.result(CompareResponseHandler(handle, true, from, callback, decide)).error { callback(CompareResult.Failed("The cloud did not answer: ${it.message}")) }
    }

    /** Applies the compared files with each area from the side in [sides], then uploads what the cloud lacks. */
    fun applyChoices(ready: CompareResult.Ready, sides: Map<String, CloudSide>) {
        val profile = ProfileData.current
        val merged = CloudProfiles.rejoin(
            CloudDiff.merge(CloudProfiles.view(ready.local, profile), CloudProfiles.view(ready.cloud, profile, ready.local), sides),
            ready.local, ready.cloud, profile,
        ).mapValues { (name, text) -> if (ProfileData.isProfileFile(name)) unsealed(text) else text }
        val uuid = Player.accountUuid()
        backupLocal("BeforeCompare")
        write(merged)
        synced(ready.cloud, ready.version, ready.counter, slot())
        CloudChanges.reset(uuid, collectFiles(), CloudChanges.latest(ready.times.pc, ready.times.cloud.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()))
        autoPaused = false
        if (hash(merged) != hash(ready.cloud)) upload(false) else notify("success", "Your data and your cloud save are the same now.")
    }

    /** A joined tracker's seal no longer fits it; the next save seals it again. */
    private fun unsealed(text: String): String =
        runCatching { JsonParser.parseString(text).asJsonObject.apply { remove("seal") }.toString() }.getOrDefault(text)

    /**
     * Uploads this PC's data. [force] replaces the cloud save even when another PC changed it since
     * (after a copy of the old save in the backup folder); else the server answers a conflict.
     */
    fun upload(force: Boolean) {
        if (busy != null) return
        busy = "upload"
        changed()
        DataManager.saveAll()
        SBOKotlin.settings.save()
        val slot = slot()
        val (body, files, counter) = uploadBody(force)
        val send = {
            val handle = SboApi.cloudUpload(slot, body)
            handle.toJson<CloudUploadResponse>(true) { uploaded(it, files, counter, slot) }.error {
                busy = null
                changed()
                notify("error", "Upload failed: ${it.message}")
            }
        }
        if (!force) {
            send()
            return
        }
        var sent = false
        val once = { if (!sent) { sent = true; send() } }
        val old = SboApi.cloudDownload(slot)
        old.result { BackupOldSaveHandler(old, true)(it); once() }.error { once() }
    }

    private fun uploadBody(force: Boolean): Triple<String, Map<String, String>, Long> {
        val files = collectFiles()
        val uuid = Player.accountUuid()
        trackChanges(uuid, files)
        val times = JsonObject().also { o -> CloudChanges.times(uuid).forEach { (k, v) -> o.addProperty(k, v) } }.toString()
        val counter = state().counter + 1
        val body = JsonObject().apply {
            addProperty("data", envelope(files + (TIMES to times), counter))
            addProperty("version", state().version)
            addProperty("force", force)
        }
        return Triple(body.toString(), files, counter)
    }

    private fun uploaded(response: CloudUploadResponse, files: Map<String, String>, counter: Long, slot: String) {
        busy = null
        when {
            response.success -> {
                synced(files, response.version, counter, slot)
                remember(CloudSlotMeta(slot, response.version, 0, System.currentTimeMillis()))
                autoPaused = false
                notify("success", "Uploaded your data to the cloud (version ${response.version}).")
            }
            response.conflict -> {
                autoPaused = true
                notify("warning", "Your cloud save was changed on another PC. Compare them in Cloud Sync.")
            }
            notSupporter(response.code, response.error) -> {
                rememberPremium(false)
                pauseQuietly()
                notify("error", "Cloud Sync is for SBO supporters.")
            }
            else -> notify("error", "Upload failed: ${friendly(response.error)}")
        }
        changed()
    }

    /** Saves a copy of the cloud save in the backup folder, then deletes it. */
    fun backupAndDelete() {
        if (busy != null) return
        busy = "delete"
        changed()
        val handle = SboApi.cloudDownload(slot())
        handle.result(BackupSlotDeleteHandler(handle, true)).error {
            busy = null
            changed()
            notify("error", "Your cloud save was not deleted: ${it.message}")
        }
    }

    /** Deletes the cloud slot; this PC's data counts as synced, so Auto Sync does not upload it again at once. */
    fun delete() {
        val handle = SboApi.cloudDelete(slot())
        handle.toJson<CloudUploadResponse>(true) { response ->
            if (response.success) {
                state().apply {
                    version = 0
                    hash = hash(collectFiles())
                }
                saveState()
                CloudBase.clear(Player.accountUuid())
                remember(null)
                notify("success", "Your cloud save was deleted. A copy is in the backup folder.")
            } else notify("error", "Your cloud save was not deleted: ${friendly(response.error)}")
        }.error { notify("error", "Your cloud save was not deleted: ${it.message}") }
    }

    /**
     * Auto Sync's decision on the status of [slot] (on the worker): upload what changed only here,
     * download what changed only in the cloud, and compare when both changed.
     */
    fun autoDecide(slot: CloudSlotMeta?) {
        if (!autoOn()) return
        val files = runCatching { collectFiles() }.getOrElse { return }
        trackChanges(Player.accountUuid(), files)
        val state = state()
        val localChanged = hash(files) != state.hash
        val cloudChanged = slot != null && slot.version != state.version
        when {
            cloudChanged && localChanged -> compare(slot!!.slot, true) { result ->
                when {
                    result is CompareResult.Ready && result.diff.autoDecided -> applyChoices(result, result.diff.auto.associate { it.path.first() to it.side })
                    result is CompareResult.Ready -> {
                        autoPaused = true
                        ask("Your data changed on this PC and in the cloud. Pick which to keep in Cloud Sync.", listOf(Action("Compare") { CloudSyncGui.open() }))
                    }
                    result is CompareResult.Failed -> pauseAuto(result.message)
                }
            }
            cloudChanged -> SBOKotlin.mc.execute { download(slot!!.slot, auto = true) }
            localChanged -> SBOKotlin.mc.execute { upload(false) }
        }
    }

    private fun autoOn(idle: Boolean = true): Boolean = !autoPaused && (!idle || busy == null) && state().autoSync != false && SboKey.get().isNotEmpty() &&
        !DataManager.alphaActive && SboFolder.sameAccount()

    /** Asks for the status, then lets autoDecide act on it. */
    private fun autoSync() {
        if (!autoOn()) return
        val handle = SboApi.cloudStatus()
        handle.result(OnSkyBlockProfileResponseHandler(handle, true)).error { SBOKotlin.logger.warn("[CloudSync] status failed: ${it.message}") }
    }

    // ---- hooks

    fun onWorldChange(event: WorldChangeEvent) = autoSync()

    fun onDisconnect(event: DisconnectEvent) = autoSync()

    fun onSkyBlockProfile() = autoSync()

    /** The game closes: what changed here goes up now, as no later tick would hand over an answer. */
    fun onGameClose(event: GameCloseEvent) {
        // An upload still on its way may lack the last changes, so this one goes up all the same.
        if (!autoOn(idle = false) || state().premium == false) return
        try {
            DataManager.saveAll()
            SBOKotlin.settings.save()
            if (hash(collectFiles()) == state().hash) return
            val slot = slot()
            val (body, files, counter) = uploadBody(false)
            val text = SboApi.cloudUploadNow(slot, body).body?.string() ?: return
            val response = json.decodeFromString<CloudUploadResponse>(text)
            if (response.success) synced(files, response.version, counter, slot)
            SBOKotlin.logger.info("[CloudSync] upload at close: ${if (response.success) "version ${response.version}" else friendly(response.error)}")
        } catch (e: Exception) {
            SBOKotlin.logger.warn("[CloudSync] upload at close failed: ${e.message}")
        }
    }

    fun onAccountSwitch() {
        autoPaused = false
        downloadWaitingForSignKey = false
        remote = null
        statusError = null
        changed()
    }

    /** The SBO key was set: asks for the status again, and a download waiting for the key goes on. */
    fun onSboKeySet() {
        val handle = SboApi.cloudStatus()
        handle.result(OnSboKeySetResponseHandler(handle, true)).error { notify("error", "The cloud did not answer: ${it.message}") }
    }
}
