// Stand-in for Minecraft's TicketType: how long a chunk ticket lasts and what it does.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final TicketType PLAYER_LOADING = new TicketType(0L, FLAG_LOADING);

    public boolean persist() { return (flags & FLAG_PERSIST) != 0; }
    public boolean doesSimulate() { return (flags & FLAG_SIMULATION) != 0; }
    public boolean hasTimeout() { return timeout != 0L; }
}
