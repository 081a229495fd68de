package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.FlyingMimicryEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RicardoBattle;
import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.combat.Corrosion;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.MaskCurios;
import dev.carmen.item.LibraryOutfitItem;
import dev.carmen.item.WigItem;
import dev.carmen.network.LongShengJiuZiNetwork;
import dev.carmen.network.MimicryStrikeNetwork;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;
import top.theillusivec4.curios.api.CuriosApi;

/** What the client draws for auras, wearables, mod entities, arenas and status markers. */
class ClientVisualsTest {
    private static int vertices(String type) {
        return ClientWorld.frame().vertices.getOrDefault(type, 0);
    }

    /** Holding R with a full Red Mist gauge wraps the player in the charge aura until cancelled. */
    @Test
    void redMistChargeWrapsThePlayerInItsAura() {
        CarmenStart start = CarmenStart.boot(true);
        AbilityFixture.learn(start.player, "carmen:red_mist");
        start.player.setData(ModAttachments.RED_MIST_GAUGE, 100);
        assertEquals(0, vertices("carmen_red_mist_aura"));
        NetworkRegistry.deliverToServer(start.player, new RedMistNetwork.Hold(true, false));
        assertTrue(vertices("carmen_red_mist_aura") > 0);
        NetworkRegistry.deliverToServer(start.player, new RedMistNetwork.Hold(false, true));
        assertEquals(0, vertices("carmen_red_mist_aura"));
    }

    /**
     * The first-person arm wears the glove band while the gloves are equipped, and a worn outfit
     * replaces the arm; every outfit's chest piece draws its sleeve on either arm.
     */
    @Test
    void firstPersonArmWearsTheGlovesAndTheOutfitSleeve() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = start.join(Level.OVERWORLD);
        AbilityFixture.learn(start.player, "carmen:weapon_master");
        start.player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        start.tick();
        // The empty main hand's bare arm in a frame, with the glove band drawn on it.
        assertEquals(1, ClientWorld.frame().parts);

        local.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BLACK_SUIT.get()));
        // The suit's loaded appearance replaces the vanilla arm: the bare skin arm, the glove band,
        // then the suit's arm batch.
        assertEquals(2, ClientWorld.frame().parts);

        // Every outfit's chest piece draws its sleeve on the first-person arm, either arm the main one.
        List<Item> chests = new ArrayList<>(List.of(ModItems.BLACK_SUIT.get(), ModItems.MIMICRY_CHESTPLATE.get(),
                ModItems.KALI_JACKET.get(), ModItems.XIAO_JACKET.get(), ModItems.YANG_JACKET.get()));
        for (LibraryOutfitItem.Style style : LibraryOutfitItem.Style.values()) chests.add(ModItems.LIBRARY_OUTFITS.get(style.id() + "_jacket").get());
        for (Item chest : chests) {
            local.setItemSlot(EquipmentSlot.CHEST, new ItemStack(chest));
            for (HumanoidArm arm : HumanoidArm.values()) {
                local.setMainArm(arm);
                assertTrue(ClientWorld.frame().vertices.getOrDefault("entity_cutout", 0) > 0, BuiltInRegistries.ITEM.getKey(chest) + " " + arm);
            }
        }
    }

    /** A worn wig is drawn over the player's model by the wig layer that its renderer was given. */
    @Test
    void aWornWigIsDrawnOnThePlayerModel() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = start.join(Level.OVERWORLD);
        local.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.WIGS.get(WigItem.Style.KALI).get()));
        assertTrue(ClientWorld.draw(local).vertices.getOrDefault("entity_cutout", 0) > 0);
    }

    /** A mask put in its curio slot on the server reaches the client's player, where the curio layer draws it on the head. */
    @Test
    void aMaskWornInItsCurioSlotIsDrawnOnTheHead() {
        CarmenStart start = CarmenStart.boot(true);
        LocalPlayer local = Minecraft.getInstance().player;
        AbilityFixture.learn(start.player, BlackSilenceEquipment.SKILL);
        CuriosApi.getCuriosInventory(start.player).orElseThrow().getStacksHandler(MaskCurios.SLOT).orElseThrow().getStacks()
                .setStackInSlot(0, new ItemStack(ModItems.BLACK_SILENCE_MASK.get()));
        start.tick();
        assertTrue(ClientWorld.draw(local).items.stream().anyMatch(stack -> stack.is(ModItems.BLACK_SILENCE_MASK.get())));
    }

    /** Every mod entity has a renderer, and it draws the model its reload loaded. */
    @Test
    void everyModEntityIsDrawnFromItsLoadedModel() {
        CarmenStart start = CarmenStart.boot(true);
        int types = 0;
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("carmen")) continue;
            Entity entity = type.create(ClientWorld.level(), EntitySpawnReason.COMMAND);
            entity.snapTo(start.player.position().add(3, 0, 0), 0.0F, 0.0F);
            assertNotNull(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity), type.toString());
            assertFalse(ClientWorld.draw(entity).vertices.isEmpty(), type.toString());
            types++;
        }
        assertEquals(25, types);
    }

    /** A flying Mimicry's client copy flies along the flight the server synced, on the client's own tick. */
    @Test
    void aFlyingMimicryFliesAlongItsFlightOnTheClient() {
        CarmenStart start = CarmenStart.boot(true);
        ServerLevel level = start.server.overworld();
        RedMistBossEntity boss = ModBossEntities.RED_MIST.get().create(level, EntitySpawnReason.COMMAND);
        boss.bindOwner(start.player.getUUID());
        FlyingMimicryEntity flight = ModBossEntities.FLYING_MIMICRY.get().create(level, EntitySpawnReason.COMMAND);
        Vec3 from = start.player.position().add(0, 2, 0);
        flight.launch(boss, RedMistBossRules.PlantedWeapon.GREATSWORD, from, from.add(0, 0, 6));
        level.addFreshEntity(flight);
        Entity copy = ClientWorld.level().getEntity(flight.getId());
        // One tick into the flight on the client's clock, before the server moves it: three blocks on.
        ClientWorld.level().setTimeFromServer(level.getGameTime() + 1);
        Minecraft.getInstance().tick();
        assertEquals(from.z + 3.0, copy.getZ(), 1.0E-4);
    }

    /** Yang's sword smokes in the first-person hand while the player holds the server's Prescript blessing of four stacks. */
    @Test
    void yangSwordSmokesInFirstPersonWithTheServersBlessing() {
        CarmenStart start = CarmenStart.boot(true);
        AbilityFixture.learn(start.player, "carmen:index", "carmen:yang_bismok");
        start.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
        start.player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 600, 3));
        boolean smoke = false;
        // Smoke is let out every fourth tick.
        for (int tick = 0; tick < 8 && !smoke; tick++) {
            start.tick();
            smoke = ClientWorld.frame().vertices.keySet().stream().anyMatch(type -> type.startsWith("carmen_yang_"));
        }
        assertTrue(smoke);
    }

    /**
     * The effect meshes (Mimicry fan, thrust and slam, Xiao fire slam, Ricardo's hit
     * effects and phase-three aura) are read by their loaders and drawn mid-strike.
     */
    @Test
    void strikeMeshesAreDrawnInALiveFrame() {
        CarmenStart start = CarmenStart.boot(true);
        AbilityFixture.ground(start.player);
        start.join(Level.OVERWORLD);
        long tick = ClientWorld.level().getGameTime();
        Vec3 eye = start.player.getEyePosition(), ground = start.player.position(), forward = new Vec3(0, 0, 1);
        var slam = new MimicryStrikeNetwork.Strike(Level.OVERWORLD.identifier(), eye, forward, 0F, 0, true, false,
                3, 3, 0, 90, 1L, tick, ground);
        PacketDistributor.sendToPlayer(start.player, slam);
        PacketDistributor.sendToPlayer(start.player, new MimicryStrikeNetwork.Strike(Level.OVERWORLD.identifier(),
                eye, forward, 0F, 2, true, false, 6, 1.5, 0, 30, 2L, tick));
        PacketDistributor.sendToPlayer(start.player, new LongShengJiuZiNetwork.Strike(slam, start.player.getUUID(), 1L));
        ClientWorld.level().setTimeFromServer(tick + 5);
        Map<String, Integer> drawn = ClientWorld.frame().vertices;
        for (String type : List.of("carmen_mimicry_fan", "carmen_mimicry_thrust", "carmen_mimicry_slam", "carmen_xiao_fire_slam")) {
            assertTrue(drawn.getOrDefault(type, 0) > 0, type);
        }

        // Ricardo's battle: a brother's punch or kick effect, then Ricardo's phase-three aura.
        start.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        start.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.UNKNOWN_HAIR_COUPON.get(), 2));
        start.player.gameMode.useItem(start.player, start.player.level(), start.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        AbilityFixture.ticks(start, (int) BossChallengeSession.PREPARATION_TICKS + 2);
        RicardoBattle battle = BossChallengeManager.ricardoBattle(start.player.getUUID());
        RicardoFighterEntity striking = null;
        for (int wait = 0; wait < 600 && striking == null; wait++) {
            AbilityFixture.ticks(start, 1);
            striking = battle.actors().stream().filter(brother -> brother.motion() == RicardoCombatRules.Motion.PUNCH
                    || brother.motion() == RicardoCombatRules.Motion.KICK).findFirst().orElse(null);
        }
        assertTrue(ClientWorld.draw(striking).vertices.getOrDefault("carmen_ricardo_vfx_0", 0) > 0);
        ServerLevel arena = start.player.level();
        battle.actors().forEach(brother -> brother.hurtServer(arena, start.player.damageSources().playerAttack(start.player), 100_000.0F));
        AbilityFixture.ticks(start, 41);
        battle.boss().hurtServer(arena, start.player.damageSources().playerAttack(start.player), 100_000.0F);
        for (int wait = 0; wait < 600 && battle.boss().motion() != RicardoCombatRules.Motion.TRANSFORM; wait++) AbilityFixture.ticks(start, 1);
        AbilityFixture.ticks(start, 10);
        RicardoRenderer renderer = (RicardoRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(battle.boss());
        RicardoRenderer.State ricardo = renderer.createRenderState(battle.boss(), 0.0F);
        assertTrue(ricardo.aura.stream().anyMatch(quad -> quad.color() >>> 24 > 0));
    }

    /** An arena's environment is drawn inside its own dimension only. */
    @Test
    void ricardoArenaIsDrawnOnlyInItsDimension() {
        CarmenStart start = CarmenStart.boot(true);
        start.join(ModWorldgen.RICARDO_ARENA);
        assertTrue(vertices("carmen_ricardo_sky") > 0);
        start.join(Level.OVERWORLD);
        assertEquals(0, vertices("carmen_ricardo_sky"));
    }

    /**
     * A frame from the start inside each arena with a GPU pass runs that pass, whose transforms
     * JOML writes at the GPU buffer's address (a heap buffer there crashed the JVM).
     */
    @Test
    void arenaGpuPassesRunInTheStartsFrame() {
        CarmenStart start = CarmenStart.boot(true);
        for (var arena : List.of(ModWorldgen.RED_WOLF_ARENA, ModWorldgen.TAILOR_ARENA, ModWorldgen.SWEEPER_ARENA, ModWorldgen.NIHIL_ARENA)) {
            start.join(arena);
            start.tick();
        }
    }

    /** Corrosion stacks written on the server reach the client copy of the mob and drip from it. */
    @Test
    void corrodedMobDripsOnTheClient() throws ReflectiveOperationException {
        CarmenStart start = CarmenStart.boot(true);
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
            ClientWorld.level().setTimeFromServer(ClientWorld.level().getGameTime() + 1);
            drip.invoke(null, new ClientTickEvent.Post());
            drops += vertices("carmen_status_drips");
        }
        assertTrue(drops > 0);
    }
}
