// Stand-in for a scoreboard objective: its name and the title shown.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record Objective(String name, Component displayName) {
}
