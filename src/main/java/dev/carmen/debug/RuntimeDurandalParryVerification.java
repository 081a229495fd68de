/*
 * Runs a scripted Durandal parry scenario inside a running server level and passes each boolean
 * expectation, with a description, to the shared report. verify spawns two fake players and a row
 * of immobile, high-health cows high above the ground. It then works through action registration,
 * parry timing, melee and non-melee damage, counter protection and the counter swing, projectile
 * and piercing-arrow deflection, explosion backsteps and weapon swaps, mostly through real
 * NeoForge events and the vanilla hurt and tick paths. Helpers reset parry state before each case
 * (start, counterAt), post bare damage events (incoming) and measure one hurt (expectDamage).
 * Spawned entities and overwritten blocks are recorded so the finally block can discard and
 * restore them even when a step throws.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.DurandalParry;
import dev.carmen.combat.DurandalWeaponActions;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.DurandalAttackDefinition;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.ExplosionKnockbackEvent;

/** Builds an authoritative Durandal parry scene in a live server level and reports each check. */
final class RuntimeDurandalParryVerification {
    /**
     * Pressed forms of the two buttons (second argument true); the release forms are built inline
     * with false wherever a case needs the button let go.
     */
    private static final ActionInput USE = new ActionInput(ActionInput.Button.USE, true);
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    /**
     * Exact health loss expected on each cow inside the counter's sector, compared with the cows'
     * health before and after the counter contact.
     */
    private static final int COUNTER_BASE_DAMAGE = 36;
    /**
     * Every assertion in this class goes through report.check with a boolean and a human-readable
     * description.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeDurandalParryVerification(FrameworkRuntimeVerification report) { this.report = report; }

    /** A server-side player that can always be hurt and whose attack cooldown can be charged on demand. */
    private static final class ParryPlayer extends FakePlayer {
        /**
         * Each instance gets a random profile id, so the defender and the partner are distinct
         * players.
         */
        ParryPlayer(ServerLevel level) { super(level, new GameProfile(UUID.randomUUID(), "[PM-Parry]")); }

        /**
         * Setting the vanilla attack strength ticker far above any cooldown length makes the next
         * attack count as fully charged, so the counter's damage is not scaled down by a partly
         * recovered cooldown.
         */
        void charge() { attackStrengthTicker = 1000; }

        /**
         * Returning false lets every damage source reach the hurt pipeline, so a blocked hit can
         * be credited to the parry listeners and not to built-in immunity.
         */
        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) { return false; }

        /**
         * Lets the partner's player-attack source reach this player regardless of team or PvP
         * rules, which the player-versus-player parry cases depend on.
         */
        @Override
        public boolean canHarmPlayer(Player other) { return true; }
    }

    /** A real projectile whose vanilla owner exclusion becomes visible after deflection. */
    private static final class ProbeArrow extends Arrow {
        ProbeArrow(ServerLevel level) { super(EntityType.ARROW, level); }

        /**
         * Exposes the protected vanilla collision filter so the deflection case can ask whether
         * the arrow would still hit its new owner.
         */
        boolean canHit(Entity entity) { return super.canHitEntity(entity); }
    }

    /**
     * The cases share one player and run in a fixed order; each case either calls start or
     * counterAt to reset the action state, or relies on the state the case before it left. All
     * timestamps are game ticks as doubles, measured from now, and seconds are turned into ticks
     * by multiplying by 20. The player faces yaw 0, which in Minecraft looks toward +Z, so
     * positive Z offsets from origin are in front and negative ones are behind.
     */
    void verify(ServerLevel level) {
        ParryPlayer player = new ParryPlayer(level);
        ParryPlayer partner = new ParryPlayer(level);
        // Every spawned cow and projectile is added here so the finally block can discard it.
        List<Entity> entities = new ArrayList<>();
        // Original states of overwritten blocks; setBlock uses putIfAbsent, so a position set
        // twice still restores its first state, and insertion order fixes the restore order.
        Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
        // Twenty blocks below the level's maximum height, so the later floor and wall are placed
        // by the code rather than taken from the world.
        Vec3 origin = new Vec3(88.5, level.getMaxY() - 20, 32.5);
        double now = level.getGameTime();
        // Five cows in spawn order; index 0 also serves as the melee attacker and projectile
        // owner.
        List<Cow> targets = new ArrayList<>();
        try {
            player.setGameMode(GameType.SURVIVAL);
            player.setInvulnerable(false);
            player.setPos(origin);
            // Yaw 0 and pitch 0 make the player's facing match MeleeRange.forward(0), which the
            // deflection checks compare against.
            player.setYRot(0);
            player.setXRot(0);
            player.setOnGround(false);
            player.setItemInHand(
                    InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
            // Kept as a reference so the parry-timing check can prove the offhand stack is still
            // the same object afterwards.
            ItemStack gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
            player.setItemInHand(InteractionHand.OFF_HAND, gloves);
            partner.setGameMode(GameType.SURVIVAL);
            partner.setInvulnerable(false);
            // Starts eight blocks to the side and is moved in front of the defender later, when
            // its player attacks are needed.
            partner.setPos(origin.add(8, 0, 0));
            partner.setItemInHand(
                    InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
            // Loads the chunk at origin before the player is added to the level.
            level.getChunkAt(BlockPos.containing(origin));
            report.check(
                    level.addFreshEntity(player),
                    "Parry defender enters the actual projectile collision query");
            // Offsets relative to the defender facing +Z: straight ahead at 2; ahead and to the
            // side at (1, 1.8), about 2.06 blocks away and 29 degrees off axis; at (3, 0.2), about
            // 86 degrees off axis and just over 3 blocks away; behind at 2.5; and straight ahead
            // at 4. The counter check expects only the first two inside a three-block, 120-degree
            // sector, which is a 60-degree half-angle.
            for (Vec3 offset : List.of(
                    new Vec3(0, 0, 2),
                    new Vec3(1, 0, 1.8),
                    new Vec3(3, 0, 0.2),
                    new Vec3(0, 0, -2.5),
                    new Vec3(0, 0, 4))) {
                Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                cow.setPos(origin.add(offset));
                // No AI and no gravity keep each cow exactly where it was placed, so sector and
                // collision results depend only on the offsets.
                cow.setNoAi(true);
                cow.setNoGravity(true);
                // Raising both maximum and current health to 1000 keeps the cows alive through
                // repeated hits, so exact health differences can be compared.
                cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                cow.setHealth(1000);
                level.getChunkAt(cow.blockPosition());
                report.check(
                        level.addFreshEntity(cow),
                        "Counter fixture enters the actual melee query");
                targets.add(cow);
                entities.add(cow);
            }
            Cow attacker = targets.getFirst();
            // A mob melee source whose attacker is the front cow; moving that cow later changes
            // the direction the parry sees.
            DamageSource melee = level.damageSources().mobAttack(attacker);
            WeaponActionSet set = WeaponActionRegistry.weapon("durandal");
            // Checks five bindings with three triggered responses, that USE at index 0 selects the
            // parry, and that each triggered binding is the same object the registry returns for
            // its id.
            report.check(
                    set.bindings().size() == 5
                            && set.triggered().size() == 3
                            && set.select(ActionInput.Button.USE, 0).definition()
                                            == DurandalParryDefinition.PARRY
                                    && set.triggered().stream()
                                            .allMatch(
                                                    binding ->
                                                            WeaponActionRegistry.action(binding.definition().id())
                                                                    == binding),
                    "Only parry is exposed on right-click; all three responses are registered for authoritative playback");
            // With no parry running, the controller must refuse to move the player from parry to
            // counter.
            report.check(
                    !ActionController.transition(
                            player,
                            DurandalParryDefinition.PARRY.id(),
                            DurandalWeaponActions.COUNTER,
                            now),
                    "A counter cannot be started without a valid parry");
            // The attack-speed base is 4 times the factor, so the loop covers a slow player (2)
            // and a fast one (16); the parry must still report speed 1.
            for (double speed : new double[] {0.5, 4}) {
                player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4 * speed);
                start(player, now);
                ActionNetwork.State state = ActionController.snapshot(player);
                // An attack press one tick in and a second use press seven ticks in must both be
                // ignored; the full snapshot is compared with equals, so any change in action,
                // speed, instance or start times fails.
                ActionController.input(player, ATTACK, now + 1);
                ActionController.input(player, USE, now + 7);
                report.check(
                        state.speed() == 1
                                && state.equals(ActionController.snapshot(player))
                                && player.getOffhandItem() == gloves,
                        "Parry keeps a fixed 400ms clock and rejects attack/repeated use through recovery: speed="
                                + speed);
                // Six active plus two recovery ticks make eight ticks, which at 20 ticks per
                // second is the 0.4 seconds named in the earlier check.
                ActionController.advance(player, now + 8);
                report.check(
                        ActionController.snapshot(player) == null,
                        "Failed parry ends after six active and two recovery ticks");
                // Pressed exactly on the tick the failed parry ended, so the new parry must start
                // at now + 8 with no added delay.
                ActionController.input(player, USE, now + 8);
                report.check(
                        ActionController.snapshot(player).starts().getFirst() == now + 8,
                        "A fresh idle right-click restarts immediately without an additional cooldown");
            }

            // Resets attack speed to base 4 before the attack-interruption cases read playback
            // speed from it.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
            verifyAttackInterruptions(
                    player, attacker, now, DurandalAttackDefinition.ACTION, DurandalParryDefinition.PARRY);

            // Each elapsed value is in seconds and moves the parry's start back by elapsed times
            // 20 ticks, so 0.3 places it 6 ticks in the past. Cancellation is expected exactly
            // when elapsed is below 0.3, so the window includes its start and excludes its end.
            for (double elapsed : new double[] {0.0, 0.299999, 0.3, 0.4}) {
                start(player, now - elapsed * 20);
                LivingIncomingDamageEvent event = incoming(player, melee, 10);
                report.check(
                        event.isCanceled() == elapsed < 0.3,
                        "Real incoming-damage listener uses the immediate half-open active window: elapsed="
                                + elapsed);
            }
            start(player, now);
            // Directly behind at (0, 0, -2) and exactly abeam at (2, 0, 0); neither may cancel the
            // hit, and the parry must still be the running action afterwards.
            for (Vec3 offset : List.of(new Vec3(0, 0, -2), new Vec3(2, 0, 0))) {
                attacker.setPos(origin.add(offset));
                report.check(
                        !incoming(player, melee, 10).isCanceled()
                                && ActionController.snapshot(player).action()
                                        .equals(DurandalParryDefinition.PARRY.id()),
                        "Rear and exact side attacks neither parry nor consume the window");
            }
            // With the attacker back in front, the fall, thorns, sonic boom and generic-kill
            // sources must still pass, because the front position alone does not qualify a hit.
            attacker.setPos(origin.add(0, 0, 2));
            for (DamageSource source : List.of(
                    level.damageSources().fall(),
                    level.damageSources().thorns(attacker),
                    level.damageSources().sonicBoom(attacker),
                    level.damageSources().genericKill())) {
                report.check(
                        !incoming(player, source, 10).isCanceled(),
                        "Non-melee environmental/magic/forced source is unaffected: " + source);
            }
            // Same front melee source with a zero amount, which must not trigger the parry.
            report.check(
                    !incoming(player, melee, 0).isCanceled(),
                    "Zero damage cannot consume the parry");

            // The partner runs its own parry in front of the defender, and its player-attack
            // source is used against the defender. Setting the defender's base attack speed to 8
            // makes the counter that follows capture playback speed 2, unlike the parry's fixed
            // speed of 1.
            start(partner, now);
            partner.setPos(origin.add(0, 0, 2));
            DamageSource playerMelee = level.damageSources().playerAttack(partner);
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(8);
            player.setHealth(player.getMaxHealth());
            // Clears vanilla hurt cooldown so the unchanged health can only come from the parry.
            player.invulnerableTime = 0;
            float health = player.getHealth();
            ActionNetwork.State before = ActionController.snapshot(player);
            report.check(
                    !player.hurtServer(level, playerMelee, 10) && player.getHealth() == health,
                    "An active front parry cancels the actual survival damage pipeline");
            ActionNetwork.State response = ActionController.snapshot(player);
            // The counter must have a higher instance number than the parry it replaced, start at
            // now and carry the captured speed of 2, while the partner's own parry stays
            // untouched.
            report.check(
                    response.action().equals(DurandalParryDefinition.COUNTER.id())
                            && response.speed() == 2
                            && response.instance() > before.instance()
                            && response.starts().equals(List.of(now))
                            && ActionController.snapshot(partner).action()
                                    .equals(DurandalParryDefinition.PARRY.id()),
                    "Success immediately replaces recovery with a fresh counter and captures its own speed without affecting another player: "
                            + response);
            // The partner moves behind the defender; the counter's protection must still block its
            // melee, and expectDamage clears the hurt cooldown first, so the block cannot come
            // from vanilla invulnerability frames.
            partner.setPos(origin.add(0, 0, -2));
            expectDamage(
                    level,
                    player,
                    playerMelee,
                    0,
                    "Counter protection starts on success and blocks subsequent rear melee without vanilla hurt cooldown");
            expectDamage(
                    level,
                    player,
                    level.damageSources().fall(),
                    0,
                    "Counter protection also blocks ordinary environmental damage");
            // Forced damage must still land in full while the counter is running.
            expectDamage(
                    level,
                    player,
                    level.damageSources().genericKill(),
                    1,
                    "Counter protection preserves forced damage that bypasses invulnerability");
            // The partner is still only parrying, and a generic source is not a parryable melee
            // hit, so the full point must land.
            expectDamage(
                    level,
                    partner,
                    level.damageSources().generic(),
                    1,
                    "One player's counter protection does not protect another player's parry");
            // Compared by equals with the snapshot taken just after success, so a protected hit
            // that restarted or retimed the counter would fail.
            report.check(
                    response.equals(ActionController.snapshot(player)),
                    "Protected hits neither restart the counter nor extend its captured schedule");
            partner.setPos(origin.add(0, 0, 2));

            // Every cow is reset to the first cow's health with hurt cooldown cleared, so one
            // baseline value serves all five.
            float targetHealth = targets.getFirst().getHealth();
            for (Cow target : targets) {
                target.setHealth(targetHealth);
                target.invulnerableTime = 0;
            }
            // The base attack speed goes back to 4, but the hit time divides by the counter's
            // captured speed of 2, so each second of counterHitSeconds becomes 10 ticks rather
            // than 20.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
            player.charge();
            double hit = now + DurandalParryDefinition.INSTANCE.counterHitSeconds() * 20.0 / response.speed();
            // A thousandth of a tick before contact, the front cow must be unharmed.
            ActionController.advance(player, hit - 0.001);
            report.check(
                    targets.getFirst().getHealth() == targetHealth,
                    "Counter waits for the outward stroke's contact");
            // Advancing at contact and once more just after it proves the 36 damage is applied
            // exactly once, not once per advance.
            ActionController.advance(player, hit);
            ActionController.advance(player, hit + 0.001);
            report.check(
                    targets.get(0).getHealth() == targetHealth - COUNTER_BASE_DAMAGE
                            && targets.get(1).getHealth() == targetHealth - COUNTER_BASE_DAMAGE
                            && targets.subList(2, 5).stream()
                                    .allMatch(target -> target.getHealth() == targetHealth),
                    "Counter deals 36 base damage once to the normal three-block 120-degree sector");
            verifyCounterProtectionBoundaries(level, player, playerMelee, now);
            // Moves every cow behind and to the side, away from the projectile paths and the
            // explosion area that follow.
            for (Cow target : targets) {
                target.setPos(origin.add(6, 0, -6));
            }

            // True builds a ProbeArrow, false a snowball, so both an arrow and a plain thrown
            // projectile go through the same deflection case.
            for (boolean arrowType : new boolean[] {true, false}) {
                Projectile projectile =
                        arrowType
                                ? new ProbeArrow(level)
                                : EntityType.SNOWBALL.create(level, EntitySpawnReason.COMMAND);
                entities.add(projectile);
                projectile.setOwner(attacker);
                projectile.setNoGravity(true);
                // One block up and three ahead, drifting slowly away from the player for the first
                // tick before it is turned around.
                projectile.setPos(origin.add(0, 1, 3));
                projectile.setDeltaMovement(0, 0, 0.1);
                report.check(
                        level.addFreshEntity(projectile),
                        "Projectile enters the actual tick/collision pipeline");
                projectile.tick();
                // Two blocks ahead and moving 2 blocks per tick toward the player, so the next
                // tick reaches the defender while its fresh parry is active.
                projectile.setPos(origin.add(0, 1, 2));
                projectile.setDeltaMovement(0, 0, -2);
                start(player, now);
                player.setHealth(health);
                player.invulnerableTime = 0;
                projectile.tick();
                Vec3 motion = projectile.getDeltaMovement();
                // After impact the projectile must still exist, now be owned by the defender, move
                // forward along the facing, leave health unchanged and leave the defender in the
                // deflect action at speed 1.
                report.check(
                        !projectile.isRemoved()
                                && projectile.getOwner() == player
                                && motion.dot(MeleeRange.forward(0)) > 0
                                && player.getHealth() == health
                                && ActionController.snapshot(player).action()
                                        .equals(DurandalParryDefinition.DEFLECT.id())
                                && ActionController.snapshot(player).speed() == 1,
                        "Actual "
                                + (arrowType ? "arrow" : "snowball")
                                + " impact survives vanilla hit processing, changes owner and deflects forward");
                if (projectile instanceof ProbeArrow arrow) {
                    report.check(
                            !arrow.canHit(player),
                            "Deflection resets vanilla owner collision exclusion even after leaving the original owner");
                }
                // Only in the arrow pass, a front melee hit must land in full because a deflect
                // grants no counter protection.
                if (arrowType) {
                    expectDamage(
                            level,
                            player,
                            playerMelee,
                            1,
                            "Projectile deflection grants no ongoing counter protection");
                }
                // Three further ticks must carry the projectile forward from where it was
                // deflected without it being removed.
                Vec3 deflected = projectile.position();
                for (int tick = 0; tick < 3; tick++) {
                    projectile.tick();
                }
                report.check(
                        !projectile.isRemoved()
                                && projectile
                                                .position()
                                                .subtract(deflected)
                                                .dot(MeleeRange.forward(0))
                                        > 0,
                        "Deflected projectile keeps flying and does not immediately hit its new owner");
                projectile.discard();
            }

            // One cow between the arrow and the player at 1.4 ahead and another behind at 1.5, so
            // a single fast tick's collision batch passes both sides of the defender.
            Cow beforePlayer = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
            Cow behindPlayer = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
            beforePlayer.setPos(origin.add(0, 0, 1.4));
            behindPlayer.setPos(origin.add(0, 0, -1.5));
            for (Cow target : List.of(beforePlayer, behindPlayer)) {
                target.setNoAi(true);
                target.setNoGravity(true);
                entities.add(target);
                report.check(
                        level.addFreshEntity(target),
                        "Piercing-arrow fixture enters the real collision query");
            }
            // Piercing level 2 lets the arrow pass through more than one entity, so the front cow
            // can be struck before the defender.
            ItemStack crossbow = new ItemStack(Items.CROSSBOW);
            crossbow.enchant(
                    level.registryAccess()
                            .lookupOrThrow(Registries.ENCHANTMENT)
                            .getOrThrow(Enchantments.PIERCING),
                    2);
            Arrow piercing = new Arrow(level, attacker, new ItemStack(Items.ARROW), crossbow);
            entities.add(piercing);
            piercing.setOwner(attacker);
            piercing.setNoGravity(true);
            // A small base damage is enough to show the front cow was hit while keeping it alive.
            piercing.setBaseDamage(0.2);
            piercing.setPos(origin.add(0, 1, 4));
            piercing.setDeltaMovement(0, 0, 0.1);
            report.check(
                    level.addFreshEntity(piercing), "Piercing arrow enters the real tick pipeline");
            piercing.tick();
            piercing.setPos(origin.add(0, 1, 3));
            // Five blocks per tick from three ahead carries the arrow past the front cow, the
            // defender and the rear cow within a single tick.
            piercing.setDeltaMovement(0, 0, -5);
            float firstHealth = beforePlayer.getHealth();
            float rearHealth = behindPlayer.getHealth();
            start(player, now);
            piercing.tick();
            // The front cow must be hurt and the rear cow untouched, so the deflect stopped the
            // old path partway through the batch.
            report.check(
                    beforePlayer.getHealth() < firstHealth
                            && behindPlayer.getHealth() == rearHealth
                            && !piercing.isRemoved()
                            && piercing.getOwner() == player
                            && piercing.getDeltaMovement().dot(MeleeRange.forward(0)) > 0
                            && ActionController.snapshot(player).action()
                                    .equals(DurandalParryDefinition.DEFLECT.id()),
                    "A later victim in a piercing-arrow collision batch can parry and stop the old path before its next victim");
            piercing.discard();

            // A 5 by 7 stone floor one block below origin, running from 4 behind to 2 ahead, gives
            // the backstep ground to land on.
            for (int x = -2; x <= 2; x++) {
                for (int z = -4; z <= 2; z++) {
                    setBlock(level, BlockPos.containing(origin).offset(x, -1, z), Blocks.STONE.defaultBlockState(), saved);
                }
            }
            player.setPos(origin);
            player.setDeltaMovement(Vec3.ZERO);
            player.setOnGround(true);
            player.setYRot(0);
            start(player, now);
            // No source entity and no damage source, centered two blocks ahead with radius 1 and
            // blocks kept; the check then confirms its damage source has no source position.
            ServerExplosion explosion = new ServerExplosion(
                    level, null, null, null, origin.add(0, 0, 2), 1, false, Explosion.BlockInteraction.KEEP);
            // Posting the detonate event with the player as the only affected entity is what lets
            // the parry listener choose the backstep.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, List.of(player), List.of()));
            report.check(
                    explosion.getDamageSource().getSourcePosition() == null
                            && incoming(player, explosion.getDamageSource(), 10)
                                    .isCanceled()
                            && ActionController.snapshot(player).action()
                                    .equals(DurandalParryDefinition.BACKSTEP.id())
                            && player.hurtMarked
                            && player.needsSync,
                    "A source-less real explosion center selects backstep and synchronizes its physical impulse");
            // Two identical knockback events from the same explosion: the first must be reduced to
            // zero and the second must keep its velocity, so the suppression covers one blast
            // only.
            ExplosionKnockbackEvent blastKnockback =
                    new ExplosionKnockbackEvent(level, explosion, player, new Vec3(0, 0.3, -1), List.of());
            NeoForge.EVENT_BUS.post(blastKnockback);
            ExplosionKnockbackEvent subsequentKnockback =
                    new ExplosionKnockbackEvent(level, explosion, player, new Vec3(0, 0.3, -1), List.of());
            NeoForge.EVENT_BUS.post(subsequentKnockback);
            report.check(
                    blastKnockback.getKnockbackVelocity().equals(Vec3.ZERO)
                            && subsequentKnockback.getKnockbackVelocity().equals(new Vec3(0, 0.3, -1)),
                    "Successful explosion parry suppresses exactly that blast's added knockback without a lasting shield");
            expectDamage(
                    level,
                    player,
                    level.damageSources().fall(),
                    1,
                    "Explosion backstep grants no ongoing counter protection");
            // With no wall behind, the backstep must land about two blocks back.
            fly(player, origin, now, false);

            // A 3-wide, 3-tall stone wall one block behind origin, to show the backstep is stopped
            // by normal collision.
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y <= 2; y++) {
                    setBlock(
                            level,
                            BlockPos.containing(origin).offset(x, y, -1),
                            Blocks.STONE.defaultBlockState(),
                            saved);
                }
            }
            player.setPos(origin);
            player.setDeltaMovement(Vec3.ZERO);
            player.setOnGround(true);
            start(player, now);
            // An explosion source that has a position, centered in front, must also be cancelled.
            report.check(
                    incoming(player, level.damageSources().badRespawnPointExplosion(origin.add(0, 0, 2)), 10)
                            .isCanceled(),
                    "A positional explosion also selects backstep");
            fly(player, origin, now, true);

            // Placed relative to the player's position after the backstep, so the attacker is two
            // blocks in front wherever the player landed.
            attacker.setPos(player.position().add(0, 0, 2));
            start(player, now);
            // An equal copy of the sword is still a new stack object, and the parry must fail on
            // it.
            player.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
            report.check(
                    !incoming(player, melee, 10).isCanceled(),
                    "Replacing even an identical sword invalidates the original parry immediately");
            ActionController.advance(player, now);
            report.check(
                    ActionController.snapshot(player) == null,
                    "Controller clears the invalid replaced-stack parry");

            // Swapping to a stick must drop protection before any controller tick runs.
            start(player, now);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            report.check(
                    !incoming(
                                    player, level.damageSources().badRespawnPointExplosion(origin.add(0, 0, 2)), 10)
                            .isCanceled(),
                    "Switching weapons removes protection immediately");
        } finally {
            // Runs even when a check or fixture throws, so both players' actions and parry state
            // are cleared, spawned entities are discarded, the defender is removed from the level
            // and the saved blocks are put back.
            ActionController.cancel(player);
            ActionController.cancel(partner);
            DurandalParry.stop(player);
            DurandalParry.stop(partner);
            entities.forEach(Entity::discard);
            level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            partner.discard();
            saved.forEach(level::setBlockAndUpdate);
        }
    }

    /**
     * Cancelling and stopping first ensures the use press starts a fresh parry whose start equals
     * tick, whatever ran before.
     */
    private static void start(ParryPlayer player, double tick) {
        ActionController.cancel(player);
        DurandalParry.stop(player);
        ActionController.input(player, USE, tick);
    }

    /**
     * Posts the event straight on the bus instead of calling hurtServer, so a listener's
     * cancellation can be read without changing health or hurt cooldown.
     */
    private static LivingIncomingDamageEvent incoming(
            ParryPlayer player, DamageSource source, float amount) {
        LivingIncomingDamageEvent event = new LivingIncomingDamageEvent(
                player, new DamageContainer(source, amount));
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    /** Right-click interrupts a counter; only a successful melee parry grants counter protection. */
    private void verifyCounterProtectionBoundaries(
            ServerLevel level, ParryPlayer player, DamageSource source, double now) {
        // The same boundary cases run for a slow (0.5) and a fast (4) captured counter speed.
        for (double speed : new double[] {0.5, 4}) {
            // Counter length in ticks at the captured speed; at 0.5 it is counterSeconds times 40,
            // at 4 it is counterSeconds times 5.
            double duration = DurandalParryDefinition.INSTANCE.counterSeconds() * 20.0 / speed;
            // The counter started almost its full duration ago, so only a thousandth of a tick is
            // left.
            counterAt(player, now - duration + 0.001, speed);
            ActionNetwork.State protectedState = ActionController.snapshot(player);
            // Swaps to the opposite extreme, 16 for the slow case and 2 for the fast one, so the
            // protection must follow the speed captured at the counter's start.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(speed == 0.5 ? 16 : 2);
            expectDamage(
                    level,
                    player,
                    source,
                    0,
                    "Counter stays protected immediately before its captured completion despite changed attack speed: "
                            + speed);

            // A use press during the counter must start a new parry with a higher instance number
            // and turn counter protection off at once.
            ActionController.input(player, USE, now);
            report.check(
                    ActionController.snapshot(player).instance() > protectedState.instance()
                            && ActionController.snapshot(player).action()
                                    .equals(DurandalParryDefinition.PARRY.id())
                            && !DurandalParry.counterProtected(player),
                    "Right-click immediately replaces counter recovery and removes its all-direction protection");
            expectDamage(
                    level,
                    player,
                    level.damageSources().fall(),
                    1,
                    "Interrupting a counter cannot retain its protection against non-parry damage");
            // Releases USE so the next step is not read as a held press.
            ActionController.input(player, new ActionInput(ActionInput.Button.USE, false), now);

            ActionController.advance(player, now + 0.001);
            report.check(
                    ActionController.snapshot(player).action()
                                    .equals(DurandalParryDefinition.PARRY.id())
                            && ActionController.snapshot(player).starts().getFirst() == now,
                    "The replacement parry starts at the press, independently of the old counter's captured completion");

            // This counter ends exactly at now. The use press at now is accepted, and the melee
            // hit then finds a fresh parry rather than the old counter.
            counterAt(player, now - duration, speed);
            ActionController.input(player, USE, now);
            expectDamage(
                    level,
                    player,
                    source,
                    0,
                    "Immediate parry handles boundary damage before the player tick");
            report.check(
                    ActionController.snapshot(player).action()
                                    .equals(DurandalParryDefinition.COUNTER.id())
                            && ActionController.snapshot(player).starts().equals(List.of(now)),
                    "Boundary damage establishes a new successful counter, not extended old invulnerability");

            // A replacement parry is started and then cancelled; advancing a full counter length
            // afterwards must find no action, so nothing was kept to replay.
            counterAt(player, now, speed);
            ActionController.input(player, USE, now);
            ActionController.cancel(player);
            ActionController.advance(player, now + duration);
            report.check(
                    ActionController.snapshot(player) == null,
                    "Cancel discards the replacement parry without a deferred repeat");

            // Ends exactly at now; one point of damage must land, which shows protection excludes
            // its end tick.
            counterAt(player, now - duration, speed);
            ActionNetwork.State expired = ActionController.snapshot(player);
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(speed == 0.5 ? 16 : 2);
            expectDamage(
                    level,
                    player,
                    source,
                    1,
                    "Counter protection ends exactly with its captured action, with no extra tail: " + speed);
            ActionController.input(player, USE, now);
            report.check(
                    ActionController.snapshot(player).action()
                            .equals(DurandalParryDefinition.PARRY.id()),
                    "A fresh right-click is accepted at that same counter completion boundary");
            // The parry accepted at that same boundary must immediately block the melee hit and
            // turn it into a new counter.
            expectDamage(
                    level,
                    player,
                    source,
                    0,
                    "The newly accepted parry can immediately succeed at the previous counter's boundary");
            ActionNetwork.State next = ActionController.snapshot(player);
            report.check(
                    next.action().equals(DurandalParryDefinition.COUNTER.id())
                            && next.instance() > expired.instance()
                            && next.starts().equals(List.of(now)),
                    "The next successful parry creates its own counter instead of extending the expired one");
        }
        // After the loop, cancelling the last counter must drop its protection at once.
        ActionController.cancel(player);
        expectDamage(
                level,
                player,
                source,
                1,
                "Canceling a protected counter immediately removes its protection");

        // The source comes from the partner standing in front, so a fresh parry can again turn it
        // into a protected counter.
        start(player, now);
        expectDamage(
                level,
                player,
                source,
                0,
                "A fresh melee parry can establish counter protection again");
        // An equal copy in the main hand ends counter protection as well as an active parry.
        player.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
        expectDamage(
                level,
                player,
                source,
                1,
                "Replacing even an identical sword immediately invalidates counter protection");
        // Lets the controller clear the invalidated state and restores the shared base speed for
        // the cases that follow.
        ActionController.advance(player, now);
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
    }

    /** Right-click cancels every phase of an attack, including a queued stroke, and starts only a parry. */
    void verifyAttackInterruptions(
            FakePlayer player,
            LivingEntity target,
            double now,
            ActionDefinition attack,
            ActionDefinition parry) {
        // hit is the first marker time of the first stage, in seconds at unit speed.
        ActionDefinition.Stage stage = attack.stages().getFirst();
        double hit = stage.markers().getFirst().seconds();
        // Covers a slow and a fast player, with base attack speed 2 and 16.
        for (double speed : new double[] {0.5, 4}) {
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4 * speed);
            // Ages at start, just before and just after the first marker, just before the stage
            // ends, and halfway through its return.
            for (double age : new double[] {
                0.0, hit - 0.0001, hit + 0.0001, stage.duration() - 0.0001, stage.duration() + stage.returnSeconds() / 2.0
            }) {
                ActionController.cancel(player);
                // The real playback speed of the weapon's attack binding for this player, so
                // backdating matches the controller's own timing.
                double actualSpeed = WeaponActionRegistry.find(player.getMainHandItem())
                        .actions()
                        .get(ActionInput.Button.ATTACK)
                        .playbackSpeed(player);
                // Moves the attack start back by age seconds of playback, for example 5 ticks at
                // age 0.5 and speed 2.
                double start = now - age * 20 / actualSpeed;
                ActionController.input(player, ATTACK, start);
                ActionController.input(
                        player, new ActionInput(ActionInput.Button.ATTACK, false), start);
                // Advancing to now lets every marker before now fire, so cases past the hit have
                // already dealt their damage before health is recorded.
                ActionController.advance(player, now);
                float health = target.getHealth();
                ActionController.input(player, USE, now);
                ActionNetwork.State state = ActionController.snapshot(player);
                report.check(
                        state != null
                                && state.action().equals(parry.id())
                                && state.starts().equals(List.of(now))
                                && state.speed() == 1,
                        parry.id()
                                + " interrupts windup, strike and recovery immediately: age="
                                + age
                                + ", speed="
                                + speed);
                ActionController.input(
                        player, new ActionInput(ActionInput.Button.USE, false), now);
                // Two hundred ticks is enough time for any leftover stroke to fire, so unchanged
                // health means none remained.
                ActionController.advance(player, now + 200);
                report.check(
                        ActionController.snapshot(player) == null && target.getHealth() == health,
                        parry.id() + " leaves no delayed attack contact or continuation after defense ends");
            }
        }
        // Base attack speed 4 matches the playbackSpeed(4.0) used below to time the queued press.
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4);
        ActionController.input(player, ATTACK, now);
        ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, false), now);
        ActionDefinition.Transition link = attack.transitions().getFirst();
        // Multiplying the sum of the open and close times by 10 is their average times 20, so the
        // press lands in the middle of the transition's input window, in ticks at speed 4.
        double queuedAt = now + (link.inputOpenSeconds() + link.inputCloseSeconds()) * 10.0 / attack.playbackSpeed(4.0);
        ActionController.input(player, ATTACK, queuedAt);
        report.check(
                ActionController.snapshot(player).starts().size() == 2,
                parry.id() + " cancellation fixture queues a second stroke");
        float health = target.getHealth();
        // The use press comes at the same tick as the queued stroke, before any advance, so
        // markers already due are never processed.
        ActionController.input(player, USE, queuedAt);
        ActionController.input(player, new ActionInput(ActionInput.Button.USE, false), queuedAt);
        ActionController.advance(player, queuedAt + 200);
        report.check(
                ActionController.snapshot(player) == null && target.getHealth() == health,
                parry.id()
                        + " cancels current and queued damage without first advancing overdue markers");
    }

    /**
     * Base speed 4 times the factor, then a forced parry-to-counter transition at tick; throwing
     * if it is refused stops the boundary checks from running against the wrong state.
     */
    private static void counterAt(ParryPlayer player, double tick, double speed) {
        player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4 * speed);
        start(player, tick);
        if (!ActionController.transition(
                player, DurandalParryDefinition.PARRY.id(), DurandalWeaponActions.COUNTER, tick)) {
            throw new IllegalStateException("Cannot construct counter boundary fixture");
        }
    }

    /**
     * Full health, no absorption and no hurt cooldown make a single one-point hit show exactly the
     * expected loss; health and cooldown are restored afterwards.
     */
    private void expectDamage(
            ServerLevel level,
            ParryPlayer player,
            DamageSource source,
            float expected,
            String message) {
        player.setHealth(player.getMaxHealth());
        player.setAbsorptionAmount(0);
        player.invulnerableTime = 0;
        float health = player.getHealth();
        boolean accepted = player.hurtServer(level, source, 1);
        // The > comparison binds before ==, so the hit must be accepted exactly when some damage
        // is expected, and the health drop must match within 0.00001.
        report.check(
                accepted == expected > 0 && Math.abs(health - player.getHealth() - expected) < 0.00001,
                message);
        player.setHealth(health);
        player.invulnerableTime = 0;
    }

    /**
     * Each step applies vanilla movement and collision with no input, then ticks the parry one
     * tick later. Landing ends the checks, either near the wall (under 0.21) or two blocks back
     * (within 0.03), with a peak under about half a block.
     */
    private void fly(
            ParryPlayer player, Vec3 origin, double now, boolean wall) {
        double peak = origin.y;
        for (int tick = 1; tick <= 40; tick++) {
            player.travel(Vec3.ZERO);
            DurandalParry.tick(player, now + tick);
            peak = Math.max(peak, player.getY());
            if (player.onGround()) {
                double distance = player.position().subtract(origin).horizontalDistance();
                report.check(
                        wall ? distance < 0.21 : Math.abs(distance - 2) < 0.03,
                        "Backstep obeys ordinary player collision and lands "
                                + (wall ? "before the rear wall" : "two blocks behind")
                                + ": "
                                + distance);
                report.check(
                        peak > origin.y && peak < origin.y + 0.53,
                        "Backstep makes a low physical hop without teleporting through the floor");
                return;
            }
        }
        // Reached only if the player never touches ground within forty steps.
        throw new IllegalStateException(
                "Backstep did not land within forty vanilla travel steps");
    }

    private static void setBlock(
            ServerLevel level, BlockPos pos, BlockState state, Map<BlockPos, BlockState> saved) {
        // Loads the chunk before the original state is read, so the saved state is the one
        // actually in the world.
        level.getChunkAt(pos);
        saved.putIfAbsent(pos, level.getBlockState(pos));
        level.setBlockAndUpdate(pos, state);
    }
}
