package dev.carmen.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.combat.ComboTestTarget;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

import start.CarmenStart;

/**
 * What of the film sandbox is reachable here: the stage's test targets (no-AI zombies kept moving by their motion),
 * the stage's refusal to rebuild any world but the isolated carmen-film save, and the film start
 * (run with carmen.film in a JVM and run folder of its own) opening that save, building the stage and
 * running the shot's stages.
 */
class FilmSandboxTest {
    private static Zombie target(ServerLevel level, double z, boolean tagged) {
        Zombie zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.setPos(0.5, 65.0, z);
        zombie.setNoAi(true);
        if (tagged) zombie.addTag(ComboTestTarget.TAG);
        level.addFreshEntity(zombie);
        zombie.setDeltaMovement(new Vec3(0.5, 0.0, 0.0));
        return zombie;
    }

    @Test
    void taggedTestTargetsKeepMovingByTheirMotion() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel level = start.server.overworld();
        Zombie tagged = target(level, 5.5, true);
        Zombie plain = target(level, 8.5, false);
        start.tick();
        assertEquals(1.0, tagged.getX(), 1.0E-6);
        assertEquals(0.5, plain.getX(), 1.0E-6);
    }

    @Test
    void theStageRefusesAnyWorldButTheFilmSave() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        player.getInventory().add(new ItemStack(Items.DIAMOND));
        System.setProperty("carmen.film", "true");
        try {
            var refusal = assertThrows(IllegalStateException.class, () -> FilmStage.prepare(player));
            assertEquals("Film setup requires the isolated carmen-film overworld", refusal.getMessage());
        } finally {
            System.clearProperty("carmen.film");
        }
        assertEquals(1, player.getInventory().countItem(Items.DIAMOND));
    }

    /**
     * From the title screen, "open" in the control file loads the carmen-film save; a typed "/pmfilm prepare" builds
     * the stage there and "/pmfilm start" runs the shot through its stages, up to Durandal after the backstab.
     */
    @Test
    @EnabledIfSystemProperty(named = "carmen.film", matches = "true")
    void theFilmStartOpensItsSaveAndRunsTheShot() throws IOException {
        CarmenStart.title();
        Files.writeString(Path.of("film-control.txt"), "open");
        assertEquals("opening", ticked());
        CarmenStart start = CarmenStart.current();
        assertNull(Minecraft.getInstance().screen);
        assertTrue(FilmStage.allowed(start.server));
        start.type("/pmfilm prepare");
        assertEquals("ready", ticked());
        start.type("/pmfilm start");
        String status = status();
        // At the game's pace, one client tick each 50 ms: the film's aim eases toward its target in real time.
        for (int i = 0; i < 160 && !status.equals("durandal") && !status.startsWith("failed"); i++) {
            CarmenStart.step();
            LockSupport.parkNanos(50_000_000L);
            status = status();
        }
        assertEquals("durandal", status);
    }

    /** The film's status after a few ticks of the film start's loop. */
    private static String ticked() throws IOException {
        for (int i = 0; i < 5; i++) CarmenStart.step();
        return status();
    }

    private static String status() throws IOException {
        return Files.readString(Path.of("film-status.txt")).strip();
    }
}
