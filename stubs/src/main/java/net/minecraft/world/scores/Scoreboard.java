// Stand-in for a level's scoreboard: objectives, the one shown in each slot, scores and teams.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    public record Entry(String owner, int value) { }

    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new HashMap<>();
    private final Map<String, Map<String, Integer>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }
    public void addObjective(Objective objective) { objectives.put(objective.name(), objective); }
    public void setDisplayObjective(DisplaySlot slot, Objective objective) { displayed.put(slot, objective); }
    public Objective getDisplayObjective(DisplaySlot slot) { return displayed.get(slot); }

    public void setScore(String owner, String objective, int value) {
        scores.computeIfAbsent(objective, o -> new HashMap<>()).put(owner, value);
    }

    public void resetScore(String owner, String objective) {
        if (objective == null) scores.values().forEach(s -> s.remove(owner));
        else scores.getOrDefault(objective, new HashMap<>()).remove(owner);
    }

    public List<Entry> listPlayerScores(Objective objective) {
        List<Entry> entries = new ArrayList<>();
        scores.getOrDefault(objective.name(), Map.of()).forEach((owner, value) -> entries.add(new Entry(owner, value)));
        return entries;
    }

    public PlayerTeam addPlayerTeam(String name) { return teams.computeIfAbsent(name, PlayerTeam::new); }
    /**
     * Only the player-to-team map is set in this stub, whereas Minecraft first removes the player
     * from their old team, adds them to the team's player set and returns whether they were added.
     */
    public void addPlayerToTeam(String player, PlayerTeam team) { teamOf.put(player, team); }
    public PlayerTeam getPlayersTeam(String player) { return teamOf.get(player); }
}
