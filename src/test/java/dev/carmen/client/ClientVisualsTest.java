package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.combat.Corrosion;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.MaskCurios;
import dev.carmen.item.WigItem;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import start.CarmenStart;
import top.theillusivec4.curios.api.CuriosApi;

/** L.78 to L.82: what the client draws for auras, wearables, mod entities, arenas and status markers. */
class ClientVisualsTest {
    @AfterEach
    void leave() {
        ClientWorld.leave();
    }

    private static int vertices(String type) {
        return ClientWorld.frame().getOrDefault(type, 0);
    }

    /** L.78: holding R with a full Red Mist gauge wraps the player in the charge aura until cancelled. */
    @Test
    void redMistChargeWrapsThePlayerInItsAura() {
        CarmenStart start = CarmenStart.boot(true);
        ClientWorld.join(start, Level.OVERWORLD);
        AbilityFixture.learn(start.player, "carmen:red_mist");
        start.player.setData(ModAttachments.RED_MIST_GAUGE, 100);
        assertEquals(0, vertices("carmen_red_mist_aura"));
        NetworkRegistry.deliverToServer(start.player, new RedMistNetwork.Hold(true, false));
        assertTrue(vertices("carmen_red_mist_aura") > 0);
        NetworkRegistry.deliverToServer(start.player, new RedMistNetwork.Hold(false, true));
        assertEquals(0, vertices("carmen_red_mist_aura"));
    }

    /** L.79: the first-person arm wears the glove band while the gloves are equipped, and a worn outfit replaces the arm. */
    @Test
    void firstPersonArmWearsTheGlovesAndTheOutfitSleeve() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = ClientWorld.join(start, Level.OVERWORLD);
        AbilityFixture.learn(start.player, "carmen:weapon_master");
        start.player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        start.tick();
        ClientWorld.Recorder bare = new ClientWorld.Recorder();
        assertFalse(NeoForge.EVENT_BUS.post(new RenderArmEvent(new PoseStack(), bare, 0xF000F0, local, HumanoidArm.RIGHT)).isCanceled());
        assertEquals(1, bare.parts);

        local.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BLACK_SUIT.get()));
        ClientWorld.Recorder suited = new ClientWorld.Recorder();
        // The suit's loaded appearance replaces the vanilla arm: the bare skin arm, the glove band,
        // then the suit's arm batches (the placeholder mesh shipped here has none).
        assertTrue(NeoForge.EVENT_BUS.post(new RenderArmEvent(new PoseStack(), suited, 0xF000F0, local, HumanoidArm.RIGHT)).isCanceled());
        assertEquals(2, suited.parts);
    }

    /** L.79: a worn wig is drawn over the player's model by the wig layer that its renderer was given. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aWornWigIsDrawnOnThePlayerModel() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = ClientWorld.join(start, Level.OVERWORLD);
        local.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.WIGS.get(WigItem.Style.KALI).get()));
        EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(local);
        ClientWorld.Recorder recorder = new ClientWorld.Recorder();
        renderer.submit(renderer.createRenderState(local, 0.0F), new PoseStack(), recorder, new CameraRenderState());
        assertTrue(recorder.vertices.getOrDefault("entity_cutout", 0) > 0);
    }

    /** L.79: a mask put in its curio slot on the server reaches the client's player, where the curio layer draws it on the head. */
    @Test
    void aMaskWornInItsCurioSlotIsDrawnOnTheHead() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = ClientWorld.joinPlayer(start);
        AbilityFixture.learn(start.player, BlackSilenceEquipment.SKILL);
        CuriosApi.getCuriosInventory(start.player).orElseThrow().getStacksHandler(MaskCurios.SLOT).orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(ModItems.BLACK_SILENCE_MASK.get()));
        start.tick();
        assertTrue(ClientWorld.draw(local).items.stream().anyMatch(stack -> stack.is(ModItems.BLACK_SILENCE_MASK.get())));
    }

    /** L.80: every mod entity has a renderer, and it draws the model its reload loaded. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyModEntityIsDrawnFromItsLoadedModel() {
        CarmenStart start = CarmenStart.boot(true);
        ClientWorld.join(start, Level.OVERWORLD);
        int types = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("carmen")) continue;
            Entity entity = type.create(ClientWorld.level(), EntitySpawnReason.COMMAND);
            entity.snapTo(start.player.position().add(3, 0, 0), 0.0F, 0.0F);
            EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
            assertNotNull(renderer, type.toString());
            ClientWorld.Recorder recorder = new ClientWorld.Recorder();
            renderer.submit(renderer.createRenderState(entity, 0.0F), new PoseStack(), recorder, new CameraRenderState());
            assertFalse(recorder.vertices.isEmpty(), type.toString());
            types++;
        }
        assertEquals(25, types);
    }

    /** L.81: an arena's environment is drawn inside its own dimension only. */
    @Test
    void ricardoArenaIsDrawnOnlyInItsDimension() {
        CarmenStart start = CarmenStart.boot(true);
        ClientWorld.join(start, ModWorldgen.RICARDO_ARENA);
        assertTrue(vertices("carmen_ricardo_sky") > 0);
        ClientWorld.join(start, Level.OVERWORLD);
        assertEquals(0, vertices("carmen_ricardo_sky"));
    }

    /** L.82: corrosion stacks written on the server reach the client copy of the mob and drip from it. */
    @Test
    void corrodedMobDripsOnTheClient() throws ReflectiveOperationException {
        CarmenStart start = CarmenStart.boot(true);
        ClientWorld.join(start, Level.OVERWORLD);
        LivingEntity zombie = EntityType.ZOMBIE.create(start.server.overworld(), EntitySpawnReason.COMMAND);
        zombie.snapTo(start.player.position().add(2, 0, 0), 0.0F, 0.0F);
        start.server.overworld().addFreshEntity(zombie);
        // The client's copy, as the server's tracker sent it.
        LivingEntity copy = (LivingEntity) ClientWorld.level().getEntity(zombie.getId());

        for (int stack = 0; stack < 3; stack++) Corrosion.apply(zombie);
        assertEquals(3, copy.getData(ModAttachments.CORROSION_VISUAL_STACKS));
        // The drip step of each client tick, called as the bus would: the rest of the client tick
        // polls GLFW for the weapon wheel key, and GLFW's natives are absent here.
        Method drip = StatusDripsRenderer.class.getDeclaredMethod("tick", ClientTickEvent.Post.class);
        drip.setAccessible(true);
        int drops = 0;
        for (int tick = 0; tick < 40; tick++) {
            ClientWorld.level().time(ClientWorld.level().getGameTime() + 1);
            drip.invoke(null, new ClientTickEvent.Post());
            drops += vertices("carmen_status_drips");
        }
        assertTrue(drops > 0);
    }
}
