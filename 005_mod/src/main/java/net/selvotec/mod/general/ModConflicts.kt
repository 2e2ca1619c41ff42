/*
 * At the first world change, this collects the watched mixin targets and failed hooks from
 * MixinHealth. It then looks at each target class for methods that MixinMerged attributes to
 * mixins outside this mod, and traces those mixins to their owning mod through the packages
 * declared in every mod's mixin configs. The resulting Report is kept for the session, saved as
 * indented JSON in the config directory, and announced in chat after a delay only when a hook
 * failed. The command shows it again on demand, and a clickable link uploads a compact copy with
 * the player name, guarded by the sent flag.
 */
package net.selvotec.mod.general

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.mixinbase.MixinHealth
import net.selvotec.mod.utils.Helper
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.http.Http
import net.selvotec.mod.utils.http.SboApi
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * When something fails to inject we get told which mod rewrote that class, so we can say so and say who to ask.
 */
object ModConflicts {
    private const val COMMAND = "sboconflicts"
    private const val FILE_NAME = "mod-conflicts.json"
    private const val NOTICE_DELAY_MS = 5_000L
    /**
     * MAX_TEXT trims mod ids, versions and fallback package names. MAX_SUSPECTS caps how many
     * distinct mods are listed per target class.
     */
    private const val MAX_TEXT = 64
    private const val MAX_SUSPECTS = 50

    /**
     * The saved file is indented for reading. The upload uses compactJson, which leaves out fields
     * that still hold their default value.
     */
    private val json = Json { prettyPrint = true }
    private val compactJson = Json { encodeDefaults = false }

    // Filled in once we have looked at the jars for this session.
    private var report: Report? = null
    /**
     * This is set before build runs, so a build that throws is not retried on later world changes
     * in the same session.
     */
    private var checked = false
    /**
     * Blocks a second upload. It is cleared again whenever the upload fails, so the command can
     * retry.
     */
    private var sent = false

    fun init() {
        Register.command(COMMAND) { show(byHand = true) }
    }

    fun onWorldChange(event: WorldChangeEvent) {
        if (checked) return
        checked = true

        // Any exception is only logged. The report then stays null, and the command tells the
        // player to join a world.
        val result = runCatching { build() }
        result.exceptionOrNull()?.let {
            SBOKotlin.logger.warn("[ModConflicts] could not check for mod conflicts", it)
        }

        val built = result.getOrNull() ?: return
        report = built
        save(built)
        // The notice waits NOTICE_DELAY_MS after the world change, and only appears when at least
        // one hook failed.
        if (built.failed.isNotEmpty()) Helper.sleep(NOTICE_DELAY_MS) { show(byHand = false) }
    }

    /**
     * Which of our mixins failed, and for each one, which mods also target that class.
     */
    private fun build(): Report {
        val mixinOwners = mixinPackages()
        val targets = MixinHealth.watchedTargets()

        // Targets whose class cannot be loaded by name are dropped. A target with no foreign
        // merged methods still yields an entry with an empty mods list.
        val suspects = targets.mapNotNull { targetClass ->
            val klass = runCatching { Class.forName(targetClass) }.getOrNull() ?: return@mapNotNull null

            // MixinMerged only names the mixin class, so its package is matched against the mods' mixin configs
            val who = klass.declaredMethods
                .mapNotNull { it.getAnnotation(MixinMerged::class.java)?.mixin() }
                .filterNot { it.startsWith("net.selvotec.mod.") }
                .map { modOf(mixinOwners, it) }
                .distinct()
                .take(MAX_SUSPECTS)

            Suspects(target = targetClass, mods = who)
        }

        val failed = MixinHealth.failedHooks().map { FailedHook(it.feature(), it.targetClass(), it.handler()) }
        // A set, so the suspect filter below does a direct membership lookup per target.
        val failedTargets = failed.map { it.target }.toSet()

        return Report(
            sboVersion = versionOf("sbo"),
            mcVersion = versionOf("minecraft"),
            failed = failed,
            // With failures only the suspects on broken targets are kept, otherwise all of them.
            suspects = if (failed.isEmpty()) suspects else suspects.filter { it.target in failedTargets },
        )
    }

    // Every mod that ships a mixin JSON, keyed by the package its classes live in.
    private fun mixinPackages(): Map<String, ModContainer> {
        // If two configs declare the same package, the mod later in allMods order overwrites the
        // earlier one.
        val packages = mutableMapOf<String, ModContainer>()
        for (mod in FabricLoader.getInstance().allMods) {
            val manifest = mod.findPath("fabric.mod.json").orElse(null) ?: continue
            val config = readJson(manifest) ?: continue
            val mixins = config.getAsJsonArray("mixins") ?: continue
            for (entry in mixins) {
                // A mixins entry is either a plain config path or an object with a config key.
                // Objects without that key are skipped.
                val path = if (entry.isJsonPrimitive) entry.asString else entry.asJsonObject.get("config")?.asString ?: continue
                val mixinJson = mod.findPath(path).orElse(null) ?: continue
                val pkg = readJson(mixinJson)?.get("package")?.asString ?: continue
                packages[pkg] = mod
            }
        }
        return packages
    }

    /**
     * Read errors, parse errors and a non-object root all give null, so callers just skip that mod
     * or config.
     */
    private fun readJson(file: Path): JsonObject? =
        runCatching { JsonParser.parseString(Files.readString(file)).asJsonObject }.getOrNull()

    private fun modInfo(mod: ModContainer) = ConflictMod(
        id = mod.metadata.id.take(MAX_TEXT),
        version = mod.metadata.version.friendlyString.take(MAX_TEXT),
    )

    /**
     * Gives "?" when no mod with that id is loaded.
     */
    private fun versionOf(modId: String): String =
        FabricLoader.getInstance().getModContainer(modId).map { it.metadata.version.friendlyString }.orElse("?")

    /**
     * Resolves to config/<dataDir>/mod-conflicts.json under the loader's config directory.
     */
    private fun file() = File(File(FabricLoader.getInstance().configDir.toFile(), DataManager.dataDir), FILE_NAME)

    /**
     * A failed write is only logged. The in-memory report is still used by show and send.
     */
    private fun save(report: Report) = runCatching {
        val file = file()
        file.parentFile.mkdirs()
        file.writeText(json.encodeToString(Report.serializer(), report))
    }.onFailure { SBOKotlin.logger.warn("[ModConflicts] could not save $FILE_NAME", it) }

    // Automatic calls stay quiet when nothing failed.
    private fun show(byHand: Boolean) {
        val current = report
        if (current == null) {
            Chat.chat("§6[SBO] §eJoin a world first, the check runs then.")
            return
        }
        if (current.failed.isEmpty()) {
            if (!byHand) return
            Chat.chat("§6[SBO] §aNo SBO feature is broken by another mod.")
        } else {
            val broken = current.failed.map { it.feature }.distinct().joinToString("§c, §e")
            // Mods are flattened across all kept targets and deduplicated by id and version, so a
            // mod touching several broken classes is named once.
            val suspects = current.suspects.flatMap { it.mods }.distinct()
            val who = suspects.joinToString("§c, §e") { "${it.id} ${it.version}" }.ifEmpty { "unknown" }
            Chat.chat("§6[SBO] §cAnother mod breaks: §e$broken§c. Likely: §e$who§c.")
        }

        if (sent) {
            Chat.chat("§6[SBO] §7Report already sent this session, saved in config/${DataManager.dataDir}/$FILE_NAME.")
            return
        }

        // The saved path is always shown. The click handler calls send, which re-reads the stored
        // report.
        Chat.clickableChat(
            "§6[SBO] §7Saved in config/${DataManager.dataDir}/$FILE_NAME. §e§l[Send report]",
            "Sends this report to the SBO Discord so we can fix it, only SBO's versions and the mods changing the same game code go along",
        ) { send() }
    }

    private fun send() {
        val current = report ?: return
        // sent is set before the request starts, so repeated clicks during a pending request do
        // not post twice.
        if (sent) return
        sent = true
        // Only the copy carries the player name, so the stored report keeps player null.
        val payload = current.copy(player = Player.name)

        SboApi.modConflicts(compactJson.encodeToString(Report.serializer(), payload))
            .toJsonObject { response ->
                if (Http.getBoolean(response, "Success")) Chat.chat("§6[SBO] §aReport sent, thanks!")
                else {
                    // A response without a true Success field counts as a failure and allows a
                    // retry.
                    sent = false
                    Chat.chat("§6[SBO] §cThe report could not be sent, try again later with /$COMMAND.")
                }
            }
            .error {
                sent = false
                Chat.chat("§6[SBO] §cThe report could not be sent, try again later with /$COMMAND.")
            }
    }

    /**
     * Example: with owners "a.mixin" and "a.mixin.sub" and class "a.mixin.sub.FooMixin", both
     * match via the trailing dot and "a.mixin.sub" wins. Without an owner, id is "unknown" and
     * version holds the mixin's package, such as "x.y" for "x.y.FooMixin".
     */
    private fun modOf(mixinOwners: Map<String, ModContainer>, mixinClass: String): ConflictMod {
        // Longest package wins, otherwise a parent package would mask the right mod.
        val owner = mixinOwners.entries
            .filter { mixinClass.startsWith("${it.key}.") }
            .maxByOrNull { it.key.length }
            ?.value
        if (owner != null) return modInfo(owner)
        return ConflictMod(id = "unknown", version = mixinClass.substringBeforeLast('.').take(MAX_TEXT))
    }

    @Serializable
    data class ConflictMod(val id: String, val version: String)

    @Serializable
    data class FailedHook(val feature: String, val target: String, val handler: String)

    /**
     * This same shape is written to the file and sent over the network.
     */
    @Serializable
    data class Report(
        // Only set on the copy that gets sent.
        val player: String? = null,
        val sboVersion: String,
        val mcVersion: String,
        val failed: List<FailedHook>,
        val suspects: List<Suspects>,
    )

    /**
     * mods is empty when no foreign mixin merged into the target class.
     */
    @Serializable
    data class Suspects(val target: String, val mods: List<ConflictMod>)
}
