/*
 * At client start, this code builds a report of its own mixin hooks that failed to apply and of
 * the outside mixins merged into the game classes it watches, then saves it as JSON under the
 * config folder. Each outside mixin class is traced back to a loaded mod by matching its package
 * against the mixin config packages listed in every mod's fabric.mod.json. One report is kept for
 * the session: a world change can schedule a delayed chat notice, and the command shows it on
 * demand. Showing re-saves it with a trimmed settings snapshot and offers a clickable send, and
 * the sent flag blocks a second upload.
 */
package net.selvotec.mod.general

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.customizer.SboCustomizer
import net.selvotec.mod.mixinbase.MixinHealth
import net.selvotec.mod.settings.Settings
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.http.Http
import net.selvotec.mod.utils.http.SboApi
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged

object ModConflicts {
    private const val COMMAND = "sboinforeport";
    private const val FILE_NAME = "info-report.json";
    private const val NOTICE_DELAY_MS = 5000L;

    /**
     * MAX_TEXT caps each id, version or package string in the report; MAX_SUSPECTS caps the mods
     * listed for one target class.
     */
    private const val MAX_TEXT = 64;
    private const val MAX_SUSPECTS = 50;

    /**
     * The pretty printer is for the saved file; the compact encoder omits fields left at their
     * default, so a null player or settings is left out of the uploaded body.
     */
    private val json = Json { prettyPrint = true };
    private val compactJson = Json { encodeDefaults = false };

    //mixin package -> owning mod, built lazily once from every loaded mod's fabric.mod.json
    private val mixinOwners: Map<String, ModContainer> by lazy { mixinPackages() };

    /**
     * Stays null until build succeeds on client start, so the command reports "unavailable" before
     * then or after a failed build.
     */
    private var report: Report? = null;
    /**
     * Set once a notice is scheduled, so at most one automatic notice appears per session.
     */
    private var noticeScheduled = false;
    /**
     * Set before the upload and cleared again on any failure, so a click while a send is pending
     * is ignored but a failed send can be retried.
     */
    private var sent = false;

    /**
     * The command may run before CLIENT_STARTED fires; show handles that through the null report.
     */
    fun init() {
        Register.command(COMMAND) { show(true) };
        ClientLifecycleEvents.CLIENT_STARTED.register {
            // A build failure is only logged and leaves report null.
            val built = runCatching { build() }
                .onFailure { SBOKotlin.logger.warn("[ModConflicts] could not check for mod conflicts", it) }
                .getOrNull()
                ?: return@register;

            report = built;
            // This first save has no settings; they are added each time show runs.
            save(built);
        };
    }

    /**
     * When the report has no failures the flag stays unset, so every later world change checks
     * again.
     */
    fun onWorldChange(@Suppress("unused") event: WorldChangeEvent) {
        if (noticeScheduled) return;

        val failed = report?.failed;
        if (failed.isNullOrEmpty()) return;

        noticeScheduled = true;
        TickScheduler.sleep(NOTICE_DELAY_MS) { show(false) };
    }

    /**
     * Watched names load with initialize set to false, so no static initializers run; names that
     * fail to load are dropped.
     */
    private fun build(): Report {
        val watched = MixinHealth.watchedTargets()
            .mapNotNull { runCatching { Class.forName(it, false, ModConflicts::class.java.classLoader) }.getOrNull() }

        val failed = MixinHealth.failedHooks()
            .map { FailedHook(it.feature(), it.targetClass(), it.handler()) }

        val broken = failed.map { it.target }.toSet()

        // With no failures every watched target is listed; otherwise only broken ones, e.g.
        // watched A and B with only A failed gives suspects for A alone.
        val suspects = watched
            .filter { failed.isEmpty() || it.name in broken }
            .map { target ->
                val mods = target.declaredMethods
                    .mapNotNull { method -> method.getAnnotation(MixinMerged::class.java)?.mixin }
                    .filterNot { it.startsWith("net.selvotec.mod.") }
                    .distinct()
                    .map { mixin -> mixinOwner(mixin)?.let(::modInfo) ?: ConflictMod("unknown", mixin.substringBeforeLast('.').take(MAX_TEXT)) }
                    .distinct()
                    .take(MAX_SUSPECTS)
                    .toList()

                Suspects(target.name, mods)
            }

        return Report(
            sboVersion = versionOf("sbo"),
            mcVersion = versionOf("minecraft"),
            failed = failed,
            suspects = suspects,
        )
    }

    // walks up the packages of the mixin class until one is a known mixin package
    internal fun mixinOwner(mixinClass: String): ModContainer? {
        // Longest prefix first, so the most specific package wins: "a.b.mixin.Foo" tries
        // "a.b.mixin", then "a.b", then "a". At cut 0 the next lastIndexOf gets -1 and returns -1,
        // ending the loop.
        var cut = mixinClass.lastIndexOf('.');
        while (cut >= 0) {
            mixinOwners[mixinClass.substring(0, cut)]?.let { return it };
            cut = mixinClass.lastIndexOf('.', cut - 1);
        }
        return null;
    }

    // maps the package of every mixin config listed in a mod's fabric.mod.json to that mod
    private fun mixinPackages(): Map<String, ModContainer> {
        val owners = HashMap<String, ModContainer>();
        for (mod in FabricLoader.getInstance().getAllMods()) {
            // Mods without a readable fabric.mod.json, without a mixins array, or whose config
            // lacks a package are skipped.
            val metadata = mod.findPath("fabric.mod.json").orElse(null)?.let(::readJson) ?: continue;

            val mixins = metadata.getAsJsonArray("mixins") ?: continue;
            for (element in mixins) {
                // An entry is either a plain config path string or an object carrying it under
                // "config".
                val config = if (element.isJsonPrimitive) element.asString
                else element.asJsonObject.get("config")?.asString ?: continue;

                val pkg = mod.findPath(config).orElse(null)
                    ?.let(::readJson)
                    ?.get("package")?.asString ?: continue;

                // If two mods declare the same package, the one iterated later overwrites the
                // earlier.
                owners[pkg] = mod;
            }
        }

        return owners;
    }

    private fun settings(): JsonObject {
        val gson = Gson();

        // per-account entries are keyed by the account uuid: keep only the current one,
        // drop the key and send the lists as counts
        val account = Player.accountUuid();

        // The key and current COA uuid are removed, and the blacklist is replaced by its size.
        val sbo = gson.toJsonTree(DataManager.sboData).asJsonObject;
        sbo.remove("sboKey");
        sbo.remove("currentCoaUuid");
        sbo.add("partyBlacklist", JsonPrimitive(DataManager.sboData.partyBlacklist.size));

        val sync = JsonObject();
        // The whole cloudSync map is replaced by only the version, autoSync and premium of the
        // current account, or an empty object if it has none.
        DataManager.sboData.cloudSync[account]?.let { entry ->
            sync.add("version", JsonPrimitive(entry.version));
            entry.autoSync?.let { sync.add("autoSync", JsonPrimitive(it)) };
            entry.premium?.let { sync.add("premium", JsonPrimitive(it)) };
        }
        sbo.add("cloudSync", sync);

        // customizerAccess is dropped and re-added only as the current account's own value when
        // present.
        sbo.remove("customizerAccess");
        DataManager.sboData.customizerAccess[account]?.let { sbo.add("customizerAccess", JsonPrimitive(it)) };

        val finder = gson.toJsonTree(DataManager.partyFinderConfigState).asJsonObject;
        // Both lists are sent as counts, not contents.
        finder.add("blockedPlayers", JsonPrimitive(DataManager.partyFinderConfigState.blockedPlayers.size));
        finder.add("viewerFavorites", JsonPrimitive(DataManager.partyFinderConfigState.viewerFavorites.size));

        val payload = JsonObject();
        payload.add("settings", Settings.values());
        payload.add("sboData", sbo);
        payload.add("overlays", gson.toJsonTree(DataManager.overlayData));
        payload.add("sounds", gson.toJsonTree(DataManager.soundSettingsData));
        payload.add("partyFinder", finder);
        payload.add("alphaData", JsonPrimitive(DataManager.alphaActive));

        SboCustomizer.own()?.let { payload.add("ownCustomizer", gson.toJsonTree(it)) };

        return payload;
    }

    // the Gson tree is reparsed into a kotlinx JsonObject for the serialized report
    private fun withSettings(report: Report): Report {
        // Any failure yields null settings, but the report is still saved and can still be sent.
        val settings = runCatching { Json.parseToJsonElement(settings().toString()).jsonObject }
            .onFailure { SBOKotlin.logger.warn("[ModConflicts] could not read the settings for the report", it) }
            .getOrNull();
        return report.copy(settings = settings);
    }

    private fun readJson(path: Path): JsonObject? = runCatching {
        // A decoder from newDecoder throws on malformed UTF-8, and a non-object root throws in
        // asJsonObject; runCatching turns either into null.
        Files.newInputStream(path).use { InputStreamReader(it, Charsets.UTF_8.newDecoder()).use { JsonParser.parseReader(it).asJsonObject } }
    }.getOrNull();

    private fun modInfo(mod: ModContainer) = ConflictMod(mod.metadata.id.take(MAX_TEXT), mod.metadata.version.friendlyString.take(MAX_TEXT));

    /**
     * "?" when no mod with that id is loaded.
     */
    private fun versionOf(id: String) = FabricLoader.getInstance().getModContainer(id)
        .map { it.metadata.version.friendlyString }
        .orElse("?");

    /**
     * Resolves to config/<data dir>/info-report.json, the same path the chat messages print.
     */
    private fun file(): File = File(File(FabricLoader.getInstance().getConfigDir().toFile(), DataManager.getDataDir()), FILE_NAME);

    private fun save(report: Report) {
        runCatching {
            val file = file();
            // The mkdirs result is not checked; a failing write is only logged.
            file.parentFile.mkdirs();
            file.writeText(json.encodeToString(report));
        }.onFailure { SBOKotlin.logger.warn("[ModConflicts] could not save $FILE_NAME", it) };
    }

    /**
     * byHand is true from the command and false from the delayed notice. A quiet call with no
     * failures still re-saves the file but prints nothing.
     */
    private fun show(byHand: Boolean) {
        val report = report;
        if (report == null) {
            Chat.chat("§6[SBO] §eThe mod conflict report is unavailable.");
            return;
        }

        val full = withSettings(report);
        save(full);

        if (full.failed.isEmpty()) {
            if (!byHand) return;
            Chat.chat("§6[SBO] §aNo SBO feature is broken by another mod.");
        } else {
            val features = full.failed.asSequence()
                .map(FailedHook::feature)
                .distinct()
                .joinToString("§c, §e");
            // Mods are merged across all targets and deduplicated; if none were found the text
            // reads "unknown".
            val suspects = full.suspects.asSequence()
                .flatMap(Suspects::mods)
                .distinct()
                .joinToString("§c, §e") { "${it.id} ${it.version}" }
                .ifEmpty { "unknown" };

            Chat.chat("§6[SBO] §cAnother mod breaks: §e$features§c. Likely: §e$suspects§c.");
        }

        // After a send has started or succeeded, only the file path is shown, with no send link.
        if (sent) {
            Chat.chat("§6[SBO] §7Report already sent this session, saved in config/${DataManager.getDataDir()}/$FILE_NAME.");
            return;
        }

        Chat.clickableChat(
            "§6[SBO] §7Saved in config/${DataManager.getDataDir()}/$FILE_NAME. §e§l[Send report]",
            "Sends this report to the SBO Discord so we can fix it: SBO's versions, your SBO settings and the mods changing the same game code",
        ) {
            send();
        };
    }

    /**
     * The report is rebuilt with fresh settings at click time, so it reflects settings changed
     * since it was shown.
     */
    private fun send() {
        val report = report ?: return;
        val full = withSettings(report);
        if (sent) return;

        sent = true;
        val payload = full.copy(player = Player.getName());

        SboApi.infoReport(compactJson.encodeToString(payload)).toJsonObject {
            // Success is judged only by the "Success" field of the reply; a false value or a
            // request error both clear sent so the user can retry.
            if (Http.getBoolean(it, "Success")) {
                Chat.chat("§6[SBO] §aReport sent, thanks!");
            } else {
                sent = false;
                Chat.chat("§6[SBO] §cThe report could not be sent, try again later with /$COMMAND.");
            }
        }.error {
            sent = false;
            Chat.chat("§6[SBO] §cThe report could not be sent, try again later with /$COMMAND.");
        };
    }

    @Serializable
    data class ConflictMod(val id: String, val version: String);

    @Serializable
    data class FailedHook(val feature: String, val target: String, val handler: String);

    @Serializable
    data class Suspects(val target: String, val mods: List<ConflictMod>);

    /**
     * player and settings default to null; build leaves both unset, withSettings fills settings
     * and send fills player.
     */
    @Serializable
    data class Report(
        val player: String? = null,
        val sboVersion: String,
        val mcVersion: String,
        val failed: List<FailedHook>,
        val suspects: List<Suspects>,
        val settings: kotlinx.serialization.json.JsonObject? = null,
    );
}
