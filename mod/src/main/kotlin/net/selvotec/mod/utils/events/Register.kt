/*
 * Keeps commands, chat triggers and cancel triggers in lists and hooks them into Fabric and
 * SBOEvent from the object's init, which runs on the first use of Register. ChatMessageEvent lines
 * run trigger as chat, and overlay lines from Fabric's ALLOW_GAME callback run it as action bar.
 * ChatMessageAllowEvent runs the cancel triggers, which can hide the line.
 */
package net.selvotec.mod.utils.events

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Matcher
import java.util.regex.Pattern
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.minecraft.network.chat.Component
import net.selvotec.mod.utils.TextUtil
import net.selvotec.mod.utils.chat.toFormattedString
import net.selvotec.mod.utils.events.impl.game.ChatMessageAllowEvent
import net.selvotec.mod.utils.events.impl.game.ChatMessageEvent

/**
 * Registers client commands, tick actions and chat triggers. Chat triggers match the §-formatted
 * text of a line first, then its plain text.
 */
object Register {
    private class Command(
        val name: String,
        val aliases: Array<String>,
        val subCommands: String,
        val onTabComplete: ((Array<String>) -> List<String>)?,
        val onCommand: (Array<String>) -> Unit
    )

    /**
     * actionBar lets the trigger also fire for action-bar lines; every trigger fires for chat
     * lines.
     */
    private class ChatTrigger(val regex: Regex, val actionBar: Boolean, val action: (Component, MatchResult) -> Unit)

    /**
     * Uses java.util.regex so the action gets a Matcher; its Boolean result decides whether the
     * line is hidden.
     */
    private class CancelTrigger(val pattern: Pattern, val action: (Component, Matcher) -> Boolean)

    /**
     * Copy-on-write lists let registrations be added while a line is being matched; each loop
     * walks a snapshot.
     */
    private val commands = CopyOnWriteArrayList<Command>()
    private val chatTriggers = CopyOnWriteArrayList<ChatTrigger>()
    private val cancelTriggers = CopyOnWriteArrayList<CancelTrigger>()

    init {
        // Fabric builds a new command tree on each join, so every command is added again then.
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ -> commands.forEach { add(dispatcher, it) } }
        SBOEvent.on<ChatMessageEvent> { trigger(it.message, false) }
        SBOEvent.on<ChatMessageAllowEvent> { event ->
            if (cancelTriggers.isEmpty()) return@on
            val formatted = event.message.toFormattedString()
            val plain = TextUtil.removeFormatting(formatted)
            // any stops at the first trigger that hides the line, so later cancel triggers do not
            // run for it.
            if (cancelTriggers.any { t -> matcher(t.pattern, formatted, plain)?.let { t.action(event.message, it) } == true }) {
                event.isAllowed = false
            }
        }
        ClientReceiveMessageEvents.ALLOW_GAME.register { message, overlay ->
            if (overlay) trigger(message, true)
            // Always true: action-bar lines are only read here, never hidden.
            true
        }
    }

    /**
     * Adds the client command /name (and its aliases). The handler gets the words after the name;
     * onTabComplete gets the words typed before the one being completed.
     */
    fun command(
        name: String,
        aliases: Array<String> = emptyArray(),
        subCommands: String = "",
        onTabComplete: ((Array<String>) -> List<String>)? = null,
        onCommand: (Array<String>) -> Unit
    ) {
        val command = Command(name, aliases, subCommands, onTabComplete, onCommand)
        commands += command
        // Null while no dispatcher is active; the command is then added by the registration
        // callback.
        ClientCommandManager.getActiveDispatcher()?.let { add(it, command) }
    }

    private fun add(dispatcher: CommandDispatcher<FabricClientCommandSource>, command: Command) {
        // The argument node is named after subCommands, or "args" when that is empty; the same
        // name reads the text back.
        val argument = command.subCommands.ifEmpty { "args" }
        for (name in listOf(command.name) + command.aliases) {
            dispatcher.register(
                ClientCommandManager.literal(name)
                    .executes { command.onCommand(emptyArray()); 1 }
                    .then(
                        ClientCommandManager.argument(argument, StringArgumentType.greedyString())
                            .suggests { _, builder ->
                                val words = builder.remaining.split(" ")
                                // Example: remaining "add foo ba" gives partial "ba"; suggestions
                                // start at its offset, onTabComplete gets [add, foo], and only
                                // entries starting with "ba" in any case are offered. A trailing
                                // space makes partial empty, so every entry passes.
                                val partial = words.last()
                                val offset = builder.createOffset(builder.start + builder.remaining.length - partial.length)
                                command.onTabComplete?.invoke(words.dropLast(1).toTypedArray())
                                    ?.filter { it.startsWith(partial, ignoreCase = true) }
                                    ?.forEach { offset.suggest(it) }
                                offset.buildFuture()
                            }
                            .executes { context ->
                                val args = StringArgumentType.getString(context, argument).trim().split(Regex(" +"))
                                // Example: "  a   b " trims to "a   b" and splits into [a, b]; the
                                // filter drops the single empty string left by blank input.
                                command.onCommand(args.filter { it.isNotEmpty() }.toTypedArray())
                                1
                            }
                    )
            )
        }
    }

    /** Runs action every intervalTicks client ticks until it calls the unregister function it is handed. */
    fun onTick(intervalTicks: Int, action: (unregister: () -> Unit) -> Unit) {
        var done = false
        TickScheduler.schedule(TickScheduler.ScheduledTask(intervalTicks) {
            // The handed function sets the captured flag, and the task returns it after each run:
            // true once unregister was called.
            action { done = true }
            done
        })
    }

    /** Runs action for each chat line matching regex; action-bar lines too when triggerOnActionBar. */
    fun onChatMessage(regex: Regex, triggerOnActionBar: Boolean = false, action: (Component, MatchResult) -> Unit) {
        chatTriggers += ChatTrigger(regex, triggerOnActionBar, action)
    }

    /** Runs action for each chat line matching pattern; the line is hidden when it returns true. */
    fun onChatMessageCancelable(pattern: Pattern, action: (Component, Matcher) -> Boolean) {
        cancelTriggers += CancelTrigger(pattern, action)
    }

    private fun trigger(message: Component, actionBar: Boolean) {
        val formatted = message.toFormattedString()
        val plain = TextUtil.removeFormatting(formatted)
        for (trigger in chatTriggers) {
            // Action-bar lines skip triggers registered without triggerOnActionBar.
            if (actionBar && !trigger.actionBar) continue
            // E.g. ^You dug misses "§eYou dug" but matches the plain "You dug"; each trigger fires
            // at most once per line.
            val match = trigger.regex.find(formatted) ?: trigger.regex.find(plain) ?: continue
            trigger.action(message, match)
        }
    }

    /**
     * Returns the Matcher after its successful find, so its groups are ready to read.
     */
    private fun matcher(pattern: Pattern, formatted: String, plain: String): Matcher? =
        pattern.matcher(formatted).takeIf { it.find() } ?: pattern.matcher(plain).takeIf { it.find() }
}
