/*
 * Bridges Fabric client callbacks into one event bus keyed by event class. `init` registers Fabric
 * hooks that wrap each callback's arguments in an event object and pass it to `emit`. `on`
 * subscribes a callback for one exact event class. Each class has its own listener list, kept in
 * descending priority order. `emit` walks a copy of that list, so callbacks may subscribe or
 * unsubscribe while an event is being dispatched. The chat hook and the mouse-after and attack
 * hooks return values to Fabric; every other hook only emits.
 */
package net.selvotec.mod.utils.events

import kotlin.reflect.KClass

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
import net.selvotec.mod.utils.InputCompatibility
import net.selvotec.mod.utils.events.impl.entity.EntitiyHitEvent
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

object SBOEvent {
    /**
     * The callback is stored with its parameter type erased to Any; listeners with a higher
     * priority run first.
     */
    internal data class Listener(
        val callback: (Any) -> Unit,
        val priority: Int = 1
    )

    /**
     * An empty list is created lazily the first time a class is looked up. Lookup uses the exact
     * runtime class, so a listener registered for a supertype does not receive events of its
     * subclasses.
     */
    private val listeners = object : ClassValue<MutableList<Listener>>() {
        override fun computeValue(type: Class<*>): MutableList<Listener> = ArrayList()
    }

    fun init() {
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register(ClientLevelEvents.AfterClientLevelChange { mc, world ->
            emit(WorldChangeEvent(mc, world))
        })

        ClientPlayConnectionEvents.DISCONNECT.register(ClientPlayConnectionEvents.Disconnect { handler, client ->
            emit(DisconnectEvent(handler, client))
        })

        ClientLifecycleEvents.CLIENT_STOPPING.register(ClientLifecycleEvents.ClientStopping { client ->
            emit(GameCloseEvent(client))
        })

        ClientEntityEvents.ENTITY_LOAD.register(ClientEntityEvents.Load { entity, world ->
            emit(EntityLoadEvent(entity, world))
        })

        ClientEntityEvents.ENTITY_UNLOAD.register(ClientEntityEvents.Unload { entity, world ->
            emit(EntityUnloadEvent(entity, world))
        })

        // Overlay messages skip both events and are always allowed. Any other message first fires
        // ChatMessageEvent, then a ChatMessageAllowEvent that starts with allowed set to true; its
        // final isAllowed is returned to Fabric.
        ClientReceiveMessageEvents.ALLOW_GAME.register(ClientReceiveMessageEvents.AllowGame { message, overlay ->
            if (overlay) return@AllowGame true

            emit(ChatMessageEvent(message))
            val allowEvent = ChatMessageAllowEvent(message, allowed = true)
            emit(allowEvent)

            allowEvent.isAllowed
        })

        ClientTickEvents.START_CLIENT_TICK.register(ClientTickEvents.StartTick { client ->
            emit(TickEvent(client))
        })

        // These hooks are attached to each screen instance as it initializes. GuiCloseEvent
        // reports the scaled size captured at init, not the size at close.
        ScreenEvents.AFTER_INIT.register(ScreenEvents.AfterInit { client, screen, scaledWidth, scaledHeight ->
            ScreenEvents.remove(screen).register(ScreenEvents.Remove {
                emit(GuiCloseEvent(client, screen, scaledWidth, scaledHeight))
            })

            ScreenEvents.afterExtract(screen).register(ScreenEvents.AfterExtract { renderScreen, drawContext, mouseX, mouseY, tickDelta ->
                emit(GuiPostRenderEvent(renderScreen, drawContext, mouseX, mouseY, tickDelta))
            })

            ScreenMouseEvents.beforeMouseClick(screen).register(ScreenMouseEvents.BeforeMouseClick { s, click ->
                val mouseX = click.x()
                val mouseY = click.y()
                val button = InputCompatibility.mouseButton(click.buttonInfo().button())
                emit(GuiMouseClickBefore(s, mouseX, mouseY, button))
            })

            ScreenMouseEvents.afterMouseClick(screen).register(ScreenMouseEvents.AfterMouseClick { s, click, consumed ->
                val mouseX = click.x()
                val mouseY = click.y()
                val button = InputCompatibility.mouseButton(click.buttonInfo().button())
                emit(GuiMouseClickAfter(s, mouseX, mouseY, button))
                // The consumed flag is returned unchanged, so listeners cannot alter it.
                consumed
            })
        })

        AttackEntityCallback.EVENT.register(AttackEntityCallback { player, world, hand, entity, hitResult ->
            emit(EntitiyHitEvent(player, world, hand, entity, hitResult))
            // Returning PASS leaves the attack to other callbacks and to the game's normal
            // handling.
            InteractionResult.PASS
        })
    }

    fun <T : Any> on(eventType: KClass<T>, priority: Int = 1, callback: (T) -> Unit): () -> Unit {
        val callbacks = listeners[eventType.java]
        // The cast is unchecked; the callback only ever receives events whose runtime class is
        // eventType.
        val listener = Listener(callback as (Any) -> Unit, priority)

        callbacks.add(listener)
        // sortByDescending is stable, so listeners with equal priority keep their registration
        // order. For example, adding priorities 1, 5, 1 yields 5, then the first 1, then the
        // second 1.
        if (callbacks.size > 1) callbacks.sortByDescending { it.priority }

        // Removal uses data-class equality on callback and priority. If the same lambda was
        // registered twice with the same priority, this removes the first matching entry.
        return { callbacks.remove(listener) }
    }

    fun emit(event: Any) {
        val callbacks = listeners[event.javaClass]
        // Iterating a copy avoids ConcurrentModificationException when a callback changes the
        // list; such changes take effect from the next emit. A callback that throws stops the
        // listeners after it.
        val snapshot = callbacks.toList()

        for (i in snapshot.indices) {
            snapshot[i].callback(event)
        }
    }

    /**
     * This is a reified shorthand, for example on<TickEvent> { ... }.
     */
    inline fun <reified T : Any> on(priority: Int = 1, noinline callback: (T) -> Unit): () -> Unit =
        on(T::class, priority, callback)
}
