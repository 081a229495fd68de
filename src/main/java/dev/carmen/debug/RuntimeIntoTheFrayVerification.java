/*
 * Runs end-to-end scenarios of the Into the Fray ability on a live ServerLevel, with fake survival
 * players fighting frozen cows or each other, and reports every expectation through rv.check.
 * verify first loads the chunks around one origin near the top of the world, then runs the
 * scenarios in a fixed order and calls clearMobs after each, so no mob from one scenario stays in
 * the next. Each scenario builds its own Fighter and undoes its ability, player data and entities
 * in a finally block. Time is passed explicitly to IntoTheFray.toggle, select and advance, so
 * damage, timeouts and cooldowns are checked at exact tick values rather than by waiting for the
 * server.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.FrayTravel;
import dev.carmen.combat.IntoTheFray;
import dev.carmen.combat.MimicryDefense;
import dev.carmen.combat.MimicryWeaponActions;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.ability.RedMistTransformation;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.IntoTheFrayNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Fixture that directly drives Into the Fray's server ticker, targeting,
 * movement, combat events, health and cooldowns with fake players.
 * The fake connection is used only for direct player creation; packets are not
 * the system under test.
 */
final class RuntimeIntoTheFrayVerification {
    /**
     * Shared verification harness; every expectation in this class is reported through its check
     * method as a boolean plus a message.
     */
    private final FrameworkRuntimeVerification rv;

    RuntimeIntoTheFrayVerification(FrameworkRuntimeVerification rv) {
        this.rv = rv;
    }

    /** Fake survival player holding Mimicry with Into the Fray learned. */
    private static final class Fighter extends ServerPlayer {
        /**
         * The profile name puts the first eight characters of a random UUID in brackets, so
         * fighters created in the same run get distinct names and scoreboard entries.
         */
        Fighter(ServerLevel level) {
            super(level.getServer(), level,
                    new GameProfile(UUID.randomUUID(), "[Fray-"
                            + UUID.randomUUID().toString().substring(0, 8) + "]"),
                    ClientInformation.createDefault());
            // The anonymous listener drops every outgoing packet and reports no custom channels,
            // so the fake player can exist without a network peer while server code still finds a
            // non-null connection.
            connection = new ServerGamePacketListenerImpl(level.getServer(),
                    new Connection(PacketFlow.SERVERBOUND), this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {}

                public void send(Packet<?> packet, ChannelFutureListener listener) {}

                public boolean hasChannel(Identifier channel) {
                    return false;
                }
            };
            // Marks the client as loaded so the listener treats this player like one that has
            // finished joining.
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.MIMICRY.get()));
            // Base attack speed 4.0 is the reference rate; in chain the first dash arrives after
            // 6.0 / (speed / 4.0) ticks, so this default gives 6 ticks.
            getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
            // Player data is written after the weapon is in hand, so every fighter starts with the
            // ability learned and Mimicry held.
            learn(this);
        }

        /** Fully charges the attack strength for the next stroke. */
        void charge() {
            // A ticker far beyond any attack delay makes the next stroke count as fully charged;
            // run and the manual loops call this before every advance so each contact deals its
            // full value.
            attackStrengthTicker = 1000;
        }
    }

    /**
     * The argument order matches transformedSelection's rebuild: currencies empty, selected tree
     * "carmen:fixer", branch map fixer to kali, and purchases containing both kali and
     * into_the_fray.
     */
    private static void learn(Fighter player) {
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                1, Map.of(),
                "carmen:fixer", Map.of("carmen:fixer", "kali"),
                Map.of("carmen:kali", Map.of(),
                        "carmen:into_the_fray", Map.of()), true, true));
    }

    /**
     * Every cow spawned by mob is tracked here so clearMobs can remove it between scenarios and in
     * verify's finally block.
     */
    private final List<LivingEntity> mobs = new ArrayList<>();

    /**
     * Spawns a cow that cannot move or fall, so its position, and the distances and line of sight
     * used by selection, stay exactly as placed.
     */
    private LivingEntity mob(ServerLevel level, Vec3 position, float health) {
        Cow mob = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        mob.setPos(position);
        mob.setNoAi(true);
        mob.setNoGravity(true);
        // Max health is raised to 1000 before setHealth, so requested values such as 200 are not
        // clamped to the cow's default maximum.
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        mob.setHealth(health);
        // Loads the chunk that holds the spawn position before adding the entity, so the cow joins
        // the level's entity queries straight away.
        level.getChunkAt(mob.blockPosition());
        level.addFreshEntity(mob);
        mobs.add(mob);
        return mob;
    }

    /**
     * Turns the player to face the centre of the mob's bounding box from eye height, which is the
     * input IntoTheFray.select uses to pick a target.
     */
    private static void aim(Fighter player, LivingEntity mob) {
        Vec3 delta = mob.getBoundingBox().getCenter().subtract(
                player.getEyePosition());
        // Yaw follows Minecraft's convention of 0 facing +Z: a target straight ahead along +Z
        // gives atan2(-0, dz) = 0 degrees, and one along +X gives -90.
        player.setYRot((float) Math.toDegrees(Math.atan2(-delta.x, delta.z)));
        // Minecraft pitch is positive when looking down, so the upward angle is negated; a target
        // above the eyes yields a negative pitch.
        player.setXRot((float) -Math.toDegrees(Math.atan2(
                delta.y, delta.horizontalDistance())));
    }

    /**
     * Aiming first is required because selection reads the player's current look direction; every
     * selection in this class goes through here.
     */
    private static void select(Fighter player, LivingEntity target, double now) {
        aim(player, target);
        IntoTheFray.select(player, now);
    }

    /** Advances through every bounded movement, wait and immunity step. */
    private double run(Fighter player, double start) {
        return run(player, start, () -> {});
    }

    /**
     * Steps the ability a quarter tick at a time until it is no longer active, with at most 500
     * steps, which is 125 ticks, and recharges the stroke before each step. afterAdvance runs
     * after every step so callers can sample state, as verifyRepeatedDamage does for health. The
     * check fails if the cap is reached while the ability is still active. Returns the last time
     * passed to advance, which callers use as the reference for cooldown checks.
     */
    private double run(Fighter player, double start, Runnable afterAdvance) {
        double time = start;
        for (int i = 0; i < 500 && IntoTheFray.active(player); i++) {
            player.charge();
            IntoTheFray.advance(player, time += 0.25);
            afterAdvance.run();
        }
        rv.check(!IntoTheFray.active(player), "Fray always finishes its bounded"
                + " queue and full final recovery");
        return time;
    }

    void verify(ServerLevel level) {
        // x and z 40.5 sit in the middle of a block, and 40 below the top build height leaves
        // clear air for dashes that climb up to 9 blocks above the origin.
        Vec3 origin = new Vec3(40.5, level.getMaxY() - 40.0, 40.5);
        // (int) 40.5 / 16 is chunk 2, so x and z offsets from -2 to 7 load chunks 0 through 9,
        // covering the farthest mob at +30 and the 90-block target in targetingAndLifecycle.
        for (int x = -2; x <= 7; x++) {
            for (int z = -2; z <= 7; z++) {
                level.getChunk((int) origin.x / 16 + x,
                        (int) origin.z / 16 + z);
            }
        }
        try {
            // chain runs twice, at attack speeds 4 and 8, to check that the dash arrival time
            // scales with speed.
            chain(level, origin, 4.0);
            clearMobs();
            chain(level, origin, 8.0);
            clearMobs();
            failureAndSkip(level, origin);
            clearMobs();
            repeatedTargets(level, origin);
            clearMobs();
            repeatedKillAndSkip(level, origin);
            clearMobs();
            playerTargets(level, origin);
            clearMobs();
            targetingAndLifecycle(level, origin);
            clearMobs();
            terrain(level, origin);
            clearMobs();
            transformedSelection(level, origin);
        } finally {
            clearMobs();
        }
    }

    /**
     * Discards every tracked mob and empties the list, so later scenarios start with no cows left
     * from earlier ones.
     */
    private void clearMobs() {
        mobs.forEach(Entity::discard);
        mobs.clear();
    }

    /**
     * Covers Red Mist: a longer selection window, a seven-entry queue, the network codec round
     * trip and damage across seven repeated contacts.
     */
    private void transformedSelection(ServerLevel level, Vec3 origin) {
        Fighter player = new Fighter(level);
        long now = level.getGameTime();
        try {
            player.setPos(origin);
            CallOfCarmenPlayerData data = PlayerDataManager.get(player);
            // The purchases map is copied into a mutable HashMap so one entry can be added before
            // the player data is rebuilt from the other fields.
            HashMap<String, Map<String, Long>> purchases = new HashMap<>(
                    data.purchases());
            // Grant the Red Mist purchase.
            purchases.put("carmen:red_mist", Map.of());
            PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                    1,
                    data.currencies(), data.selectedTree(), data.branches(),
                    purchases, true, true));
            // Gauge, transformation input and the transformation advance at now + 20 run before
            // the toggle, so selection opens while the player is transformed.
            RedMistGauge.combat(player, 100, now);
            RedMistTransformation.input(player, true, false, now);
            RedMistTransformation.advance(player, now + 20);
            IntoTheFray.toggle(player, now + 20);

            // Transformed selection stays open for five seconds.
            IntoTheFray.advance(player, now + 119);
            rv.check(IntoTheFray.selecting(player), "Transformed R selection"
                    + " remains open for the full five seconds");
            // now + 120 is exactly 100 ticks, or five seconds, after the toggle; with nothing
            // selected the ability must end.
            IntoTheFray.advance(player, now + 120);
            rv.check(!IntoTheFray.active(player), "Empty transformed selection"
                    + " expires at exactly five seconds");

            IntoTheFray.toggle(player, now + 121);
            LivingEntity target = mob(level, origin.add(0, 0, 12), 200.0F);
            // The same mob is selected seven times; the check inside the loop runs only for the
            // first six, since the seventh must close selection.
            for (int i = 0; i < 7; i++) {
                select(player, target, now + 121);
                if (i < 6) {
                    rv.check(IntoTheFray.selecting(player), "Transformed"
                            + " selection waits for seven entries, including"
                            + " repeats");
                }
            }
            // Takes the client-facing state after launch; the queue should hold the target's
            // entity id seven times, in order.
            IntoTheFrayNetwork.State state = IntoTheFray.snapshot(
                    player, now + 121);
            rv.check(state.targets().equals(
                            Collections.nCopies(7, target.getId()))
                            && !IntoTheFray.selecting(player), "Seventh"
                            + " transformed target launches the attack"
                            + " automatically");

            // Encodes and then decodes the state through one buffer, so equality checks that every
            // repeated marker survives the round trip.
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), level.registryAccess());
            try {
                IntoTheFrayNetwork.State.CODEC.encode(buffer, state);
                rv.check(IntoTheFrayNetwork.State.CODEC.decode(buffer)
                                .equals(state), "All seven repeated target"
                        + " markers survive the bounded client protocol in"
                        + " order");
            } finally {
                // The Unpooled buffer is reference counted, so it is released in finally even when
                // a check throws.
                buffer.release();
            }
            // In this transformed case the first contact is 39 and each repeat is 0.8 of the one
            // before: 39, 31.2, 24.96 and so on for seven contacts.
            verifyRepeatedDamage(player, target, now + 121, 7, 39.0F);
        } finally {
            // Cleanup runs in reverse of setup: ability, transformation, gauge, player data and
            // then the player entity.
            IntoTheFray.cancel(player);
            RedMistTransformation.clear(player);
            RedMistGauge.clear(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Four mobs at growing distance and height, with health set so the first three die from
     * exactly their stroke (30, 35, 40) and the fourth is left at 200 - 45 = 155.
     */
    private void chain(ServerLevel level, Vec3 origin, double attackSpeed) {
        Fighter player = new Fighter(level);
        double now = level.getGameTime();
        try {
            player.setPos(origin);
            player.getAttribute(Attributes.ATTACK_SPEED)
                    .setBaseValue(attackSpeed);
            LivingEntity a = mob(level, origin.add(0, 0, 12), 30.0F);
            LivingEntity b = mob(level, origin.add(12, 3, 18), 35.0F);
            LivingEntity c = mob(level, origin.add(-12, 6, 24), 40.0F);
            LivingEntity d = mob(level, origin.add(20, 9, 30), 200.0F);

            // Player-air selection has no invulnerability.
            IntoTheFray.toggle(player, now);
            // During target selection the player is held up by air support but not protected;
            // protection starts only once the assault launches.
            rv.check(IntoTheFray.selecting(player)
                    && !IntoTheFray.protectedNow(player)
                    && PlayerAirSupport.active(player), "Selection uses"
                    + " falling support without combat invulnerability");
            select(player, a, now);
            select(player, b, now);
            select(player, c, now);
            select(player, d, now);
            // Selecting the fourth target launches without a confirm toggle, which is the normal
            // queue size.
            rv.check(!IntoTheFray.selecting(player)
                    && IntoTheFray.protectedNow(player), "Fourth target starts"
                    + " the protected assault automatically");
            rv.check(player.getData(ModAttachments.FRAY_DASHING),
                    "Confirmed dash publishes the observer-visible wake state");
            // Posts a real NeoForge damage event, so the check covers the event handler rather
            // than only the protectedNow flag.
            rv.check(incoming(player).isCanceled(), "Assault invulnerability"
                    + " cancels the actual incoming damage event");

            // Arrival time scales with attack speed.
            LivingEntity collateral = mob(level,
                    a.position().add(0.9, 0, 0), 200.0F);
            // At speed 4 the first dash lands at now + 6; at speed 8 it lands at now + 6 / 2 = now
            // + 3.
            double arrival = now + 6.0 / (attackSpeed / 4.0);
            IntoTheFray.advance(player, arrival);
            rv.check(!player.getData(ModAttachments.FRAY_DASHING),
                    "Arrival stops wake emission before the strike");
            // At arrival the player must be within 2 blocks at the target's height while the
            // target still has all 30 health, meaning the strike follows after arrival rather than
            // coming with it.
            rv.check(player.distanceTo(a) < 2.0F && a.getHealth() == 30.0F
                    && player.getY() == a.getY(), "First dash arrives at"
                    + " windup end before the authored contact, at scaled speed");
            double stopped = run(player, arrival);

            rv.check(!a.isAlive() && !b.isAlive() && !c.isAlive()
                    && d.getHealth() == 155.0F
                    && collateral.getHealth() == 200.0F, "Four-stroke chain"
                    + " deals 30/35/40/45 with kill gates and no incidental"
                    + " AOE");
            // Cooldown remaining is measured from the time run returned; more than 199 ticks means
            // the ten-second cooldown began only after the final recovery.
            rv.check(!IntoTheFray.protectedNow(player)
                    && IntoTheFray.cooldownRemaining(player, stopped) > 199.0,
                    "Invulnerability ends and ten-second cooldown starts"
                            + " after full final recovery");
            // The native cooldown sweep covers Mimicry stacks only.
            ItemCooldowns icons = player.getCooldowns();
            ItemStack mimicry = new ItemStack(ModItems.MIMICRY.get());
            // A freshly made Mimicry stack reads a full sweep of 1.0 while a different mod item is
            // not on cooldown, so the cooldown is tied to the Mimicry item.
            rv.check(icons.getCooldownPercent(mimicry, 0.0F) == 1.0F
                            && !icons.isOnCooldown(new ItemStack(
                            ModItems.RANGA_WORKSHOP.get())), "Fray completion"
                            + " starts the native cooldown sweep on Mimicry icons"
                            + " only");

            // Normal Mimicry attack and defense stay usable during the cooldown.
            ActionController.input(player, new ActionInput(
                    ActionInput.Button.ATTACK, true), stopped + 1);
            rv.check(ActionController.snapshot(player) != null
                    && ActionController.snapshot(player).action().equals(
                            MimicryWeaponActions.ACTION.id()), "Mimicry normal"
                            + " attacks remain available during the Fray icon"
                            + " cooldown");
            ActionController.cancel(player);
            ActionController.input(player, new ActionInput(
                    ActionInput.Button.USE, true), stopped + 2);
            rv.check(ActionController.snapshot(player) != null
                    && ActionController.snapshot(player).action().equals(
                            MimicryDefense.PARRY.definition().id()),
                    "Mimicry defense remains available during the Fray icon"
                            + " cooldown");
            ActionController.cancel(player);

            // The icon percentage advances one game tick per item tick.
            for (int i = 0; i < 100; i++) icons.tick();
            rv.check(icons.getCooldownPercent(mimicry, 0.0F) == 0.5F,
                    "Fray icon sweep reaches half after five seconds");
            for (int i = 0; i < 100; i++) icons.tick();
            rv.check(!icons.isOnCooldown(mimicry), "Fray icon sweep expires"
                    + " after ten seconds");

            rv.check(!incoming(player).isCanceled(), "Damage is accepted"
                    + " again after the final recovery");

            // R stays locked until the cooldown expires.
            IntoTheFray.toggle(player, stopped + 199);
            rv.check(!IntoTheFray.active(player), "R cannot restart before"
                    + " the cooldown expires");
            IntoTheFray.toggle(player, stopped + 201);
            rv.check(IntoTheFray.selecting(player), "R is available again"
                    + " after the cooldown");
        } finally {
            // Cancel runs before discard so the ability's state for this player is cleared even
            // when a check throws.
            IntoTheFray.cancel(player);
            player.discard();
        }
    }

    /** Runs the assault and checks each contact deals 0.8 times the previous one. */
    private double verifyRepeatedDamage(
            Fighter player, LivingEntity target, double start, int count,
            float firstDamage) {
        // Records one entry for each advance step in which the target's health fell, and compares
        // the list with a geometric series that starts at firstDamage and falls by 0.8 per
        // contact. For example 30 gives 30, 24, 19.2 and 15.36.
        ArrayList<Float> damage = new ArrayList<>();
        // A one-element array lets the lambda below update the last seen health, since captured
        // locals must be effectively final.
        float[] previous = {target.getHealth()};
        double stopped = run(player, start, () -> {
            float current = target.getHealth();
            // Only drops are recorded, so steps with no contact add nothing and count must equal
            // the number of real hits.
            if (current < previous[0]) {
                damage.add(Float.valueOf(previous[0] - current));
            }
            previous[0] = current;
        });
        rv.check(damage.size() == count, "Every repeated slot produces one"
                + " actual contact: " + damage);
        float expected = firstDamage;
        for (float actual : damage) {
            // Tolerance 0.001 allows for float rounding when expected is repeatedly multiplied by
            // 0.8F.
            rv.check(Math.abs(actual - expected) < 0.001, "Repeat contact"
                    + " scales the full hit by another 0.8: expected="
                    + expected + ", actual=" + actual);
            expected *= 0.8F;
        }
        return stopped;
    }

    /** Repeated selections of one target and the cooldown after them. */
    private void repeatedTargets(ServerLevel level, Vec3 origin) {
        Fighter player = new Fighter(level);
        double now = level.getGameTime();
        try {
            player.setPos(origin);
            LivingEntity target = mob(level, origin.add(0, 0, 10), 200.0F);
            IntoTheFray.toggle(player, now);
            // Four selections of one mob fill the normal four-entry queue, which launches without
            // a confirm toggle.
            for (int i = 0; i < 4; i++) select(player, target, now);
            rv.check(!IntoTheFray.selecting(player)
                    && IntoTheFray.snapshot(player, now).targets().equals(
                    Collections.nCopies(4, target.getId())), "Four clicks on"
                    + " one target fill the normal queue and launch automatically");
            double stopped = verifyRepeatedDamage(
                    player, target, now, 4, 30.0F);
            rv.check(IntoTheFray.cooldownRemaining(player, stopped) > 199
                            && !IntoTheFray.protectedNow(player), "Repeated"
                            + " assault keeps the existing full-recovery cooldown boundary");

            // A single confirmed entry after the cooldown deals one full contact.
            player.setPos(origin);
            // At stopped + 201 the cooldown has expired; toggle opens selection, one select queues
            // the target, and the second toggle confirms a one-entry queue that deals one
            // 30-damage contact.
            IntoTheFray.toggle(player, stopped + 201);
            select(player, target, stopped + 201);
            IntoTheFray.toggle(player, stopped + 201);
            verifyRepeatedDamage(
                    player, target, stopped + 201, 1, 30.0F);
        } finally {
            IntoTheFray.cancel(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /** Kills and external deaths of a repeatedly selected target. */
    private void repeatedKillAndSkip(ServerLevel level, Vec3 origin) {
        // With 50 health, a takes 30 and then 24 and dies on the second contact, so the third
        // repeat on the dead mob is dropped and b takes 35, leaving 165. With 200 health, a
        // survives 30 + 24 + 19.2 = 73.2, ending at 126.8, and b is never struck.
        for (float health : new float[]{50.0F, 200.0F}) {
            Fighter player = new Fighter(level);
            double now = level.getGameTime();
            try {
                player.setPos(origin);
                LivingEntity a = mob(level, origin.add(0, 0, 10), health);
                LivingEntity b = mob(level, origin.add(10, 2, 12), 200.0F);
                IntoTheFray.toggle(player, now);
                select(player, a, now);
                select(player, a, now);
                select(player, a, now);
                select(player, b, now);
                run(player, now);
                rv.check(health == 50.0F
                                ? (!a.isAlive() && b.getHealth() == 165.0F)
                                : (Math.abs(a.getHealth() - 126.8F) < 0.001
                                && b.getHealth() == 200.0F), "Only a direct"
                                + " kill permits changing targets; dead repeats"
                                + " neither attack nor add kills");
            } finally {
                IntoTheFray.cancel(player);
                PlayerDataManager.forget(player);
                player.discard();
                // Mobs are cleared inside each iteration, so the next health case spawns fresh a
                // and b.
                clearMobs();
            }
        }

        // The repeated target dies externally after one nonlethal contact.
        for (double elapsed : new double[]{8.0, 10.0}) {
            Fighter player = new Fighter(level);
            double now = level.getGameTime();
            try {
                player.setPos(origin);
                LivingEntity a = mob(level, origin.add(0, 0, 10), 200.0F);
                LivingEntity b = mob(level, origin.add(10, 2, 12), 200.0F);
                IntoTheFray.toggle(player, now);
                select(player, a, now);
                select(player, a, now);
                select(player, b, now);
                // The second toggle confirms a three-entry queue of a, a, b without waiting for a
                // fourth.
                IntoTheFray.toggle(player, now);
                for (double tick = now + 0.25; tick <= now + elapsed;
                     tick += 0.25) {
                    player.charge();
                    IntoTheFray.advance(player, tick);
                }
                rv.check(a.getHealth() == 170.0F, "External-death fixture"
                        + " reaches the repeat after one nonlethal contact");
                // Setting health to zero kills a outside the ability, between the first contact
                // and the granted repeat.
                a.setHealth(0.0F);
                run(player, now + elapsed);
                rv.check(b.getHealth() == 200.0F, "External death during a"
                        + " granted repeat does not authorize a target change");
            } finally {
                IntoTheFray.cancel(player);
                PlayerDataManager.forget(player);
                player.discard();
                clearMobs();
            }
        }
    }

    /** PvP, teams and game mode decide whether players can be targeted. */
    private void playerTargets(ServerLevel level, Vec3 origin) {
        // Uses a second Fighter as the target, so selection is tested against a real player under
        // the PvP rule, team settings and game mode.
        Fighter player = new Fighter(level);
        Fighter target = new Fighter(level);
        GameRules rules = level.getGameRules();
        GameRule<Boolean> pvp = GameRules.PVP;
        // The current PvP value is saved so finally can restore the world's rule.
        boolean previousPvp = rules.get(pvp);
        ServerScoreboard scoreboard = level.getScoreboard();
        // A random suffix keeps the team name from clashing with an existing team; the team is
        // removed in finally.
        PlayerTeam team = scoreboard.addPlayerTeam(
                "Fray" + UUID.randomUUID().toString().substring(0, 8));
        double now = level.getGameTime();
        try {
            player.setPos(origin);
            target.setPos(origin.add(0, 0, 10));
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
            target.setHealth(200);
            // The target is added to the level so the selection's loaded-entity query can find it;
            // the check also confirms addFreshEntity accepted it.
            rv.check(level.addFreshEntity(target), "Native player target enters"
                    + " the actual loaded-entity query");

            IntoTheFray.toggle(player, now);
            rules.set(pvp, false, level.getServer());
            select(player, target, now);
            rv.check(IntoTheFray.snapshot(player, now).targets().isEmpty(),
                    "Disabled PvP rejects player selection");

            rules.set(pvp, true, level.getServer());
            // With friendly fire off and both fighters on one team, selection must be refused even
            // though PvP is enabled.
            team.setAllowFriendlyFire(false);
            scoreboard.addPlayerToTeam(player.getScoreboardName(), team);
            scoreboard.addPlayerToTeam(target.getScoreboardName(), team);
            select(player, target, now);
            rv.check(IntoTheFray.snapshot(player, now).targets().isEmpty(),
                    "Team protection rejects player selection");

            // The target leaves the team before the spectator test, so the spectator refusal is
            // tested apart from the team rule.
            scoreboard.removePlayerFromTeam(target.getScoreboardName(), team);
            target.setGameMode(GameType.SPECTATOR);
            select(player, target, now);
            rv.check(IntoTheFray.snapshot(player, now).targets().isEmpty(),
                    "Spectator players cannot be selected");

            target.setGameMode(GameType.SURVIVAL);
            select(player, target, now);
            select(player, target, now);
            // Two selections of the same survival player give two queued copies of its id.
            rv.check(IntoTheFray.snapshot(player, now).targets().equals(
                    Collections.nCopies(2, target.getId())), "Attackable player"
                    + " accepts repeated server-confirmed selection");

            IntoTheFray.toggle(player, now);
            // Two contacts of 30 and 24 take the target from 200 to 146, the health the last check
            // expects to remain.
            double stopped = verifyRepeatedDamage(
                    player, target, now, 2, 30.0F);

            // Disabling PvP after selection prevents the launch.
            player.setPos(origin);
            IntoTheFray.toggle(player, stopped + 201);
            select(player, target, stopped + 201);
            // PvP is turned off after selection but before the confirm toggle, so the launch must
            // re-check the rule; health staying at 146 shows no contact happened.
            rules.set(pvp, false, level.getServer());
            IntoTheFray.toggle(player, stopped + 201);
            rv.check(!IntoTheFray.active(player) && target.getHealth() == 146.0F,
                    "PvP disabled after selection is rechecked before launching"
                            + " at a player");
        } finally {
            // Restores the PvP rule and removes the team before the players are discarded, even if
            // a check failed.
            rules.set(pvp, previousPvp, level.getServer());
            scoreboard.removePlayerTeam(team);
            IntoTheFray.cancel(player);
            PlayerDataManager.forget(player);
            PlayerDataManager.forget(target);
            player.discard();
            target.discard();
        }
    }

    /**
     * Proves: non-lethal fail-on-first; external removal skip.
     */
    private void failureAndSkip(ServerLevel level, Vec3 origin) {
        // Both halves use the same start time, since each spawns a fresh player and fresh mobs.
        double now = level.getGameTime();
        Fighter player = new Fighter(level);
        try {
            player.setPos(origin);
            LivingEntity a = mob(level, origin.add(0, 0, 10), 200.0F);
            LivingEntity b = mob(level, origin.add(10, 2, 12), 200.0F);
            IntoTheFray.toggle(player, now);
            select(player, a, now);
            select(player, b, now);
            // Confirming two entries at once launches without the automatic four-target start.
            IntoTheFray.toggle(player, now); // confirm only two entries

            player.charge();
            // A single jump to now + 10 covers the first dash and contact: a drops from 200 to 170
            // and survives, so protection must continue and the cooldown must still read 0.
            IntoTheFray.advance(player, now + 10);
            rv.check(a.getHealth() == 170.0F && IntoTheFray.protectedNow(player)
                            && IntoTheFray.cooldownRemaining(player, now + 10)
                            == 0.0, "Failed kill retains invulnerability"
                            + " throughout recovery and does not start cooldown early");
            run(player, now + 10);
            rv.check(a.getHealth() == 170.0F && b.getHealth() == 200.0F,
                    "Surviving first victim ends the assault without attacking"
                            + " the next");
        } finally {
            IntoTheFray.cancel(player);
            player.discard();
        }

        // Mobs from the first half are cleared before the second half spawns new ones.
        clearMobs();
        player = new Fighter(level);
        try {
            player.setPos(origin);
            LivingEntity a = mob(level, origin.add(0, 0, 10), 30.0F);
            LivingEntity b = mob(level, origin.add(10, 2, 12), 30.0F);
            LivingEntity c = mob(level, origin.add(-10, 4, 15), 200.0F);
            IntoTheFray.toggle(player, now);
            select(player, a, now);
            select(player, b, now);
            select(player, c, now);
            IntoTheFray.toggle(player, now); // confirm three entries

            // After A is killed, B dies externally and must be skipped;
            // C receives the next stroke instead.
            for (double time = now + 0.25; time <= now + 11.0; time += 0.25) {
                player.charge();
                IntoTheFray.advance(player, time);
            }
            b.setHealth(0.0F);
            // Moving c after the queue was confirmed checks that the next dash heads for the mob's
            // current position.
            c.setPos(c.position().add(3, 1, 3));
            run(player, now + 11);
            // c losing 35 (200 to 165) means it got the second stroke's damage: the skipped b
            // added no extra step, which would have made it 40.
            rv.check(!a.isAlive() && c.getHealth() == 165.0F, "Externally dead"
                    + " queued target is skipped without a damage increment");
        } finally {
            IntoTheFray.cancel(player);
            player.discard();
        }
    }

    /**
     * Posts a 10-point generic damage event for the player on the NeoForge bus and returns it, so
     * callers can read whether a listener cancelled it.
     */
    private static LivingIncomingDamageEvent incoming(Fighter player) {
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(
                player, new DamageContainer(player.damageSources().generic(), 10.0F));
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Covers ending selection with nothing selected, long-range selection, automatic commit after
     * a timeout, cancellation when the weapon stack is replaced, and a request from a player
     * without the ability.
     */
    private void targetingAndLifecycle(ServerLevel level, Vec3 origin) {
        Fighter player = new Fighter(level);
        double now = level.getGameTime();
        try {
            player.setPos(origin);
            IntoTheFray.toggle(player, now);
            // A second toggle with no targets ends selection; the check confirms no item cooldown
            // starts in that case.
            IntoTheFray.toggle(player, now);
            rv.check(!IntoTheFray.active(player)
                    && !player.getCooldowns().isOnCooldown(
                    player.getMainHandItem()), "Leaving selection without"
                    + " a target does not start the icon cooldown");

            // The mob is 90 blocks away, beyond a 64-block limit, and must still be selectable.
            LivingEntity far = mob(level, origin.add(0, 0, 90), 200.0F);
            IntoTheFray.toggle(player, now);
            select(player, far, now);
            rv.check(IntoTheFray.snapshot(player, now).targets().size() == 1,
                    "Selection does not inherit Ranga's 64-block distance limit");
            // 60 ticks is three seconds; selection must have committed to the one queued target
            // and started the protected assault.
            IntoTheFray.advance(player, now + 60);
            rv.check(IntoTheFray.protectedNow(player), "Selection automatically"
                    + " commits at three seconds");

            // The new stack is the same item but a different instance; advancing once more must
            // detect the swap and cancel the ability.
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.MIMICRY.get()));
            IntoTheFray.advance(player, now + 61);
            rv.check(!IntoTheFray.active(player)
                            && !IntoTheFray.protectedNow(player)
                            && !PlayerAirSupport.active(player), "Replacing the"
                            + " weapon stack cancels travel, action and protection");
            rv.check(!player.getData(ModAttachments.FRAY_DASHING),
                    "Cancelled Fray clears its synchronized wake state");

            // Replacing the data with an empty record removes the learned ability, so a later
            // toggle must be refused even after any cooldown.
            PlayerDataManager.set(player, CallOfCarmenPlayerData.empty());
            IntoTheFray.toggle(player, now + 1000);
            rv.check(!IntoTheFray.active(player), "Unlearned ability cannot be"
                    + " started with a forged request");
        } finally {
            IntoTheFray.cancel(player);
            player.discard();
        }
    }

    private void terrain(ServerLevel level, Vec3 origin) {
        Fighter player = new Fighter(level);
        // A LinkedHashMap keeps the blocks in insertion order, so finally restores them in the
        // same order they were saved.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        // stone and chest lie on the dash path along +Z, side is one block off to the side, and
        // bedrock at barrier sits 3 blocks beyond stone, before the 9-block destination.
        BlockPos stone = BlockPos.containing(origin.add(0, 0, 3));
        BlockPos chest = stone.offset(0, 0, 1);
        BlockPos side = stone.offset(1, 0, 0);
        BlockPos barrier = stone.offset(0, 0, 3);
        for (BlockPos p : List.of(stone, chest, side, barrier, barrier.above())) {
            saved.put(p, level.getBlockState(p));
        }
        try {
            player.setPos(origin);
            level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(side, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(chest, Blocks.CHEST.defaultBlockState());
            ((ChestBlockEntity) level.getBlockEntity(chest))
                    .setItem(0, new ItemStack(Items.DIAMOND, 7));
            level.setBlockAndUpdate(barrier, Blocks.BEDROCK.defaultBlockState());
            // A non-zero fall distance is set so the check can confirm that travel leaves it
            // unchanged.
            player.fallDistance = 8.0;

            // move must return false because bedrock blocks the path; blocks touched on the way
            // are broken, side is untouched, and the player stops short of the barrier's z.
            rv.check(!FrayTravel.move(player, origin.add(0, 0, 9),
                            origin.add(0, 1, 10))
                            && level.getBlockState(stone).isAir()
                            && level.getBlockState(chest).isAir()
                            && !level.getBlockState(side).isAir()
                            && !level.getBlockState(barrier).isAir()
                            && player.getZ() < barrier.getZ()
                            && player.fallDistance == 8.0, "Body sweep breaks"
                            + " only touched blocks, stops before bedrock and"
                            + " preserves fall damage");
            // Sums diamond counts in all item entities within 2 blocks of the chest; exactly 7
            // means the single stack placed in slot 0 dropped in full.
            int diamonds = level.getEntitiesOfClass(
                            ItemEntity.class, new AABB(chest).inflate(2))
                    .stream().filter(i -> i.getItem().is(Items.DIAMOND))
                    .mapToInt(i -> i.getItem().getCount()).sum();
            rv.check(diamonds == 7, "Destroyed container drops all of its contents");

            // A wall blocks selection, and a wall appearing after selection
            // stops the assault.
            player.setPos(origin);
            player.fallDistance = 0.0;
            // Bedrock at barrier and the block above it closes the line of sight at both heights,
            // so selection through it must be refused.
            level.setBlockAndUpdate(barrier.above(), Blocks.BEDROCK.defaultBlockState());
            LivingEntity target = mob(level, origin.add(0, 0, 12), 200.0F);
            double now = level.getGameTime();
            IntoTheFray.toggle(player, now);
            select(player, target, now);
            rv.check(IntoTheFray.snapshot(player, now).targets().isEmpty(),
                    "The aim cone cannot select through a wall");
            // Once both blocks are cleared the same aim succeeds; toggle confirms, and then only
            // the lower bedrock is put back across the dash path.
            level.setBlockAndUpdate(barrier, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(barrier.above(), Blocks.AIR.defaultBlockState());
            select(player, target, now);
            IntoTheFray.toggle(player, now);
            level.setBlockAndUpdate(barrier, Blocks.BEDROCK.defaultBlockState());
            // At now + 6 the dash would have arrived; instead the ability must have stopped with
            // no hit and a full 200-tick cooldown.
            IntoTheFray.advance(player, now + 6);
            rv.check(!IntoTheFray.active(player)
                            && !IntoTheFray.protectedNow(player)
                            && target.getHealth() == 200.0F
                            && IntoTheFray.cooldownRemaining(player, now + 6)
                            == 200.0, "An unbreakable obstacle appearing"
                            + " after selection stops the ability and starts"
                            + " cooldown without a hit");
        } finally {
            // Restores every saved block and removes nearby dropped items, so later runs start
            // from the terrain that was there before.
            saved.forEach(level::setBlockAndUpdate);
            level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(stone).inflate(3)).forEach(Entity::discard);
            IntoTheFray.cancel(player);
            player.discard();
        }
    }
}
