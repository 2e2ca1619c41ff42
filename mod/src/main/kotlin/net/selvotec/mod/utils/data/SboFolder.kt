package net.selvotec.mod.utils.data

import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.outputStream
import net.fabricmc.loader.api.FabricLoader
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import org.slf4j.LoggerFactory

/**
 * Every SBO file lives in the folder of the Minecraft account that uses it. The files from before
 * the account folders are backed up once, and every account listed in legacy-accounts.txt gets a
 * copy of them on its first start; the accounts that got one are written to legacy-owner.txt.
 * Every other account starts with an empty folder, and the old files stay in place.
 */
object SboFolder {
    private val logger = LoggerFactory.getLogger("sbo")
    private const val SOUNDS = "sounds"
    private const val OWNER_FILE = "legacy-owner.txt"
    private const val LEGACY_ACCOUNTS = "legacy-accounts.txt"

    /** Name of an account folder: a uuid without dashes, in lower case */
    private val ACCOUNT_FOLDER = Regex("[0-9a-f]{32}")
    private val configDir: Path get() = FabricLoader.getInstance().configDir
    /**
     * The old "SBO" folder is renamed or merged into "sbo" the first time root is read, and the
     * case test runs only then.
     */
    val root: Path by lazy { normalizeConfigDir("sbo", configDir, "SBO", "sbo",  isCaseSensitive(configDir)) }
    @Volatile var uuid: String = ""
        private set
    private var accountDir: Path? = null
    /**
     * The folder is cached after the first read, so it keeps pointing at the account from migrate
     * or switchAccount until one of them runs again.
     */
    val account: Path get() = accountDir ?: root.resolve(uuid).also { accountDir = it }
    val accountRelative: String get() = configDir.relativize(account).toString().replace(File.separatorChar, '/')
    /** Whether this account owns the old SBO files of the instance */
    fun ownsLegacyFiles(): Boolean = account == root || ownsLegacyFiles(root, uuid)
    /** Whether the uuid is listed in the owner file of the root */
    internal fun ownsLegacyFiles(root: Path, uuid: String): Boolean = uuid in owners(root)
    private fun owners(root: Path) = uuidsIn(root.resolve("legacy-owner.txt"))
    private fun uuidsIn(file: Path) = try {
        Files.readAllLines(file)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
    } catch (_: Throwable) {
        // A missing or unreadable file counts as holding no uuids.
        emptySet()
    }
    private fun addOwner(root: Path, uuid: String) {
        val file = root.resolve(OWNER_FILE)
        // The whole file is rewritten from the set, so a uuid is never listed twice.
        Files.writeString(file, (owners(root) + uuid).joinToString("\n"))
    }

    /** The account of a running session might differ from the config folder chosen on startup */
    fun sameAccount(): Boolean = try {
        // If the uuid cannot be read, the session counts as a different account.
        Player.accountUuid() == uuid
    } catch (_: Throwable) {
        false
    }

    private var switchNoticeShown = false
    fun onWorldChange(event: WorldChangeEvent) {
        // The notice shows at most once per session.
        if (switchNoticeShown || sameAccount()) return
        switchNoticeShown = true
        Chat.chat("§6[SBO] §eYou switched Minecraft accounts in a world. Go back to the main menu to load the SBO settings and data of this account. Until then SBO does not send your Diana stats or sync with the cloud.")
    }

    fun migrate() {
        uuid = Player.accountUuid()
        accountDir = migrate(root, uuid) {
            val game = FabricLoader.getInstance().gameDir
            knownAccounts(root, game)
        }
    }

    /** Points the SboFolder at the account that is running now */
    internal fun switchAccount() {
        uuid = Player.accountUuid()
        accountDir = migrate(root, uuid) { knownAccounts(root, FabricLoader.getInstance().gameDir) }
    }

    /** Makes the folder of the account, with a copy of the old files if this account may have them, and returns it */
    internal fun migrate(root: Path, uuid: String, knownAccounts: () -> Set<String> = { emptySet() }): Path {
        val wanted = root.resolve(uuid)
        // An existing account folder is used as it is, and the owner and account lists are not
        // read or changed.
        if (Files.isDirectory(wanted)) return wanted

        return try {
            Files.createDirectories(root)

            // The copy lives in a temporary folder and lands under the uuid in one move; an abandoned
            // copy from an earlier start is removed first
            val staged = root.resolve("$uuid.copying").takeIf { Files.exists(it) }
            staged?.let { deleteRecursively("sbo", it) }

            // Decisions about who owned a save are only made once, afterwards the owner file speaks
            if (!Files.exists(root.resolve(OWNER_FILE))) {
                if (legacyFiles(root).isNotEmpty()) {
                    // Saves from before the account folders: back them up and note the accounts they may belong to
                    val recoveredAccounts = knownAccounts()
                    backupLegacy(root)
                    // With no uuid found anywhere, only the account starting now may take the old
                    // files.
                    Files.writeString(root.resolve(LEGACY_ACCOUNTS), recoveredAccounts.ifEmpty { setOf(uuid) }.joinToString("\n"))
                    Files.writeString(root.resolve(OWNER_FILE), "")
                } else {
                    Files.writeString(root.resolve(OWNER_FILE), uuid)
                }
            }

            // Only an account of the folder's saved list may share the files, everyone else keeps an empty folder
            if (uuid in uuidsIn(root.resolve(LEGACY_ACCOUNTS)) && uuid !in owners(root)) {
                // Copy instead of moving, so the old files stay in place
                runCatching { copyLegacy(root, uuid) }
                    .onSuccess { addOwner(root, uuid) }
                    .onFailure { error ->
                        logger.error("[sbo] Could not copy the old SBO files for this account, it starts empty", error)
                        // The staged copy is removed so the empty folder below is made in its
                        // place; if that delete fails, the next start clears it before copying.
                        root.resolve("$uuid.copying")
                            .takeIf { Files.exists(it) }
                            ?.let {
                                try {
                                    deleteRecursively("sbo", it)
                                } catch (cleanup: IOException) {
                                    logger.warn("[sbo] Could not delete the unfinished copy $it, the next start tries again", cleanup)
                                }
                            }
                    }
            }

            Files.createDirectories(wanted)
            wanted
        } catch (e: Exception) {
            // If the folder exists anyway, it can still be used
            if (Files.isDirectory(wanted)) wanted else {
                logger.error("[sbo] Could not make the SBO folder of this account, using config/sbo for now", e)
                // Falling back to the root means this account reads and writes the shared old
                // files.
                root
            }
        }
    }

    /** Copies the old SBO files into the folder of the account */
    private fun copyLegacy(root: Path, uuid: String) {
        // Copy into a temporary folder and rename it into place, so a crash does not leave half of the files under the uuid
        val staged = root.resolve("$uuid.copying")
        Files.createDirectories(staged)
        legacyFiles(root).filter { it.fileName.toString() != "backup" }.forEach { top ->
            Files.walk(top).use { paths -> paths.forEach { from ->
                val to = staged.resolve(root.relativize(from).toString())
                // Files.walk lists a folder before its contents, so the parent exists before a
                // file is copied. Files.copy fails on an existing target, which is why a leftover
                // staged folder is removed first.
                if (Files.isDirectory(from)) Files.createDirectories(to) else Files.copy(from, to)
            } }
        }
        // Both folders share a parent, so this is a rename of the whole copy.
        Files.move(staged, root.resolve(uuid))
        logger.info("[sbo] Copied the SBO files from before the account folders into ${root.resolve(uuid)}")
    }

    /** Account uuids found in the json files of .sbo in the game folder and in the SboData.json of the root */
    internal fun knownAccounts(root: Path, gameDir: Path): Set<String> {
        val accounts = mutableSetOf<String>()
        // Keys of the json files in .sbo, up to the first ':'
        val saved = gameDir.resolve(".sbo")
        if (Files.isDirectory(saved)) Files.list(saved).use { paths ->
            paths.filter { it.fileName.toString().endsWith(".json") }.forEach { file ->
                keysOf(file).forEach { accounts.add(it.substringBefore(':')) }
            }
        }
        // Keys of the account lists in SboData.json
        keysOf(root.resolve("SboData.json"), "cloudSync", "customizerAccess", "badgeAccess").forEach { accounts.add(it) }
        // Uuids without dashes, lowered, and only those that can be a folder name
        return accounts
            .map { it.replace("-", "").lowercase() }
            .filter { it.matches(ACCOUNT_FOLDER) }
            .toSet()
    }

    /** Everything in the folder that is not some account's own files */
    private fun legacyFiles(root: Path) =
        Files.list(root).use { paths -> paths.filter { it.fileName.toString().let(::isShared).not() }.toList() }

    private fun isShared(name: String) =
        name == SOUNDS || name == OWNER_FILE || name == LEGACY_ACCOUNTS || name.startsWith(".") || name.substringBefore('.').matches(ACCOUNT_FOLDER)

    /**
     * Zips the legacy files into the backup folder before they get copied to the accounts.
     */
    private fun backupLegacy(root: Path) {
        val files = Files.list(root).use { paths -> paths.filter { it.fileName.toString().let(::isShared).not() }.toList() }
            .filter { it.fileName.toString() != "backup" } // The backup folder itself stays out of the zip
        val backup = Files.createDirectories(root.resolve("backup"))
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
        backup.resolve("SBOBackup_$stamp.zip").outputStream().use { output ->
            ZipOutputStream(output).use { zip ->
                files.forEach { top ->
                    Files.walk(top).use { paths -> paths.filter { Files.isRegularFile(it) }.forEach { file ->
                        zip.putNextEntry(ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')))
                        Files.copy(file, zip)
                        zip.closeEntry()
                    } }
                }
            }
        }
    }

    private fun keysOf(file: Path, vararg objects: String): List<String> = try {
        val json = JsonParser.parseString(Files.readString(file)).asJsonObject
        // Objects that are missing are skipped. Any parse error, or a value that is not an object,
        // empties the result for the whole file.
        val maps = if (objects.isEmpty()) listOf(json) else objects.mapNotNull { json.getAsJsonObject(it) }
        maps.flatMap { it.keySet() }
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * Moves the config folder oldName to newName, merging both when they are different folders.
     * On a case-insensitive file system the rename goes through a temporary folder.
     */
    internal fun normalizeConfigDir(modName: String, baseDir: Path, oldName: String, newName: String, caseSensitive: Boolean): Path {
        val oldDir = baseDir.resolve(oldName)
        val newDir = baseDir.resolve(newName)

        try {
            if (caseSensitive) {
                if (!Files.isDirectory(oldDir)) return newDir
                Files.createDirectories(newDir)
                val success = mergeDirectories(modName, oldDir, newDir)
                cleanupIfSafe(modName, oldDir, success)
                logger.info("[$modName] Merged config folder from $oldDir to $newDir (case-sensitive FS)")
            } else {
                // Names are compared exactly, because on a case-insensitive system
                // Files.isDirectory would also find "sbo" when asked for "SBO".
                if (!hasEntryNamed(baseDir, oldName)) return newDir
                try {
                    // On a case-insensitive system "SBO" and "sbo" can be the same folder; only
                    // distinct folders are merged.
                    if (Files.exists(newDir) && !Files.isSameFile(oldDir, newDir)) {
                        // Both exist as different entries, merge the old one into the new one
                        if (!Files.isDirectory(newDir)) {
                            logger.error("[$modName] Expected directory but found file: $newDir")
                            throw IllegalStateException("$newDir is a file but supposed to be a directory")
                        }
                        val success = mergeDirectories(modName, oldDir, newDir)
                        cleanupIfSafe(modName, oldDir, success)
                        logger.info("[$modName] Merged config folder from $oldDir to $newDir (case-insensitive FS)")
                    }
                    else {
                        // The temporary folder is made only to reserve a unique name and is
                        // deleted at once, because moving a folder onto an existing target fails.
                        // Going through it turns a change of case alone into two real renames.
                        val tempDir = Files.createTempDirectory(baseDir, "${newName}_tmp_")
                        Files.delete(tempDir)

                        try {
                            Files.move(oldDir, tempDir)
                            Files.move(tempDir, newDir)
                            logger.info("[$modName] Renamed config folder from $oldDir to $newDir")
                        } catch (e: IOException) {
                            logger.error("[$modName] Failed during rename via temp dir", e)

                            // If the first move worked, the files sit in the temporary folder and
                            // are put back under the old name.
                            if (Files.exists(tempDir)) {
                                try {
                                    if (!Files.exists(oldDir)) {
                                        Files.move(tempDir, oldDir)
                                    } else {
                                        val rollbackSuccess = mergeDirectories(modName, tempDir, oldDir)
                                        if (rollbackSuccess && isEffectivelyEmpty(tempDir)) {
                                            deleteRecursively(modName, tempDir)
                                        }
                                        else {
                                            logger.warn("[$modName] Rollback incomplete, not deleting $tempDir")
                                        }
                                    }
                                } catch (rollbackError: IOException) {
                                    logger.warn("[$modName] Rollback failed for $tempDir", rollbackError)
                                }
                            }

                            // Rethrown only to reach the warning below; the method still returns
                            // the new folder.
                            throw e
                        }
                    }
                } catch (e: IOException) {
                    logger.warn("[$modName] Failed to normalize case for $oldDir", e)
                }
            }
        } catch (e: IOException) {
            logger.error("[$modName] Failed to normalize config directory: ${e.message}", e)
        }

        return newDir
    }

    internal fun hasEntryNamed(dir: Path, name: String): Boolean {
        // Compares the listed names exactly, including their case
        return Files.isDirectory(dir) && Files.list(dir).use { stream ->
            stream.anyMatch { it.fileName.toString() == name }
        }
    }

    private fun isCaseSensitive(baseDir: Path): Boolean {
        val tempDir: Path = try {
            Files.createTempDirectory(baseDir, "case_test_")
        } catch (e: IOException) {
            // If the test folder cannot be made, the case-sensitive merge path is used.
            return true
        }

        val originalName = "test_" + System.nanoTime()
        val upperFile = tempDir.resolve(originalName.uppercase(Locale.ROOT))
        val lowerFile = tempDir.resolve(originalName.lowercase(Locale.ROOT))

        var isCaseSensitive = false

        try {
            Files.createFile(upperFile)

            // If the lowercase version does not exist, FS is case-sensitive
            isCaseSensitive = !Files.exists(lowerFile)
        } catch (e: IOException) {
            // If either creation or existence check fails,
            // fall back to assuming sensitive
            isCaseSensitive = true
        } finally {
            // Clean up in reverse order
            try { Files.deleteIfExists(upperFile) } catch (_: IOException) {}
            try { Files.deleteIfExists(lowerFile) } catch (_: IOException) {}
            try { Files.deleteIfExists(tempDir) } catch (_: IOException) {}
        }

        return isCaseSensitive
    }

    private fun mergeDirectories(modName: String, from: Path, to: Path): Boolean {
        var success = true

        // Files of the old folder replace files of the same path in the new one. A failed move or
        // mkdir is logged and marks the merge as failed, but the walk goes on.
        Files.walkFileTree(from, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                val target = to.resolve(from.relativize(dir))

                return try {
                    Files.createDirectories(target)
                    FileVisitResult.CONTINUE
                } catch (e: IOException) {
                    success = false
                    logger.warn("[$modName] Failed to create directory $target", e)
                    FileVisitResult.CONTINUE
                }
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                val target = to.resolve(from.relativize(file))
                try {
                    Files.move(file, target, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: IOException) {
                    success = false
                    logger.warn("[$modName] Failed to move $file -> $target", e)
                }
                return FileVisitResult.CONTINUE
            }
        })

        return success
    }

    /**
     * A path that is not a folder counts as empty, and so does a folder holding only empty
     * folders.
     */
    private fun isEffectivelyEmpty(dir: Path): Boolean {
        if (!Files.isDirectory(dir)) return true

        Files.newDirectoryStream(dir).use { stream ->
            for (p in stream) {
                if (Files.isDirectory(p) && isEffectivelyEmpty(p)) {
                    // Recursively check empty subdirectories
                    continue
                }
                return false
            }
        }

        return true
    }

    private fun deleteRecursively(modName: String, dir: Path) {
        // Files first, then the folder that held them
        Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.deleteIfExists(file)
                return FileVisitResult.CONTINUE
            }

            // Runs after the folder's contents are deleted, so the folder is empty by then.
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                Files.deleteIfExists(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }

    /**
     * The old folder is deleted only when every move worked and nothing but empty folders remains.
     */
    private fun cleanupIfSafe(modName: String, dir: Path, success: Boolean) {
        if (success) {
            if (isEffectivelyEmpty(dir)) {
                deleteRecursively(modName, dir)
                logger.info("[$modName] Cleaned up leftover $dir safely")
            }
            else {
                logger.info("[$modName] Migration succeeded but not cleaning up $dir due to leftover files.")
            }
        }
        else {
            logger.warn("[$modName] Migration failed, not deleting $dir")
        }
    }
}
