// Stand-in for NeoForge's explosion events; Detonate carries the blocks the blast affects.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public abstract class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    protected ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    /** Posted once the blast knows what it hits; listeners may remove entries from the block list. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blocks;

        public Detonate(Level level, Explosion explosion, List<Entity> entities, List<BlockPos> blocks) {
            super(level, explosion);
            this.blocks = blocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return blocks;
        }
    }
}
