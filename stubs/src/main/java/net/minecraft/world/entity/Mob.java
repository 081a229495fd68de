// Stand-in for Minecraft's Mob: target, goals, move and look controls and straight-line navigation driving a living entity.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Runs a mob's AI each server tick through its goals, navigation and move and look controls, with
 * a plain field for the target, the no-AI flag and the persistence flag.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected PathNavigation navigation;
    private final Brain<?> brain = new Brain<>();
    private final Sensing sensing = new Sensing(this);
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    protected int xpReward;
    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        lookControl = new LookControl(this);
        navigation = new PathNavigation(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    protected void registerGoals() {}

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData data) {
        return data;
    }

    public MoveControl getMoveControl() { return moveControl; }
    public PathNavigation getNavigation() { return navigation; }
    public Brain<?> getBrain() { return brain; }

    public LivingEntity getTarget() { return getTargetUnchecked(); }
    public LivingEntity getTargetUnchecked() { return target; }

    public void setTarget(LivingEntity target) {
        LivingChangeTargetEvent event = NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, target));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    public Sensing getSensing() { return sensing; }

    /** Within reach: the mob's box, widened by 0.8 blocks sideways, touches the target's. */
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getBoundingBox().inflate(0.8D, 0.0D, 0.8D).intersects(target.getBoundingBox());
    }

    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public void setPersistenceRequired() { persistenceRequired = true; }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only PersistenceRequired is saved here, while Minecraft's Mob also saves NoAI, so a
        // mob's no-AI setting does not survive a reload in this stub.
        output.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
    }

    /**
     * Does nothing, so no mob ever despawns here, unlike Minecraft's Mob, which can remove a mob
     * that is not persistent and is far from players.
     */
    public void checkDespawn() {}
    /** Mobs in the stand-in never pick up items, so the setting is not kept. */
    public void setCanPickUpLoot(boolean canPickUpLoot) {}
    /** Leads do not exist in the stand-in, so no mob is ever leashed. */
    public boolean isLeashed() { return false; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public void setZza(float zza) { this.zza = zza; }
    public void setXxa(float xxa) { this.xxa = xxa; }

    @Override public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    protected void customServerAiStep(ServerLevel level) {}

    /** Goals, navigation, the mob's own step, then the move and look controls. */
    protected void serverAiStep(ServerLevel level) {
        // Sensing is not ticked here, unlike Minecraft's Mob, which ticks it in this step.
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(level);
        moveControl.tick();
        lookControl.tick();
    }

    @Override
    public void aiStep() {
        // A mob without AI takes no movement step of its own.
        if (noAi) {
            xxa = yya = zza = 0.0F;
            return;
        }
        if (level() instanceof ServerLevel level) serverAiStep(level);
        super.aiStep();
    }

    /** Each worn or held stack drops with its slot's drop chance (8.5% unless set). */
    @Override
    protected void dropEquipment(ServerLevel level) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && getRandom().nextFloat() < dropChances.getOrDefault(slot, 0.085F)) {
                setItemSlot(slot, ItemStack.EMPTY);
                spawnAtLocation(level, stack);
            }
        }
    }

    @Override
    public int getExperienceReward(ServerLevel level, Entity killer) { return xpReward; }
}
