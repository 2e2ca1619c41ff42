/*
 * Drives the burrow features with fake particle packets, chat lines, item use and ticks through
 * TestHost. Particles make burrow waypoints and chat lines for dug burrows advance chains. Dust
 * trails become arrow guesses and a spade's particle curve becomes a guess. The render events are
 * collected as strings to check what would be drawn. The @BeforeEach puts the player in a hub
 * lobby with the spade in hand and clears waypoints, and the @AfterEach removes the area's tab
 * entry. The last tests call the rule objects directly with worked coordinates. Settings are
 * global, so any test that flips one restores it in finally.
 */
package net.selvotec.mod.diana

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.fabricmc.fabric.api.event.player.UseItemCallback
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.core.component.DataComponents
import net.minecraft.nbt.CompoundTag
import net.minecraft.resources.Identifier
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.client.DeltaTracker
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData
import net.selvotec.mod.TestHost
import net.selvotec.mod.diana.burrows.BurrowRoute
import net.selvotec.mod.diana.burrows.ChainTracker
import net.selvotec.mod.diana.burrows.ExpiredChains
import net.selvotec.mod.diana.guesses.ArrowGuessBurrow
import net.selvotec.mod.diana.guesses.PreciseGuessBurrow
import net.selvotec.mod.settings.categories.Burrows
import net.selvotec.mod.settings.categories.Warps
import net.selvotec.mod.utils.SboTimerManager
import net.selvotec.mod.utils.data.DataManager
import net.selvotec.mod.utils.data.configs.sbo.ChainTarget
import net.selvotec.mod.utils.math.SboVec
import net.selvotec.mod.utils.time.TimeUtil
import net.selvotec.mod.utils.waypoint.AdditionalHubWarps
import net.selvotec.mod.utils.waypoint.Waypoint
import net.selvotec.mod.utils.waypoint.WaypointManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID

class BurrowsTest {
    private val host = TestHost.also { it.mc }

    private lateinit var area: UUID

    /** On a hub lobby with the Diana spade in hand, burrows and guesses cleared. */
    @BeforeEach
    fun hubWithSpade() {
        host.join("hub")
        area = host.tab("Area: Hub")
        host.sidebar("§e§lSKYBLOCK")
        val spade = ItemStack("golden_shovel")
        // The custom data id marks the golden shovel as the spade; without it the item is a plain
        // shovel.
        spade.set(DataComponents.CUSTOM_DATA, CustomData.of(CompoundTag().apply { putString("id", "ANCESTRAL_SPADE") }))
        host.mc.player!!.setItemInHand(InteractionHand.MAIN_HAND, spade)
        // Clears burrows through the player command and then clears the rare-mob and world
        // waypoints, so every test starts empty.
        host.type("sboclearburrows")
        WaypointManager.removeRareMobAndWorldWaypoints()
        // Makes the backend report that it collects dug burrows, which the upload test relies on.
        host.backend.collectingBurrows = true
    }

    @AfterEach
    fun leaveTheHubArea() = host.mc.connection!!.handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket(listOf(area)))

    private fun particle(type: String, x: Double, y: Double, z: Double, count: Int, speed: Float) =
        host.mc.connection!!.handleParticleEvent(ClientboundLevelParticlesPacket(type, x, y, z, 0f, 0f, 0f, speed, count))

    private fun at(x: Double, y: Double, z: Double) = host.mc.player!!.setPos(x, y, z)

    /** What one world frame draws. */
    private fun drawn() = LevelRenderContext().also { LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(it) }.submitNodeCollector().submitted

    /**
     * Each waypoint becomes "name x y z", so lists compare as plain strings.
     */
    private fun waypoints(type: String) = WaypointManager.getWaypointsOfType(type).map { "${it.name} ${it.x} ${it.y} ${it.z}" }

    /** A trail of dust from the block above [from], two blocks long toward [to]. */
    private fun arrow(from: SboVec, to: SboVec) {
        val dx = to.x - from.x
        val dz = to.z - from.z
        // For the first test's trail, from -20 69 130 to 35 71 48, dx is 55 and dz is -82, so the
        // length is about 98.7.
        val length = Math.sqrt(dx * dx + dz * dz)
        // Five particles sit 0, 0.5, 1, 1.5 and 2 blocks along the unit direction, starting at the
        // block's centre 1.5 above it. The last one lands near -18.4, 70.5, 128.8.
        for (i in 0..4) particle("dust", from.x + 0.5 + dx / length * i / 2, from.y + 1.5, from.z + 0.5 + dz / length * i / 2, 1, 0f)
        // Three ticks let the trail be read as an arrow.
        host.ticks(3)
    }

    @Test
    fun burrowParticlesMakeAWaypointDiggingRemovesItAndItsArrowGuessIsTheChainsNextStep() {
        at(-21.0, 70.0, 129.0)
        particle("enchant", -19.5, 70.1, 130.5, 5, 0.05f)
        particle("dripping_lava", -19.5, 70.1, 130.5, 2, 0.01f)
        // Particles at 70.1 over block centre -19.5, 130.5 give a waypoint on the block below, -20
        // 69 130.
        assertEquals(listOf("Treasure -20 69 130"), waypoints("burrow"))

        host.serverChat("§eYou dug out a Griffin Burrow! §7(1/3)")
        // The dig message removes the waypoint of the burrow that was dug.
        assertEquals(emptyList<String>(), waypoints("burrow"))
        arrow(SboVec(-20, 69, 130), SboVec(35, 71, 48))
        // the arrow points at the possible burrow spot 35 71 48, the chain's second step
        assertEquals(listOf("Arrow Guess 35 71 48"), waypoints("arrow"))
        // The dig was step 1 of 3, so the guessed spot is step 2.
        assertEquals(2, ChainTracker.stepAt(SboVec(35, 71, 48))?.step)
    }

    @Test
    fun aSpadeUseGivesAGuessWhereItsParticleCurveComesDown() {
        at(100.0, 70.0, 0.0)
        // Fires the spade use so the particles that follow are read as its answer.
        UseItemCallback.EVENT.invoker().interact(host.mc.player!!, host.mc.level!!, InteractionHand.MAIN_HAND)
        // x grows by 2 per sample and y by t - 0.05t². The samples stop at t = 9, still rising,
        // one before the peak at t = 10, so the guess must extrapolate the fall.
        for (t in 0..9) particle("dripping_lava", 100.5 + 2 * t, 71.62 + t - 0.05 * t * t, 0.5, 2, -0.5f)
        host.ticks(3)
        assertTrue(PreciseGuessBurrow.spadeAnswered)
        assertEquals(listOf("Guess 145 69 0"), waypoints("guess"))
    }

    @Test
    fun theRouteLeadsToTheNearestBurrowDrawnAsALineFromTheEyeAndFromAfarCountsTheWarps() {
        at(0.0, 70.0, 0.0)
        particle("crit", 10.5, 70.1, 0.5, 3, 0.01f)
        // Crit particles are expected to label a burrow "Mob" and enchanted hit ones "Start".
        particle("enchanted_hit", 40.5, 70.1, 0.5, 4, 0.01f)
        val context = LevelRenderContext()
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context)
        val drawn = context.submitNodeCollector().submitted
        assertTrue("text \"Mob\" at 10.5 70.5 0.5" in drawn && "text \"Start\" at 40.5 70.5 0.5" in drawn, drawn.toString())
        // The route line starts at the eye, 70 plus the 1.62 eye height, and goes to the nearer
        // burrow 10 blocks off rather than the one 40 blocks off.
        assertEquals("line 0.0 71.6 0.0 -> 10.5 69.5 0.5 #ffff5555", drawn.last())

        // 180 blocks to the first, 276 to the second, which lies by the hub warp: that one first
        host.type("sboclearburrows")
        val byTheHubWarp = Waypoint("Start", 5, 70, 5, "burrow", 0)
        WaypointManager.addWaypoint(Waypoint("Mob", 200, 70, 20, "burrow", 0))
        WaypointManager.addWaypoint(byTheHubWarp)
        at(200.0, 70.0, 200.0)
        assertEquals(byTheHubWarp, WaypointManager.nextTarget())
    }

    @Test
    fun warpKeysSendTheNearestAllowedWarpAndClearDropsRareMobAndWorldWaypoints() {
        // An arrow guess at step 2 gives warpToGuess a target.
        WaypointManager.addWaypoint(Waypoint("Arrow Guess", 60, 72, -59, "arrow", 2))
        at(200.0, 70.0, 200.0)
        // The warps are sent only after a tick, so the check waits one.
        WaypointManager.warpToGuess()
        host.serverChat("Party > [MVP+] Alex: x: -150, y: 70, z: 90 Minos Inquisitor")
        // Only the party message holds a rare mob: warpBoth adds only the museum warp for it.
        host.serverChat("Bob: x: 1, y: 2, z: 3")
        WaypointManager.warpBoth()
        host.ticks(1)
        assertEquals(listOf("/warp hub", "/warp museum"), host.sent.takeLast(2))

        at(-148.0, 70.0, 90.0)
        WaypointManager.warpToRareMob()
        host.ticks(1)
        assertEquals("/warp museum", host.sent.last())
        // Standing two blocks from the rare mob, no warp is closer. The last sent command is still
        // the earlier museum warp, and chat explains why.
        assertTrue(host.chat.last().contains("No warp is closer than you are"))

        WaypointManager.removeRareMobAndWorldWaypoints()
        assertEquals(emptyList<String>(), waypoints("rareMob") + waypoints("world"))
        // The clear leaves arrow guesses in place.
        assertEquals(listOf("Arrow Guess 60 72 -59"), waypoints("arrow"))
    }

    @Test
    fun theWarpKeysSendOnlyAnAllowedWarp() {
        val allowed = Warps.allowedWarps
        // With the museum taken out of the allowed warps, the next nearest allowed warp, castle,
        // is sent.
        Warps.allowedWarps = allowed - AdditionalHubWarps.MUSEUM
        try {
            host.serverChat("Party > [MVP+] Alex: x: -150, y: 70, z: 90 Minos Inquisitor")
            at(200.0, 70.0, 200.0)
            WaypointManager.warpToRareMob()
            host.ticks(1)
            assertEquals("/warp castle", host.sent.last())
        } finally {
            Warps.allowedWarps = allowed
            WaypointManager.removeRareMobAndWorldWaypoints()
        }
    }

    @Test
    fun dugBurrowSpotsAreUploadedWhileTheBackendCollects() {
        at(142.0, 77.0, 22.0)
        particle("enchanted_hit", 142.5, 77.1, 22.5, 4, 0.01f)
        // The burrow's particles are at 77.1, so the dug spot is recorded one block lower, 142 76
        // 22.
        host.serverChat("You dug out a Griffin Burrow! (1/4)")
        val uploads = { host.backend.requests.count { it.contains("/burrowUpload") } }
        // batched: sent every 1200 ticks once the server said it collects
        host.tickUntil { "GET /burrowsCollecting" in host.backend.requests }
        Thread.sleep(200)
        // After the backend was asked whether it collects, 1200 ticks reach the next batch.
        host.ticks(1200)
        host.tickUntil { "142 76 22" in host.backend.burrowDigs }
        assertTrue("142 76 22" in host.backend.burrowDigs)

        // Once the backend stops collecting, an upload request is still counted, but the new dig
        // must not be among the recorded digs.
        host.backend.collectingBurrows = false
        at(-96.0, 73.0, -12.0)
        particle("enchanted_hit", -95.5, 73.1, -11.5, 4, 0.01f)
        host.serverChat("You dug out a Griffin Burrow! (2/4)")
        val sent = uploads()
        host.ticks(1200)
        host.tickUntil { uploads() > sent }
        assertFalse("-96 72 -12" in host.backend.burrowDigs)
    }

    @Test
    fun aDugBurrowCountsIntoEachTrackerAndRunsItsPlayTime() {
        // A lambda re-reads the trackers on each call instead of holding the objects read before
        // the dig.
        val trackers = { listOf(DataManager.dianaTrackerMayorData, DataManager.dianaTrackerTotalData, DataManager.dianaTrackerSessionData) }
        val burrows = trackers().map { it.items.TOTAL_BURROWS }
        val times = trackers().map { it.items.TIME }
        host.serverChat("You dug out a Griffin Burrow! (1/4)")
        Thread.sleep(50)
        // The sleep lets 50 ms of wall time pass, so each tracker's TIME is expected to grow by at
        // least that much.
        host.ticks(20)
        assertEquals(burrows.map { it + 1 }, trackers().map { it.items.TOTAL_BURROWS })
        trackers().map { it.items.TIME }.zip(times).forEach { (now, before) -> assertTrue(now >= before + 50, "$before -> $now") }
    }

    @Test
    fun aDigAfterThePlayTimePausedShowsAtOnceInTheLootTracker() {
        // Zeroed so that two digs must show as "2".
        DataManager.dianaTrackerMayorData.items.TOTAL_BURROWS = 0
        host.serverChat("You dug out a Griffin Burrow! (1/4)")
        // Nothing counted for the AFK timeout: the play time pauses, and with it the tracker's timed redraw.
        listOf(SboTimerManager.timerMayor, SboTimerManager.timerSession, SboTimerManager.timerTotal).forEach { it.pause() }
        host.ticks(2)
        host.serverChat("You dug out a Griffin Burrow! (2/4)")
        host.ticks(1)
        // Extracts the HUD once; texts is a flat list with each label followed by its value.
        host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
        val hud = host.mc.gui.hud.texts
        assertEquals("2", hud[hud.indexOf("Burrows") + 1], hud.toString())
    }

    @Test
    fun aChainEndingWithNothingNearOrAFailedArrowAsksForTheSpade() {
        // Reads the subtitle and clears it, so each check sees only the title from the latest
        // event.
        fun asked() = host.mc.gui.subtitle?.string.also { host.mc.gui.subtitle = null }
        host.mc.gui.subtitle = null
        at(142.0, 77.0, 22.0)
        particle("enchanted_hit", 142.5, 77.1, 60.5, 4, 0.01f)
        host.serverChat("You finished the Griffin burrow chain! (4/4)")
        host.ticks(1)
        // A burrow 38 blocks off lies within Chain End Title Distance (90): no title.
        assertEquals(null, asked())
        // Clearing removes the nearby burrow, so the next chain end finds nothing near and asks
        // for the spade.
        host.type("sboclearburrows")
        host.serverChat("You finished the Griffin burrow chain! (4/4)")
        host.ticks(1)
        assertEquals("§7the chain ended", asked())

        // The failed-arrow titles show only with this on.
        Burrows.showTitleWhenFailure = true
        try {
            // Each arrow follows a fresh dig so it belongs to a chain step.
            host.serverChat("You dug out a Griffin Burrow! (1/4)")
            // An arrow pointing off the hub's island: no block can hold the next burrow.
            arrow(SboVec(240, 70, 0), SboVec(260, 70, 0))
            assertEquals("§7the arrow guess failed", asked())
            // An arrow whose blocks, 60 72 -59 and 110 74 -61, lie further apart than the particles show.
            host.serverChat("You dug out a Griffin Burrow! (1/4)")
            arrow(SboVec(10, 69, -60), SboVec(60, 69, -60))
            assertEquals("§7the guesses are too far apart", asked())
        } finally {
            Burrows.showTitleWhenFailure = false
        }
    }

    @Test
    fun withAvoidDeadMobHitboxABurrowBehindAMobShowsOnlyTheFacesThatCanBeHitPastIt() {
        at(12.0, 65.0, -58.0)
        particle("enchant", 10.5, 65.1, -59.5, 5, 0.05f)
        particle("enchanted_hit", 10.5, 65.1, -59.5, 4, 0.01f)
        // The mob stands between the player at 12, 65, -58 and the burrow block spanning 10 to 11
        // on x and -60 to -59 on z.
        val mob = LivingEntity(host.mc.level!!).apply { setPos(11.5, 64.0, -58.8) }
        host.mc.level!!.addEntity(mob)
        try {
            // Without the setting, the full box is drawn from the block corner 10 64 -60.
            assertTrue(drawn().any { it.startsWith("box 10.0 64.0 -60.0") }, drawn().toString())
            Burrows.avoidDeadMobHitbox = true
            // The top and the south side, past the mob's west edge.
            assertEquals(3, drawn().count { it.startsWith("face") }, drawn().toString())
            // With the setting, faces replace the full box.
            assertFalse(drawn().any { it.startsWith("box 10.0 64.0 -60.0") })
        } finally {
            Burrows.avoidDeadMobHitbox = false
            host.mc.level!!.removeEntity(mob.id)
        }
    }

    /** A burrow's particles by the player, then its dig: step [step] of a chain. */
    private fun dig(burrow: SboVec, step: String) {
        // Stands one block east of the burrow and one above it, so its particles are close by.
        at(burrow.x + 1, burrow.y + 1, burrow.z)
        particle("crit", burrow.x + 0.5, burrow.y + 1.1, burrow.z + 0.5, 3, 0.01f)
        host.serverChat("You dug out a Griffin Burrow! ($step)")
    }

    @Test
    fun aNewArrowReplacesOnlyTheGuessesOfItsOwnChain() {
        dig(SboVec(142, 76, -20), "1/4")
        arrow(SboVec(142, 76, -20), SboVec(142, 76, 22))
        dig(SboVec(-96, 72, -60), "4/5")
        arrow(SboVec(-96, 72, -60), SboVec(-96, 72, -12))
        // Each arrow belongs to a different chain, so the second does not replace the first
        // chain's guess.
        assertEquals(listOf("Arrow Guess 142 76 22", "Arrow Guess -96 72 -12"), waypoints("arrow"))
        host.ticks(40)
        // Both chains are still active after 40 ticks.
        assertEquals(2, ChainTracker.activeChains())
    }

    @Test
    fun withShowChainStepAGuessIsLabelledWithItsStepAndTheChainsLength() {
        Burrows.showChainStep = true
        try {
            dig(SboVec(0, 69, 48), "2/10")
            arrow(SboVec(0, 69, 48), SboVec(35, 71, 48))
            // The dig was step 2 of 10, so the arrow's guess is labelled as step 3 of the same
            // length.
            assertTrue(drawn().any { it.startsWith("text \"Arrow Guess (3/10)\"") }, drawn().toString())
        } finally {
            Burrows.showChainStep = false
        }
    }

    @Test
    fun theChainsOverlayShowsThePendingStartsSimplyAndEachChainsStepInFull() {
        fun hud(): List<String> {
            // Two ticks before the HUD extraction let the overlay update.
            host.ticks(2)
            host.mc.gui.extractRenderState(DeltaTracker.ONE, true, true)
            return host.mc.gui.hud.texts
        }
        Burrows.ongoingChainsDisplay = true
        try {
            at(12.0, 70.0, -58.0)
            // A burrow seen but not dug counts as one pending start.
            particle("enchanted_hit", 10.5, 70.1, -59.5, 4, 0.01f)
            dig(SboVec(-150, 70, 40), "2/10")
            arrow(SboVec(-150, 70, 40), SboVec(-150, 70, 90))
            val simple = hud()
            assertEquals("1", simple[simple.indexOf("Pending Start") + 1], simple.toString())
            assertFalse("Chain 1" in simple, simple.toString())
            Burrows.simpleChainsOverlayMode = false
            // After switching to full mode, 20 ticks let the overlay rebuild before it is read.
            host.ticks(20)
            val full = hud()
            // In full mode the chain row reads step 3 of 10, one past the dig.
            assertEquals("3/10", full[full.indexOf("Chain 1") + 1], full.toString())
        } finally {
            Burrows.ongoingChainsDisplay = false
            Burrows.simpleChainsOverlayMode = true
        }
    }

    @Test
    fun subGuessesAreLabelledPossibleOnlyWithShowTextOnSubGuess() {
        Burrows.showArrowSubGuesses = true
        try {
            at(-21.0, 70.0, 129.0)
            host.serverChat("You dug out a Griffin Burrow! (1/4)")
            // An arrow along z -59 toward larger x gives sub guesses as well as the main one.
            arrow(SboVec(0, 69, -59), SboVec(60, 72, -59))
            val labels = { drawn().filter { it.startsWith("text") } }
            assertFalse(labels().any { "Possible" in it }, labels().toString())
            Burrows.showTextOnSubGuess = true
            // Sub guesses are labelled "Possible" only once this setting is on.
            assertTrue(labels().any { "Possible" in it }, labels().toString())
        } finally {
            Burrows.showArrowSubGuesses = false
            Burrows.showTextOnSubGuess = false
        }
    }

    // Rules the jobs rest on

    @Test
    fun anArrowPointsOnlyAtPossibleSpotsAheadOnItsLineNearestFirst() {
        // Three points one block apart along +x at z -59.5 make a direction with no sideways part.
        val trail = listOf(SboVec(0.5, 70.5, -59.5), SboVec(1.5, 70.5, -59.5), SboVec(2.5, 70.5, -59.5))
        // 10 69 -60, 60 72 -59 and 110 74 -61 lie ahead (the last one block off the line); 60 72 -30 lies aside
        assertEquals(listOf(SboVec(10, 69, -60), SboVec(60, 72, -59), SboVec(110, 74, -61)), ArrowGuessBurrow.candidates(trail))
        // The reversed trail points toward negative x, so none of its candidates lies ahead at x
        // above 2.
        assertEquals(emptyList<SboVec>(), ArrowGuessBurrow.candidates(trail.reversed()).filter { it.x > 2 })
        // Two equal points give no direction and no candidates.
        assertEquals(emptyList<SboVec>(), ArrowGuessBurrow.candidates(listOf(trail[0], trail[0])))
    }

    @Test
    fun theLastStepIsTheChainEndAndOnlyTheNearestBurrowToItCounts() {
        val dug = SboVec(0, 70, 0)
        // Digging step 3 of 4 makes step 4, the last step, the chain end.
        ChainTracker.onBurrowDug(3, 4, dug)
        ChainTracker.onArrowGuess(dug.add(1.0, 0.0, 0.0), listOf(SboVec(50, 70, 0)))
        assertTrue(ChainTracker.isChainEnd(SboVec(52, 70, 0), "arrow"))
        // 52 70 0, two blocks from the candidate, counts as the end; 80 70 0, thirty blocks away,
        // does not.
        assertFalse(ChainTracker.isChainEnd(SboVec(80, 70, 0), "arrow"))

        WaypointManager.addWaypoint(Waypoint("Start", 51, 70, 0, "burrow", 0))
        WaypointManager.addWaypoint(Waypoint("Mob", 55, 70, 0, "burrow", 0))
        assertTrue(ChainTracker.isChainEnd(SboVec(51, 70, 0), "burrow"))
        // Of the two burrows near the end, only the nearest, 51 70 0, counts as the chain end.
        assertFalse(ChainTracker.isChainEnd(SboVec(55, 70, 0), "burrow"))
    }

    @Test
    fun aChainEndIsVisitedAfterTheBurrowsAroundItOnlyWhenSoSet() {
        val dug = SboVec(0, 70, 300)
        ChainTracker.onBurrowDug(2, 3, dug)
        // Step 2 of 3 is dug, so the arrow's candidate at 20 70 300 is the chain end.
        ChainTracker.onArrowGuess(dug, listOf(SboVec(20, 70, 300)))
        val end = Waypoint("Arrow Guess", 20, 70, 300, "arrow", 3)
        val other = Waypoint("Mob", 50, 70, 300, "burrow", 0)
        WaypointManager.addWaypoint(end)
        WaypointManager.addWaypoint(other)
        // With chain ends last, which is on by default, the burrow 50 blocks off comes before the
        // end that is only 20 off.
        assertEquals(other, BurrowRoute.first(SboVec(0, 70, 300), listOf(end, other)))
        Warps.chainEndsLast = false
        try {
            assertEquals(end, BurrowRoute.first(SboVec(1.0, 70.0, 300.0), listOf(end, other)))
        } finally {
            Warps.chainEndsLast = true
        }
    }

    @Test
    fun aChainTargetIsTakenOnlyOnceItsChainIsOlderThan30MinutesAndTakesItsWholeArrowWithIt() {
        val now = TimeUtil.currentTimeMillis()
        val old = now - 31 * 60_000L
        DataManager.sboData.chainTargets = listOf(
            ChainTarget(1, 70, 1, 2, 4, old), ChainTarget(9, 70, 9, 2, 4, old), ChainTarget(5, 70, 5, 3, 4, now - 29 * 60_000L))
        // The 29-minute target is not yet old enough to take.
        assertFalse(ExpiredChains.take(SboVec(5, 70, 5)))
        assertTrue(ExpiredChains.take(SboVec(1, 70, 1)))
        // Taking the old target at 1 70 1 also drops 9 70 9, also 31 minutes old, so only the
        // young target is left.
        assertEquals(listOf(SboVec(5, 70, 5)), DataManager.sboData.chainTargets.map { SboVec(it.x, it.y, it.z) })
        // 9 70 9 went with the first take, so it can no longer be taken.
        assertFalse(ExpiredChains.take(SboVec(9, 70, 9)))
    }

    @Test
    fun aSpadeCurveThatNeverComesDownGivesNoGuess() {
        // y is 72 + t + 0.1t², which rises faster at every sample and never comes down to 69.
        val rising = (0..5).map { SboVec(0.5 + it, 72.0 + it + 0.1 * it * it, 0.5) }
        assertNull(PreciseGuessBurrow.guess(rising, 69.0))
        // The first three samples alone give no guess either.
        assertNull(PreciseGuessBurrow.guess(rising.take(3), 69.0))
    }

    @Test
    fun theSpadesMusicSoundIsMutedInTheHubButOtherSoundsPlay() {
        // A fixed sound with the given id, volume 1, pitch 0.5 and a position in the hub.
        fun sound(id: String) = object : SoundInstance {
            override fun getIdentifier() = Identifier("minecraft", id)
            override fun getVolume() = 1f
            override fun getPitch() = 0.5f
            override fun getX() = 3.0
            override fun getY() = 70.0
            override fun getZ() = 3.0
        }
        val played = host.mc.soundManager.played
        // Cleared first, so the list holds only these two plays.
        played.clear()
        host.mc.soundManager.play(sound("music_disc.cat"))
        host.mc.soundManager.play(sound("block.note_block.harp"))
        // Only the harp is recorded, formatted as id, volume, pitch and position; the music disc
        // sound is muted in the hub.
        assertEquals(listOf("minecraft:block.note_block.harp 1.0 0.5 at 3.0 70.0 3.0"), played.toList())
    }
}
