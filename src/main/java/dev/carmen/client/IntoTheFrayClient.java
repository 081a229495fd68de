/*
 * Runs the client half of a targeting mode. The server's State payload supplies the confirmed
 * target ids and a phase. A tick listener eases an FOV blend and picks a preview target while
 * selecting, and GUI listeners draw a screen tint plus projected markers chained by lines. The
 * static fields hold the targets, the preview and the level and player instances that state
 * belongs to, and a change of either instance clears everything on the next tick. activate and
 * send forward requests carrying the player's yaw and pitch. renderForFilm lets another caller
 * draw the same tint and markers and get counts back.
 */
package dev.carmen.client;

import dev.carmen.client.film.FilmController;
import dev.carmen.combat.AssistedTargeting;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.network.IntoTheFrayNetwork;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class IntoTheFrayClient {
    private static final int SELECTION_TINT = 0x24FF4D60;
    private static final int MARKER_COLOR = 0xFFE52F46;
    /**
     * -1 means no preview target; it is cleared every tick and set again only while selecting
     * finds a living entity.
     */
    private static int previewTarget = -1;
    private static List<Integer> targets = List.of();
    /**
     * These hold the level and player the current state belongs to, compared by identity each tick
     * to detect a world or player change.
     */
    private static Object level, player;
    /**
     * Eases toward 1 while selecting and toward 0 otherwise, and is scaled by 7 into extra FOV
     * degrees.
     */
    private static float fovBlend;

    public static void register(IEventBus bus) {
        bus.addListener(RegisterClientPayloadHandlersEvent.class, event -> event.register(
                IntoTheFrayNetwork.State.TYPE, (payload, context) -> {
                    Minecraft client = Minecraft.getInstance();
                    // Payloads naming a dimension other than the client's current level are
                    // dropped, so targets from another world are never shown.
                    if (client.player == null || client.level == null
                            || !client.level.dimension().identifier().toString().equals(payload.dimension())) {
                        return;
                    }
                    // Recording the current level and player here keeps the next tick's identity
                    // check from wiping the targets just received.
                    level = client.level;
                    player = client.player;
                    targets = payload.targets();
                    IntoTheFray.clientPhase(client.player, payload.phase());
                }));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            Minecraft client = Minecraft.getInstance();
            // Reset client state whenever the world or player instance changes
            if (level != client.level || player != client.player) {
                targets = List.of();
                IntoTheFray.clientPhase(null, 0);
                fovBlend = 0;
                previewTarget = -1;
                level = client.level;
                player = client.player;
            }
            float desired = client.player != null && IntoTheFray.selecting(client.player) ? 1 : 0;
            // Each tick closes 45% of the remaining gap: starting at 0 toward 1 gives 0.45, then
            // 0.6975, then about 0.83, and it never quite reaches the goal.
            fovBlend += (desired - fovBlend) * 0.45F;
            // Cleared before the new pick, so the preview vanishes as soon as selecting ends, the
            // player dies or a screen opens.
            previewTarget = -1;
            // client.player cannot be null here because desired is nonzero only when a player
            // exists.
            if (desired != 0 && client.level != null && client.player.isAlive() && client.screen == null) {
                // Searches every rendered entity with unlimited distance and a filter that accepts
                // any living entity.
                LivingEntity target = AssistedTargeting.select(client.player, client.level.entitiesForRendering(),
                        Double.POSITIVE_INFINITY, 10, living -> true);
                if (target != null) {
                    previewTarget = target.getId();
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(MovementInputUpdateEvent.class, event -> {
            if (IntoTheFray.active(event.getEntity())) {
                // While the mode is active, movement key presses are replaced with empty input, so
                // the player cannot walk.
                event.getInput().keyPresses = Input.EMPTY;
            }
        });
        NeoForge.EVENT_BUS.addListener(ViewportEvent.ComputeFov.class, event -> {
            // Only FOV computed from the configured setting is widened; at full blend this adds 7
            // degrees.
            if (event.usedConfiguredFov()) {
                event.setFOV(event.getFOV() + 7 * fovBlend);
            }
        });
        NeoForge.EVENT_BUS.addListener(IntoTheFrayClient::renderSelectionTint);
        NeoForge.EVENT_BUS.addListener(IntoTheFrayClient::render);
    }

    /**
     * Returns false without sending anything unless a player holds the MIMICRY item in the main
     * hand and has the into_the_fray skill; otherwise it sends a non-select request and returns
     * true.
     */
    public static boolean activate() {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || !client.player.getMainHandItem().is(ModItems.MIMICRY.get())
                || !CallOfCarmenClient.progress.hasSkill("carmen:into_the_fray")) {
            return false;
        }
        send(false);
        return true;
    }

    public static void send(boolean select) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.getConnection() != null) {
            // Nothing is sent without a player and a connection; the request carries the current
            // yaw and pitch.
            ClientPacketDistributor.sendToServer(new IntoTheFrayNetwork.Request(
                    select, client.player.getYRot(), client.player.getXRot()));
        }
    }

    private static void renderSelectionTint(RenderGuiEvent.Pre event) {
        // When the film controller shows its own selection overlay, the normal tint is skipped and
        // renderForFilm can draw it instead.
        if (FilmController.selectionOverlay()) {
            return;
        }
        tint(event.getGuiGraphics());
    }

    /**
     * Returns whether the tint was drawn so renderForFilm can report it.
     */
    private static boolean tint(GuiGraphicsExtractor graphics) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null
                || !client.player.isAlive() || !IntoTheFray.selecting(client.player)) {
            return false;
        }
        graphics.fill(0, 0, client.getWindow().getGuiScaledWidth(),
                client.getWindow().getGuiScaledHeight(), SELECTION_TINT);
        return true;
    }

    /**
     * Returns {1 if tinted else 0, confirmed markers drawn, preview markers drawn}.
     */
    public static int[] renderForFilm(RenderGuiEvent.Pre event) {
        boolean tint = tint(event.getGuiGraphics());
        int[] markers = markers(event.getGuiGraphics(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
        return new int[]{tint ? 1 : 0, markers[0], markers[1]};
    }

    private static void render(RenderGuiEvent.Post event) {
        markers(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
    }

    /**
     * Returns {confirmed, previews}, both zero when the player is missing, dead or not in the
     * mode.
     */
    private static int[] markers(GuiGraphicsExtractor graphics, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.level == null || !client.player.isAlive()
                || !IntoTheFray.active(client.player)) {
            return new int[]{0, 0};
        }
        Camera camera = client.gameRenderer.getMainCamera();
        Matrix4f projection = camera.getViewRotationProjectionMatrix(new Matrix4f());
        Vec3 cameraPos = camera.position();
        int width = client.getWindow().getGuiScaledWidth();
        int height = client.getWindow().getGuiScaledHeight();
        // Holds the last confirmed marker's screen position so consecutive confirmed targets are
        // joined by a line; any skipped target resets it and breaks the chain.
        int[] previous = null;
        int confirmed = 0;
        int previews = 0;
        var visible = new ArrayList<>(targets);
        // The preview is appended after all confirmed ids, so index == targets.size() later
        // identifies it.
        boolean preview = IntoTheFray.selecting(client.player) && client.screen == null && previewTarget != -1;
        if (preview) {
            visible.add(previewTarget);
        }
        // Counts how often each id has already been drawn as confirmed, so a target picked twice
        // gets nested brackets of size 11, then 15.
        var stacks = new HashMap<Integer, Integer>();
        for (int index = 0; index < visible.size(); index++) {
            int id = visible.get(index);
            int stack = stacks.getOrDefault(id, 0);
            Entity entity = client.level.getEntity(id);
            if (entity == null || !entity.isAlive()) {
                previous = null;
                continue;
            }
            // Project a point slightly above the target's middle into GUI coordinates
            var center = entity.getPosition(partialTick).add(0, entity.getBbHeight() * 0.55, 0)
                    .subtract(cameraPos);
            var clip = new Vector4f((float) center.x, (float) center.y, (float) center.z, 1)
                    .mul(projection);
            // A w at or near zero means the point is at or behind the camera, where dividing by w
            // would flip or blow up the position.
            if (clip.w <= 0.01F) {
                previous = null;
                continue;
            }
            // Maps normalized device coordinates to GUI pixels: clip.x / clip.w of 0 on a 320-wide
            // screen gives x = 160, and y is flipped because screen y grows downward.
            int x = Math.round((clip.x / clip.w + 1) * width / 2);
            int y = Math.round((1 - clip.y / clip.w) * height / 2);
            // A 20-pixel margin still draws markers whose center is just off screen.
            if (x < -20 || x > width + 20 || y < -20 || y > height + 20) {
                previous = null;
                continue;
            }
            // The preview is drawn as chevrons on both sides, offset 10 plus 4 per confirmed copy
            // of the same id so it sits outside those brackets; it neither joins the chain nor
            // adds to stacks.
            if (preview && index == targets.size()) {
                previews++;
                int offset = 10 + stack * 4;
                for (int side : new int[]{-1, 1}) {
                    line(graphics, x + side * (offset + 5), y - 5, x + side * offset, y, MARKER_COLOR);
                    line(graphics, x + side * offset, y, x + side * (offset + 5), y + 5, MARKER_COLOR);
                }
                continue;
            }
            confirmed++;
            stacks.put(id, stack + 1);
            if (previous != null) {
                line(graphics, previous[0], previous[1], x, y, 0x998F1727);
            }
            int size = 11 + stack * 4;
            for (int sx : new int[]{-1, 1}) {
                for (int sy : new int[]{-1, 1}) {
                    // Each of the four sign pairs draws one corner bracket made of a horizontal
                    // and a vertical diagonal stroke.
                    line(graphics, x + sx * size, y, x + sx * (size - 5), y + sy * 5, MARKER_COLOR);
                    line(graphics, x, y + sy * size, x + sx * 5, y + sy * (size - 5), MARKER_COLOR);
                }
            }
            graphics.fill(x - 1, y - 1, x + 1, y + 1, 0xFFFFB6BD);
            previous = new int[]{x, y};
        }
        return new int[]{confirmed, previews};
    }

    private static void line(
            GuiGraphicsExtractor graphics, int startX, int startY, int endX, int endY, int color) {
        // Steps one pixel per unit of the longer axis: (0,0) to (4,2) gives 4 steps, and rounding
        // y at ratios 0, 0.25, 0.5, 0.75, 1 plots (0,0), (1,1), (2,1), (3,2), (4,2).
        int steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY));
        for (int index = 0; index <= steps; index++) {
            // Zero steps means start equals end, so a ratio of 0 avoids dividing by zero and plots
            // a single pixel.
            float ratio = steps == 0 ? 0 : index / (float) steps;
            int x = Math.round(startX + (endX - startX) * ratio);
            int y = Math.round(startY + (endY - startY) * ratio);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    private IntoTheFrayClient() {
    }
}
