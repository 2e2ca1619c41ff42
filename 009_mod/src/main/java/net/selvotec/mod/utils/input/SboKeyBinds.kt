/*
 * Binds each configured key to a mod action and runs that action once per key press, checked on
 * every tick, with an optional per-action cooldown. The actions include warps, posting coordinates
 * to chat, the solver, clearing waypoints and opening the guide. Each Action keeps its own `held`
 * flag and last run time, and only `onTick` changes them. `controlsButton` also builds a button
 * that opens the keybind settings.
 */
package net.selvotec.mod.utils.input

import java.util.concurrent.TimeUnit

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.selvotec.mod.SBOKotlin
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.sphinx.SphinxSolver
import net.selvotec.mod.guis.HubGui
import net.selvotec.mod.settings.categories.Keybinds
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.waypoint.WaypointManager

object SboKeyBinds {
    /**
     * Actions are checked in list order each tick. The key is a lambda, so a changed binding is
     * read on the next tick without rebuilding the list.
     */
    private val actions = listOf(
        Action({ Keybinds.getRareMobWarpKey() }) {
            WaypointManager.warpToRareMob()
        },
        Action({ Keybinds.getGuessWarpKey() }) {
            WaypointManager.warpToGuess()
        },
        Action({ Keybinds.getGeneralWarpKey() }) {
            WaypointManager.warpBoth()
        },
        Action({ Keybinds.getSendCoordsKey() }, 500) {
            val position = Player.getLastPosition()
            // `toInt` truncates toward zero, so a y of 70.4 is sent as 69 and an x of -3.7 is sent
            // as -3.
            Chat.say("x: ${position.x.toInt()}, y: ${position.y.toInt() - 1}, z: ${position.z.toInt()} ")
        },
        Action({ Keybinds.getSphinxSolverKey() }) {
            SphinxSolver.solve()
        },
        Action({ Keybinds.getClearRareMobWorldWaypointsKey() }) {
            WaypointManager.removeRareMobAndWorldWaypoints()
        },
        Action({ Keybinds.getDianaGuideKey() }) {
            // The guide opens only when no screen is shown, so this key does nothing while a menu
            // or chat is open.
            if (SBOKotlin.mc.screen == null) GuideGui.open()
        }
    )


    @JvmStatic
    fun controlsButton(screen: Screen): Button {
        return Button.builder(Component.translatable("sbo.controls.keybinds")) {
            HubGui.openSettings(Keybinds) { SBOKotlin.mc.setScreen(screen) }
        }
            .tooltip(Tooltip.create(Component.translatable("sbo.controls.keybinds.tooltip")))
            .build()
    }

    fun onTick(event: TickEvent) {
        for (action in actions) {
            val down = KeyInput.isDown(action.key())
            // Fire only on the press edge, respecting the action's cooldown
            if (down && !action.held) {
                val now = System.nanoTime()
                // A null time means the action has never run, so its first press always fires. For
                // example, with a 500 ms (500,000,000 ns) cooldown, a press 300 ms after the last
                // run is skipped.
                if (action.lastRunNanos == null || now - action.lastRunNanos!! >= action.cooldownNanos) {
                    action.lastRunNanos = now
                    action.run()
                }
            }
            // This is updated whether or not the action ran. A held key, or a press blocked by the
            // cooldown, never fires later unless the key is released and pressed again.
            action.held = down
        }
    }

    private class Action(
        val key: () -> String,
        cooldownMs: Long = 0,
        val run: () -> Unit,
    ) {
        val cooldownNanos = TimeUnit.MILLISECONDS.toNanos(cooldownMs)
        var lastRunNanos: Long? = null
        var held = false
    }
}
