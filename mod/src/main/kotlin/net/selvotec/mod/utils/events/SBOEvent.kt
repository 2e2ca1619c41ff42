/*
 * Routes Fabric client callbacks through one in-process event bus whose listeners are keyed by
 * event class. init registers each Fabric hook, wraps the callback arguments in an event object
 * and hands it to emit. on adds a prioritised listener to the list for one exact class and returns
 * a closure that removes it. on, emit and every unsubscribe closure share the same per-class
 * mutable lists. Listeners may subscribe before or after init, but no events are emitted until
 * init has registered the hooks.
 */
package net.selvotec.mod.utils.events

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents
import net.fabricmc.fabric.api.event.player.AttackEntityCallback
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import net.selvotec.mod.utils.events.impl.entity.EntityHitEvent
import net.selvotec.mod.utils.events.impl.entity.EntityLoadEvent
import net.selvotec.mod.utils.events.impl.entity.EntityUnloadEvent
import net.selvotec.mod.utils.events.impl.game.ChatMessageAllowEvent
import net.selvotec.mod.utils.events.impl.game.ChatMessageEvent
import net.selvotec.mod.utils.events.impl.game.DisconnectEvent
import net.selvotec.mod.utils.events.impl.game.GameCloseEvent
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.events.impl.game.WorldChangeEvent
import net.selvotec.mod.utils.events.impl.guis.GuiCloseEvent
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickAfter
import net.selvotec.mod.utils.events.impl.guis.GuiMouseClickBefore
import net.selvotec.mod.utils.events.impl.guis.GuiPostRenderEvent
import kotlin.reflect.KClass

object SBOEvent {
    /**
     * As a data class, Listener compares equal by callback and priority, so the unsubscribe
     * closure removes the first entry that matches both.
     */
    private data class Listener(
        val callback: (Any) -> Unit,
        val priority: Int = 1
    )

    /**
     * Listeners are looked up by the event's exact runtime class, so a listener for a supertype
     * never receives subclass events. A class's list is created empty on its first lookup.
     */
    private val listeners = object : ClassValue<MutableList<Listener>>() {
        override fun computeValue(type: Class<*>): MutableList<Listener> {
            return mutableListOf()
        }
    }

    /**
     * Each call registers every Fabric hook once more, and each hook builds a fresh event object
     * per callback.
     */
    fun init() {
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register { mc, world ->
            WorldChangeEvent(mc, world).let(::emit)
        }

        ClientPlayConnectionEvents.DISCONNECT.register { _, client ->
            DisconnectEvent(client).let(::emit)
        }

        ClientLifecycleEvents.CLIENT_STOPPING.register { client ->
            GameCloseEvent(client).let(::emit)
        }

        ClientEntityEvents.ENTITY_LOAD.register { entity, world ->
            EntityLoadEvent(entity, world).let(::emit)
        }

        ClientEntityEvents.ENTITY_UNLOAD.register { entity, world ->
            EntityUnloadEvent(entity, world).let(::emit)
        }

        ClientReceiveMessageEvents.ALLOW_GAME.register { message, overlay ->
            if (overlay) return@register true
            // ChatMessageEvent is emitted before ChatMessageAllowEvent, so its listeners see every
            // non-overlay message, including ones a later listener hides.
            ChatMessageEvent(message).let(::emit)
            // Listeners may clear isAllowed to hide the message, and returning false cancels it.
            // Overlay messages skip both events and are always allowed.
            ChatMessageAllowEvent(message, true).also(::emit).isAllowed
        }

        ClientTickEvents.START_CLIENT_TICK.register { client ->
            TickEvent(client).let(::emit)
        }

        // These hooks belong to one screen instance, so they are attached again each time a screen
        // initialises.
        ScreenEvents.AFTER_INIT.register { client, screen, _, _ ->
            ScreenEvents.remove(screen).register { emit(GuiCloseEvent(client, screen)) }

            // Fires after the screen has drawn, passing the current mouse coordinates to the
            // post-render listeners.
            ScreenEvents.afterExtract(screen).register { renderScreen, drawContext, mouseX, mouseY, _ ->
                emit(GuiPostRenderEvent(renderScreen, drawContext, mouseX, mouseY))
            }

            // Each click is unpacked into its x and y position and button number before being
            // emitted.
            ScreenMouseEvents.beforeMouseClick(screen).register { s, click ->
                val mouseX = click.x()
                val mouseY = click.y()
                val button = click.buttonInfo().button()
                emit(GuiMouseClickBefore(s, mouseX, mouseY, button))
            }

            ScreenMouseEvents.afterMouseClick(screen).register { s, click, consumed ->
                val mouseX = click.x()
                val mouseY = click.y()
                val button = click.buttonInfo().button()
                emit(GuiMouseClickAfter(s, mouseX, mouseY, button))
                // The consumed flag is passed through unchanged, so listeners cannot alter click
                // handling.
                consumed
            }
        }

        // Only entity attacks reach this callback, and each one becomes an EntityHitEvent.
        AttackEntityCallback.EVENT.register { player: Player, world: Level, _, entity: Entity, _ ->
            EntityHitEvent(player, world, entity).let(::emit)
            // PASS lets the attack go ahead, so listeners only observe hits.
            InteractionResult.PASS
        }
    }

    /**
     * The handler is stored against eventType.java, and the list is re-sorted on each insert. For
     * example, priorities 1, 5 and 3 end up ordered 5, 3, 1, and because sortByDescending is
     * stable, equal priorities keep their registration order.
     */
    fun <T : Any> on(eventType: KClass<T>, priority: Int = 1, handler: (T) -> Unit): () -> Unit {
        val specificListeners = listeners[eventType.java]
        // The cast erases T, and it holds because emit only invokes listeners stored under the
        // event's exact runtime class.
        @Suppress("UNCHECKED_CAST")
        val listener = Listener(handler as (Any) -> Unit, priority)

        specificListeners.add(listener)
        // Higher priority listeners run first
        if (specificListeners.size > 1) specificListeners.sortByDescending { it.priority }
        // Calling the returned function unsubscribes this listener.
        return { specificListeners.remove(listener) }
    }

    /**
     * The reified overload supplies T::class, so callers can write on<TickEvent> { ... } without
     * passing the class.
     */
    inline fun <reified T : Any> on(priority: Int = 1, noinline handler: (T) -> Unit): () -> Unit {
        return on(T::class, priority, handler)
    }

    /**
     * Dispatch iterates a snapshot, so a handler that subscribes or unsubscribes mid-dispatch does
     * not disturb the loop, and a listener added during dispatch first receives the next event. An
     * event with no listeners gets an empty list and nothing runs. An exception from a handler
     * propagates out and skips the remaining listeners.
     */
    fun emit(event: Any) {
        val specificListeners = listeners[event.javaClass]
        for (listener in specificListeners.toList()) listener.callback(event)
    }
}
