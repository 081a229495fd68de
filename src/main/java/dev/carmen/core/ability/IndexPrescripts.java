/*
 * Runs a timed task system for each player who holds the "carmen:index" skill. A player asks for a
 * random task through request. The event listeners count matching actions toward that task through
 * advance, and tick counts down its time, calling fail when the time runs out. A finished task
 * adds a stack of the blessing effect, up to a cap that depends on other skills, and a failed task
 * lowers the stacks and may cost health. The current task and the last countdown tick are kept in
 * player attachments. clear wipes the task, the blessing and the pulse counter whenever the player
 * dies or is no longer eligible.
 */
package dev.carmen.core.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.YangGiantHands;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class IndexPrescripts {
    /**
     * The task is stored as its id and read back by upper-casing it into an enum constant name, so
     * each id must match its constant's name in any case. When decoding, progress outside 0..3 and
     * remaining outside 0..600 ticks are rejected.
     */
    public static final Codec<IndexPrescriptRules.Assignment> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.xmap(id -> IndexPrescriptRules.Task.valueOf(id.toUpperCase(Locale.ROOT)), IndexPrescriptRules.Task::id)
                    .fieldOf("task").forGetter(IndexPrescriptRules.Assignment::task),
            Codec.intRange(0, 3).fieldOf("progress").forGetter(IndexPrescriptRules.Assignment::progress),
            Codec.intRange(0, 600).fieldOf("remaining").forGetter(IndexPrescriptRules.Assignment::remaining)
    ).apply(i, IndexPrescriptRules.Assignment::new));

    private IndexPrescripts() {}

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) tick(player);
        });
        // Counts eating when use finishes on a consumable item that is food or uses the eat
        // animation.
        bus.addListener((LivingEntityUseItemEvent.Finish event) -> {
            var consumable = event.getItem().get(DataComponents.CONSUMABLE);
            if (event.getEntity() instanceof ServerPlayer player && consumable != null
                    && (event.getItem().has(DataComponents.FOOD) || consumable.animation() == ItemUseAnimation.EAT))
                advance(player, IndexPrescriptRules.Task.EAT, 1);
        });
        // Counts eating that is reported without an item in use. Events raised while an item is
        // being used are left to the Finish listener, so a food item is not counted twice.
        bus.addListener((VanillaGameEvent event) -> {
            if (event.getVanillaEvent().is(GameEvent.EAT)
                    && event.getCause() instanceof ServerPlayer player
                    && !player.isUsingItem()) advance(player, IndexPrescriptRules.Task.EAT, 1);
        });
        bus.addListener((LivingEvent.LivingJumpEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) advance(player, IndexPrescriptRules.Task.JUMP, 1);
        });
        // Lowest priority lets other listeners cancel first, so a canceled placement never counts.
        bus.addListener(EventPriority.LOWEST, (BlockEvent.EntityPlaceEvent event) -> {
            if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) advance(player, IndexPrescriptRules.Task.PLACE, 1);
        });
        bus.addListener(EventPriority.LOWEST, (BreakBlockEvent event) -> {
            if (!event.isCanceled() && !event.getState().isAir() && event.getPlayer() instanceof ServerPlayer player) advance(player, IndexPrescriptRules.Task.BREAK, 1);
        });
        bus.addListener(EventPriority.LOWEST, (ItemTossEvent event) -> {
            // Counts the whole tossed stack, so dropping 16 items adds 16 progress at once.
            if (!event.isCanceled() && event.getPlayer() instanceof ServerPlayer player)
                advance(player, IndexPrescriptRules.Task.DROP, event.getEntity().getItem().getCount());
        });
        bus.addListener((ItemEntityPickupEvent.Post event) -> {
            // Counts only when items actually moved into the inventory, and counts one per pickup
            // whatever the amount.
            if (event.getPlayer() instanceof ServerPlayer player
                    && event.getOriginalStack().getCount() > event.getCurrentStack().getCount())
                advance(player, IndexPrescriptRules.Task.PICKUP, 1);
        });
        bus.addListener(IndexPrescripts::damage);
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (event.isCanceled()) return;
            if (event.getEntity() instanceof ServerPlayer player) clear(player);
            // The killer gets credit only when it is a player other than the victim, so self-kills
            // never count.
            if (event.getSource().getEntity() instanceof ServerPlayer player && player != event.getEntity())
                advance(player, IndexPrescriptRules.Task.KILL, 1);
        });
        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            // Squares the saved blessing with the player's current skills before showing any task
            // carried over.
            refresh(player);
            player.getData(ModAttachments.INDEX_ASSIGNMENT).ifPresent(task -> show(player, task));
        });
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Expired event) -> {
            // Drops the heal pulse counter when the blessing ends. Because replaceBlessing removes
            // the effect too, it saves the counter first.
            if (!event.isCanceled() && event.getEffectInstance() != null
                    && event.getEffectInstance().is(ModEffects.PRESCRIPT_BLESSING))
                event.getEntity().removeData(ModAttachments.PRESCRIPT_PULSE);
        });
        bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Remove event) -> {
            if (!event.isCanceled() && event.getEffectInstance() != null
                    && event.getEffectInstance().is(ModEffects.PRESCRIPT_BLESSING))
                event.getEntity().removeData(ModAttachments.PRESCRIPT_PULSE);
        });
    }

    public static boolean eligible(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && PlayerDataManager.get(player).hasSkill("carmen:index");
    }

    public static boolean request(ServerPlayer player) {
        // Returns false and does nothing while the player is ineligible or frozen. If a task is
        // already active, it only shows that task again.
        if (!eligible(player) || BossExitMovement.frozen(player)) return false;
        var active = player.getData(ModAttachments.INDEX_ASSIGNMENT);
        if (active.isPresent()) { show(player, active.get()); return false; }
        // Each task in the enum has an equal chance.
        var task = IndexPrescriptRules.Assignment.start(IndexPrescriptRules.Task.values()[player.getRandom().nextInt(IndexPrescriptRules.Task.values().length)]);
        player.setData(ModAttachments.INDEX_ASSIGNMENT, Optional.of(task));
        // Stamping the current time makes tick skip the countdown for this tick, so the new task
        // starts with its full time.
        player.setData(ModAttachments.INDEX_TICK, player.level().getGameTime());
        player.sendSystemMessage(Component.translatable("message.carmen.prescript_received", taskName(task.task())));
        show(player, task);
        return true;
    }

    /**
     * Runs on every player tick. It wipes everything once the skill or life is gone, and trims
     * stacks above the cap while keeping the remaining duration.
     */
    public static void refresh(ServerPlayer player) {
        if (!eligible(player)) {
            clear(player);
        } else if (stacks(player) > maximumStacks(player)) {
            replaceBlessing(player, maximumStacks(player), player.getEffect(ModEffects.PRESCRIPT_BLESSING).getDuration());
        }
        YangGiantHands.refresh(player);
    }

    private static int maximumStacks(ServerPlayer player) {
        var data = PlayerDataManager.get(player);
        return IndexPrescriptRules.maximumStacks(data.hasSkill("carmen:yang_bismok"), data.hasSkill("carmen:rnfmabj"));
    }

    private static void tick(ServerPlayer player) {
        refresh(player);
        // Players who have never had a task carry no attachment and are skipped here.
        if (!player.hasData(ModAttachments.INDEX_ASSIGNMENT)) return;
        var assignment = player.getData(ModAttachments.INDEX_ASSIGNMENT).orElse(null);
        long time = player.level().getGameTime();
        // Count down at most once per game tick
        if (assignment == null || player.getData(ModAttachments.INDEX_TICK) == time) return;
        player.setData(ModAttachments.INDEX_TICK, time);
        assignment = assignment.tick(); player.setData(ModAttachments.INDEX_ASSIGNMENT, Optional.of(assignment));
        if (assignment.remaining() == 0) fail(player);
        else if (assignment.remaining() % 20 == 0) show(player, assignment);
    }

    public static void advance(ServerPlayer player, IndexPrescriptRules.Task task, int amount) {
        if (!eligible(player) || amount <= 0 || BossExitMovement.frozen(player)) return;
        // Ticking first lets a task that runs out this tick fail before late progress can finish
        // it.
        tick(player);
        var assignment = player.getData(ModAttachments.INDEX_ASSIGNMENT).orElse(null);
        // Progress for other tasks, or for a task that has run out, is ignored.
        if (assignment == null || assignment.task() != task || assignment.remaining() <= 0) return;
        assignment = assignment.advance(amount);
        if (assignment.complete()) {
            player.removeData(ModAttachments.INDEX_ASSIGNMENT);
            var existing = player.getEffect(ModEffects.PRESCRIPT_BLESSING);
            int stack = stacks(player);
            int duration = existing == null ? 0 : existing.getDuration();
            // One stack is added, up to the cap, so at the cap a finished task only renews the
            // duration. rewardDuration works from the blessing's current remaining time, or from 0
            // if there is none.
            replaceBlessing(player, Math.min(maximumStacks(player), stack + 1), IndexPrescriptRules.rewardDuration(duration));
            player.sendSystemMessage(Component.translatable("message.carmen.prescript_complete"), true);
        } else {
            player.setData(ModAttachments.INDEX_ASSIGNMENT, Optional.of(assignment));
            show(player, assignment);
        }
    }

    private static void damage(LivingDamageEvent.Post event) {
        // Damage soaked entirely by armor or resistance does not count. Health lost or absorption
        // used up does count.
        if (event.getHealthDamage() <= 0.0F
                && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0.0F) return;
        if (event.getEntity() instanceof ServerPlayer player) advance(player, IndexPrescriptRules.Task.HURT, 1);
        DamageSource source = event.getSource();
        // Attack credit needs a melee player attack or a projectile from a player other than the
        // victim.
        if (source.getEntity() instanceof ServerPlayer attacker && attacker != event.getEntity()
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypeTags.IS_PROJECTILE))) {
            long time = attacker.level().getGameTime();
            // A sweep that hits several targets in one tick counts as one attack.
            if (attacker.getData(ModAttachments.INDEX_ATTACK_TICK) != time) {
                attacker.setData(ModAttachments.INDEX_ATTACK_TICK, time);
                advance(attacker, IndexPrescriptRules.Task.ATTACK, 1);
            }
        }
    }

    private static void fail(ServerPlayer player) {
        player.removeData(ModAttachments.INDEX_ASSIGNMENT);
        // The penalties are computed from the stacks held before the reduction, and the blessing
        // keeps its remaining duration.
        int stacks = stacks(player);
        var existing = player.getEffect(ModEffects.PRESCRIPT_BLESSING);
        replaceBlessing(player, IndexPrescriptRules.penaltyStacks(stacks), existing == null ? 0 : existing.getDuration());
        float penalty = IndexPrescriptRules.penaltyHealth(stacks);
        player.sendSystemMessage(Component.translatable("message.carmen.prescript_failed"), true);
        if (penalty > 0.0F) {
            // Health is lowered directly, not through damage. If it reaches zero, the player dies
            // from a generic kill source.
            player.setHealth(Math.max(0.0F, player.getHealth() - penalty));
            if (player.getHealth() <= 0.0F) player.die(player.damageSources().genericKill());
        }
    }

    public static int stacks(LivingEntity entity) {
        var effect = entity.getEffect(ModEffects.PRESCRIPT_BLESSING);
        // The amplifier is stored one lower than the stack count: amplifier 0 is 1 stack, and the
        // result is clamped to 0..9.
        return effect == null ? 0 : Math.clamp(effect.getAmplifier() + 1, 0, 9);
    }

    private static void replaceBlessing(ServerPlayer player, int stacks, int duration) {
        // The pulse is read before removeEffect because the Remove listener clears it.
        int pulse = player.getData(ModAttachments.PRESCRIPT_PULSE);
        player.removeEffect(ModEffects.PRESCRIPT_BLESSING);
        // A count or duration of zero only removes the effect.
        if (stacks > 0 && duration > 0) {
            player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, duration, stacks - 1, false, false, true));
            // Keep the healing pulse phase across re-application
            if (stacks >= 3) player.setData(ModAttachments.PRESCRIPT_PULSE, pulse);
        }
        YangGiantHands.refresh(player);
    }

    public static void clear(ServerPlayer player) {
        if (player.hasData(ModAttachments.INDEX_ASSIGNMENT)) {
            boolean hadTask = player.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent();
            player.removeData(ModAttachments.INDEX_ASSIGNMENT);
            // An empty action-bar message wipes the progress display, and is sent only when a task
            // was active.
            if (hadTask) player.sendSystemMessage(Component.empty(), true);
        }
        player.removeEffect(ModEffects.PRESCRIPT_BLESSING);
        player.removeData(ModAttachments.PRESCRIPT_PULSE);
        YangHandsTransformation.clear(player);
    }

    private static Component taskName(IndexPrescriptRules.Task task) {
        return Component.translatable("task.carmen.prescript." + task.id());
    }

    private static void show(ServerPlayer player, IndexPrescriptRules.Assignment task) {
        player.sendSystemMessage(Component.translatable("message.carmen.prescript_progress", taskName(task.task()),
                task.progress(), task.task().required, (task.remaining() + 19) / 20), true);
    }

    public static final class Blessing extends MobEffect {
        public Blessing() {
            super(MobEffectCategory.BENEFICIAL, 0xE8D8A0);
            // Each modifier amount is scaled by the amplifier plus one, so 3 stacks give +30%
            // attack and movement speed and +21% damage.
            addAttributeModifier(Attributes.ATTACK_SPEED, Identifier.parse("carmen:prescript_blessing.attack_speed"), 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.MOVEMENT_SPEED, Identifier.parse("carmen:prescript_blessing.movement"), 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            addAttributeModifier(Attributes.ATTACK_DAMAGE, Identifier.parse("carmen:prescript_blessing.attack"), 0.07D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        }

        /**
         * Runs every tick so the heal pulse can count ticks.
         */
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

        @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            // Returning false removes the effect, so an ineligible player loses the blessing at
            // its next tick.
            if (!(entity instanceof ServerPlayer player) || !IndexPrescripts.eligible(player)) return false;
            if (amplifier + 1 < 3) { player.removeData(ModAttachments.PRESCRIPT_PULSE); return true; }
            int pulse = player.getData(ModAttachments.PRESCRIPT_PULSE) + 1;
            player.setData(ModAttachments.PRESCRIPT_PULSE, pulse % 20);
            // The counter wraps at 20, so from zero it heals 1 point on every 20th tick.
            if (pulse >= 20) player.heal(1.0F);
            return true;
        }
    }
}
