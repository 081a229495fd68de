// Stand-in for Minecraft's Scoreboard: teams and which names belong to them.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        team.getPlayers().forEach(teamsByPlayer::remove);
    }

    /** Moves the name into the team (out of any other); false when it was already there. */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam previous = teamsByPlayer.get(player);
        if (previous == team) return false;
        if (previous != null) removePlayerFromTeam(player, previous);
        teamsByPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }

    /** The team the name belongs to, or null. */
    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team.");
        }
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }
}
