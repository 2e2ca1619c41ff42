/*
 * Asks the Medal app, over HTTP, to save a clip titled after a rare drop. Each drop method goes
 * through save, which checks the Drops settings and waits the capture delay before posting.
 * testClip posts at once and reports the outcome in chat. Both paths end in request, which sends
 * the title and clip duration as JSON and hands back a single success flag.
 */
package net.selvotec.mod.utils.medal

import com.google.gson.JsonObject
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.settings.categories.Drops
import net.selvotec.mod.settings.categories.Drops.MedalDrop
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.http.Http

/**
 * Saves clips in the Medal desktop app through its local API, on the drops chosen in the Drops
 * settings. The app's address comes from the system property `sbo.medal`.
 */
object MedalIntegration {
    private val base: String get() = System.getProperty("sbo.medal", "http://localhost:12665").trimEnd('/')

    /**
     * One lowercase name per MedalDrop entry, in enum order, for use as clip names.
     */
    val CLIP_NAMES: List<String> = MedalDrop.entries.map { it.name.lowercase() }

    fun saveWoolClip() = save(MedalDrop.SHIMMERING_WOOL)
    fun saveMantiCoreClip() = save(MedalDrop.MANTI_CORE)
    fun saveFatefulStingerClip() = save(MedalDrop.FATEFUL_STINGER)
    fun saveChimeraClip() = save(MedalDrop.CHIMERA)
    fun saveBrainFoodClip() = save(MedalDrop.BRAIN_FOOD)
    fun saveLootingClip() = save(MedalDrop.LOOTING_7)
    fun saveWashedUpSouvenirClip() = save(MedalDrop.WASHED_UP_SOUVENIR)
    fun saveDwarfTurtleShelmetClip() = save(MedalDrop.DWARF_TURTLE_SHELMET)
    fun saveCrochetTigerPlushieClip() = save(MedalDrop.CROCHET_TIGER_PLUSHIE)
    fun saveAntiqueRemediesClip() = save(MedalDrop.ANTIQUE_REMEDIES)
    fun saveCretanUrnClip() = save(MedalDrop.CRETAN_URN)
    fun saveDaedalusStickClip() = save(MedalDrop.DAEDALUS_STICK)
    fun saveMinosRelicClip() = save(MedalDrop.MINOS_RELIC)
    fun saveBraidedFeatherClip() = save(MedalDrop.BRAIDED_GRIFFIN_FEATHER)
    fun saveMythologicalDyeClip() = save(MedalDrop.MYTHOLOGICAL_DYE)
    fun saveMythTheFishClip() = save(MedalDrop.MYTH_THE_FISH)
    fun saveCrownOfGreedClip() = save(MedalDrop.CROWN_OF_GREED)
    fun saveHiltOfRevelationsClip() = save(MedalDrop.HILT_OF_REVELATIONS)

    /**
     * Does nothing unless Medal clips are on and this drop is among the chosen ones. The post is
     * scheduled medalCaptureDelayMs later through TickScheduler, and its outcome is ignored.
     */
    private fun save(drop: MedalDrop) {
        if (!Drops.medalEnabled || drop !in Drops.medalClips) return
        TickScheduler.sleep(Drops.medalCaptureDelayMs.toLong()) { request(drop.label) {} }
    }

    /** Saves a clip now, named after the drop given (or a test clip), and tells how it went. */
    fun testClip(name: String?) {
        // The name is matched against the enum names, ignoring case. A null name or one that
        // matches nothing gives the label "SBO Test Clip".
        val label = name?.let { n -> MedalDrop.entries.firstOrNull { it.name.equals(n, true) }?.label } ?: "SBO Test Clip"
        request(label) { ok -> Chat.chat(if (ok) "§6[SBO] §aMedal saved the clip \"$label\"." else "§6[SBO] §cMedal did not answer. Is it running?") }
    }

    /**
     * done receives the response's success flag. On a request error it is logged, and done
     * receives false, so callers see one outcome either way.
     */
    private fun request(title: String, done: (Boolean) -> Unit) {
        val body = JsonObject().apply {
            addProperty("title", title)
            addProperty("duration", Drops.medalClipDurationSeconds)
        }
        Http.post("$base/clip", body.toString())
            .result { done(it.isSuccessful) }
            .error { SBOKotlin.logger.warn("[sbo] Medal clip failed: ${it.message}"); done(false) }
    }
}
