// Stand-in for Minecraft's PlayerTeam: a named team with its members and friendly-fire rule.
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new HashSet<>();
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    /**
     * Only stores the flag, while Minecraft also tells the scoreboard that the team changed.
     */
    public void setAllowFriendlyFire(boolean allowFriendlyFire) { this.allowFriendlyFire = allowFriendlyFire; }
}
