/*
 * Checks that both mods start, and checks the helpers for commands with aliases and suggestions,
 * chat triggers, cancelable chat lines, tick intervals, clickable chat actions and listener
 * priorities. All tests share one launched game.
 */
package net.selvotec.mod

import net.fabricmc.loader.api.FabricLoader
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.Register
import net.selvotec.mod.utils.events.SBOEvent
import net.selvotec.mod.utils.events.TickScheduler
import net.selvotec.mod.utils.events.impl.game.TickEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.regex.Pattern

class StartTest {
    private val host = TestHost.also { it.mc }

    @Test
    fun bothModsStart() {
        val ids = FabricLoader.getInstance().allMods.map { it.metadata.id }
        assertTrue(ids.containsAll(listOf("sbo", "render-chest")), ids.toString())
        assertEquals("1.0.0", SBOKotlin.version)
        // The start registered the clickable-action command.
        assertTrue("__sbo_run_clickable_action" in host.suggest("__sbo"))
    }

    @Test
    fun commandsRunWithArgumentsAndAliasesAndSuggest() {
        val calls = mutableListOf<List<String>>()
        // The suggestion lambda offers yes and no only while no argument is complete, so
        // "sbotestcmd y" gets yes and "sbotestcmd yes n" gets nothing.
        Register.command("sbotestcmd", arrayOf("sbotc"), "yes|no", { args -> if (args.isEmpty()) listOf("yes", "no") else emptyList() }) {
            calls += it.toList()
        }
        host.type("sbotestcmd")
        // The alias runs the same action. The doubled space yields no empty argument, so the
        // arguments are yes and please.
        host.type("sbotc yes  please")
        assertEquals(listOf(emptyList(), listOf("yes", "please")), calls)
        assertEquals(listOf("yes"), host.suggest("sbotestcmd y"))
        assertEquals(emptyList<String>(), host.suggest("sbotestcmd yes n"))

        // A command the mod does not register goes to the server with its slash and does not reach
        // the callback.
        host.type("warp hub")
        assertEquals("/warp hub", host.sent.last())
        assertEquals(2, calls.size)
    }

    @Test
    fun chatTriggersMatchFormattedOrPlainTextAndActionBarOnlyWhenAsked() {
        val formatted = mutableListOf<String>()
        val plain = mutableListOf<String>()
        val bar = mutableListOf<String>()
        Register.onChatMessage(Regex("^§9Party §8> (.+?): (.*)$")) { _, m -> formatted += m.groupValues[2] }
        Register.onChatMessage(Regex("^Profile ID: (\\w+)$")) { _, m -> plain += m.groupValues[1] }
        Register.onChatMessage(Regex("^Mana (\\d+)$"), triggerOnActionBar = true) { _, m -> bar += m.groupValues[1] }

        // The party pattern contains colour codes, so it matches the formatted text. The profile
        // pattern matches the text with its codes removed. Only the trigger with
        // triggerOnActionBar sees action-bar lines, so the action-bar Profile ID is not captured.
        host.serverChat("§9Party §8> §b[MVP§c+§b] Steve§f: hi")
        host.serverChat("§eProfile ID: §babc123")
        host.serverChat("Profile ID: def456", actionBar = true)
        host.serverChat("§bMana 120", actionBar = true)

        assertEquals(listOf("hi"), formatted)
        assertEquals(listOf("abc123"), plain)
        assertEquals(listOf("120"), bar)
    }

    @Test
    fun cancelableTriggerHidesTheLine() {
        // Returning true hides the line: the Griffin message is dropped and the Rabbit one is
        // kept.
        Register.onChatMessageCancelable(Pattern.compile("^Autopet equipped your (.+)!")) { _, m -> m.group(1).contains("Griffin") }
        host.serverChat("§cAutopet §eequipped your §7[Lvl 100] Griffin§e!")
        host.serverChat("Autopet equipped your Rabbit!")
        assertFalse(host.chat.any { it.contains("Griffin") })
        assertTrue(host.chat.last().contains("Rabbit"))
    }

    @Test
    fun tickActionsRunAtTheirIntervalUntilUnregisteredAndSleepWaits() {
        var runs = 0
        // The action runs once within 5 ticks and unregisters itself on its second run, so 20 more
        // ticks leave runs at 2. sleep(200) has not fired after 3 ticks but has after 5, which
        // fits 50 ms per tick.
        Register.onTick(5) { unregister -> if (++runs == 2) unregister() }
        var slept = false
        TickScheduler.sleep(200) { slept = true }
        host.ticks(3)
        assertFalse(slept)
        host.ticks(2)
        assertTrue(slept)
        assertEquals(1, runs)
        host.ticks(20)
        assertEquals(2, runs)
    }

    @Test
    fun clickableChatRunsItsActionOnceAndIgnoresMalformedIds() {
        var clicks = 0
        // A second click on the same line does nothing. A run command with an id that is not a
        // UUID puts no error in chat.
        Chat.clickableChat("§6[SBO] §eClick me", "hover") { clicks++ }
        host.click("Click me")
        host.click("Click me")
        assertEquals(1, clicks)
        host.type("__sbo_run_clickable_action not-a-uuid")
        assertFalse(host.chat.any { it.contains("error", ignoreCase = true) })
    }

    @Test
    fun higherPriorityListenersRunFirstAndUnsubscribeStops() {
        val order = mutableListOf<String>()
        val low = SBOEvent.on<TickEvent>(priority = 0) { order += "low" }
        val high = SBOEvent.on<TickEvent>(priority = 5) { order += "high" }
        // One tick with both listeners records high before low. Once both unsubscribe, the next
        // tick adds nothing.
        host.ticks(1)
        low()
        high()
        host.ticks(1)
        assertEquals(listOf("high", "low"), order)
    }
}
