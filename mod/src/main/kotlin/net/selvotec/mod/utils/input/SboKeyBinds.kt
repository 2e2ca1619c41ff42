/*
 * Fires a fixed list of actions when their configured keys go from up to down, checked once per
 * tick. Each action rereads its key name from settings every tick, so a rebind applies at once. It
 * also builds a button that opens the keybind settings and then returns to the given screen.
 */
package net.selvotec.mod.utils.input

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.selvotec.mod.SBOKotlin.mc
import net.selvotec.mod.diana.guide.GuideGui
import net.selvotec.mod.diana.sphinx.SphinxSolver
import net.selvotec.mod.guis.HubGui
import net.selvotec.mod.settings.categories.Keybinds
import net.selvotec.mod.utils.Player
import net.selvotec.mod.utils.chat.Chat
import net.selvotec.mod.utils.events.impl.game.TickEvent
import net.selvotec.mod.utils.waypoint.WaypointManager

object SboKeyBinds {
    private class Action(val key: () -> String, val cooldownMs: Long = 0, val run: () -> Unit) {
        var held = false
        var lastRun = 0L
    }

    private val actions = listOf(
        Action({ Keybinds.rareMobWarpKey }, run = { WaypointManager.warpToRareMob() }),
        Action({ Keybinds.guessWarpKey }, run = { WaypointManager.warpToGuess() }),
        Action({ Keybinds.generalWarpKey }, run = { WaypointManager.warpBoth() }),
        Action({ Keybinds.sendCoordsKey }, cooldownMs = 500, run = {
            val pos = Player.lastPosition
            Chat.say("x: ${pos.x.toInt()}, y: ${pos.y.toInt() - 1}, z: ${pos.z.toInt()} ")
        }),
        Action({ Keybinds.sphinxSolverKey }, run = { SphinxSolver.solve() }),
        Action({ Keybinds.clearRareMobWorldWaypointsKey }, run = { WaypointManager.removeRareMobAndWorldWaypoints() }),
        Action({ Keybinds.dianaGuideKey }, run = { if (mc.gui.screen() == null) GuideGui.open() }),
    )

    fun onTick(event: TickEvent) {
        for (action in actions) {
            val down = KeyInput.isDown(action.key())
            if (down && !action.held) {
                val now = System.currentTimeMillis()
                // With cooldownMs 500, a press at 1000 ms runs and sets lastRun. A new press at
                // 1300 ms gives 300, below 500, so it is skipped. A press at 1500 ms runs again.
                if (now - action.lastRun >= action.cooldownMs) {
                    action.lastRun = now
                    action.run()
                }
            }
            // held is updated even when the cooldown blocks the run, so keeping the key down past
            // the cooldown never fires it later. The key must be released and pressed again.
            action.held = down
        }
    }

    @JvmStatic
    fun controlsButton(screen: Screen): Button =
        Button.builder(Component.translatable("sbo.controls.keybinds")) {
            HubGui.openSettings(Keybinds) { mc.gui.setScreen(screen) }
        }.tooltip(Tooltip.create(Component.translatable("sbo.controls.keybinds.tooltip"))).build()
}
