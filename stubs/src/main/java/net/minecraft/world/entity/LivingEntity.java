// Stand-in for Minecraft's LivingEntity: health, damage with NeoForge's damage events, death, effects, attributes and equipment.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingUseTotemEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float speed;
    private boolean jumping;
    private boolean dead;
    private DamageSource lastDamageSource;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    protected int useItemRemaining;
    protected float lastHurt;
    public float xxa, yya, zza;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration;
    public int deathTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.STEP_HEIGHT).add(Attributes.SCALE).add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE);
    }

    // Attributes
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public double getGravity() { return isNoGravity() ? 0.0D : getAttributeValue(Attributes.GRAVITY); }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }

    // Health
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    /** Health, attributes and active effects are saved with the entity; health is read back once max health is known. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Absorption is not saved here, unlike Minecraft, which stores it and reads it back.
        output.putFloat("Health", health);
        output.store("attributes", AttributeInstance.Saved.CODEC.listOf(), attributes.save());
        output.store("active_effects", MobEffectInstance.CODEC.listOf(), List.copyOf(activeEffects.values()));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("attributes", AttributeInstance.Saved.CODEC.listOf()).ifPresent(attributes::load);
        // The effects' attribute modifiers come back with the attributes.
        input.read("active_effects", MobEffectInstance.CODEC.listOf()).ifPresent(effects ->
                effects.forEach(effect -> activeEffects.put(effect.getEffect().value(), effect)));
        setHealth(input.getFloatOr("Health", health));
    }

    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.clamp(amount, 0.0F, getMaxAbsorption()); }
    public float getMaxAbsorption() { return (float) getAttributeValue(Attributes.MAX_ABSORPTION); }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F) return;
        if (getHealth() > 0.0F) setHealth(getHealth() + event.getAmount());
    }

    // Damage
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Fire-immune types and the fall-damage-immune tag give no protection here, unlike
        // Minecraft, where both also make an entity invulnerable to those sources.
        return isRemoved() || isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * The incoming damage event may change or cancel the hit; within the invulnerability window only the part above the
     * last hit lands; armour, Resistance and absorption lower it; health drops by the rest, then death at zero.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        // A blocked hit is always stopped whole here, with no shield wear or partial reduction,
        // unlike Minecraft's blocks_attacks damage reductions.
        if (container.getNewDamage() > 0.0F && isDamageSourceBlocked(source)) {
            container.setBlockedDamage(container.getNewDamage());
            return false;
        }
        amount = container.getNewDamage();
        if (amount < 0.0F) amount = 0.0F;
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            container.setNewDamage(amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
        }
        actuallyHurt(level, source, container);
        if (fresh) {
            hurtTime = hurtDuration = 10;
            if (source.getEntity() instanceof LivingEntity attacker) {
                setLastHurtByMob(attacker);
                attacker.lastHurtMob = this;
            }
            Entity direct = source.getDirectEntity();
            if (direct != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = direct.getX() - getX();
                double dz = direct.getZ() - getZ();
                knockback(0.4D, dx, dz);
            }
            hurtMarked = true;
        }
        lastDamageSource = source;
        if (isDeadOrDying() && !checkTotemDeathProtection(source)) die(source);
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, DamageContainer container) {
        float damage = container.getNewDamage();
        // Armour is never worn down by hits here, unlike Minecraft, where damage also hurts the
        // equipped armour.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float after = CombatRules.getDamageAfterAbsorb(this, damage, source, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            container.setReduction(DamageContainer.Reduction.ARMOR, damage - after);
        }
        // Protection enchantments lower nothing here, unlike Minecraft, whose magic step applies
        // them after Resistance.
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            float share = Math.min(1.0F, 0.2F * (resistance.getAmplifier() + 1));
            container.setReduction(DamageContainer.Reduction.MOB_EFFECTS, container.getNewDamage() * share);
        }
        float absorbed = container.setReduction(DamageContainer.Reduction.ABSORPTION, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float healthDamage = container.getNewDamage();
        if (healthDamage > 0.0F) setHealth(getHealth() - healthDamage);
        // A hit soaked by absorption was still taken.
        if (healthDamage > 0.0F || absorbed > 0.0F) NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    /** A totem of undying in either hand keeps the entity alive at one health. */
    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            // Only the totem item counts here; Minecraft takes any held item with the
            // death_protection component and applies that component's effects.
            if (!stack.is(Items.TOTEM_OF_UNDYING)) continue;
            if (NeoForge.EVENT_BUS.post(new LivingUseTotemEvent(this, source, stack, hand)).isCanceled()) return false;
            stack.shrink(1);
            setHealth(1.0F);
            removeAllEffects();
            // Minecraft's totem also gives Absorption II; only these two effects are given here.
            addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1));
            addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0));
            return true;
        }
        return false;
    }

    /** Brings a dead entity back: alive again at its current health, nothing pending. */
    public void revive() {
        dead = false;
        deathTime = 0;
        unsetRemoved();
    }

    public void die(DamageSource source) {
        // No death pose, kill credit or death entity event is set here, unlike Minecraft.
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel level) dropAllDeathLoot(level, source);
    }

    /** Gathers the loot, equipment and experience drops, lets LivingDropsEvent change them, then puts them in the level. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        var previous = captureDrops(drops);
        // Set from this hit's source alone here, unlike Minecraft, which counts any recent hit by
        // a player.
        boolean playerKilled = source.getEntity() instanceof Player;
        // Loot always drops here; Minecraft skips it for babies (shouldDropLoot) or when mob loot
        // is turned off by game rule.
        dropFromLootTable(level, source, playerKilled);
        dropEquipment(level);
        captureDrops(previous);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, playerKilled)).isCanceled()) {
            drops.forEach(level::addFreshEntity);
        }
        int experience = getExperienceReward(level, source.getEntity());
        if (experience > 0) {
            // All the experience goes in one orb here, unlike Minecraft, which splits it over
            // several orbs.
            ExperienceOrb orb = new ExperienceOrb(level, getX(), getY(), getZ(), experience);
            level.addFreshEntity(orb);
        }
    }

    protected void dropEquipment(ServerLevel level) {}

    public int getExperienceReward(ServerLevel level, Entity killer) { return 0; }

    public Optional<ResourceKey<LootTable>> getLootTable() { return getType().getDefaultLootTable(); }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKilled) {
        getLootTable().ifPresent(key -> dropFromLootTable(level, source, playerKilled, key));
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKilled, ResourceKey<LootTable> key) {
        LootTable table = level.getServer().reloadableRegistries().getLootTable(key);
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, position()).withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .create(LootContextParamSets.ENTITY);
        table.getRandomItems(params, getRandom().nextLong()).forEach(stack -> spawnAtLocation(level, stack));
    }

    /** Beyond the safe distance each block of fall costs one health, times the fall damage multipliers. */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        // No LivingFallEvent is posted here, unlike NeoForge, whose listeners can change the
        // distance or cancel the fall.
        double excess = fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        float damage = (float) Math.ceil(excess * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (damage <= 0.0F || !(level() instanceof ServerLevel level)) return false;
        hurtServer(level, source, damage);
        return true;
    }

    /** The client's reaction to a hit: the hurt flash. */
    public void handleDamageEvent(DamageSource source) {
        hurtTime = hurtDuration = 10;
        walkAnimation.setSpeed(1.5F);
    }

    protected void updateWalkAnimation(float distance) {
        walkAnimation.update(Math.min(distance * 4.0F, 1.0F), 0.4F);
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0D) return;
        Vec3 away = new Vec3(event.getRatioX(), 0.0D, event.getRatioZ());
        // A hit with no horizontal direction gives no push here; Minecraft picks a tiny random
        // direction instead.
        if (away.lengthSqr() < 1.0E-5D) return;
        away = away.normalize().scale(strength);
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2.0D - away.x, onGround() ? Math.min(0.4D, motion.y / 2.0D + strength) : motion.y, motion.z / 2.0D - away.z);
        hurtMarked = true;
    }

    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    /**
     * Peaceful difficulty does not stop attacks on players here, unlike Minecraft.
     */
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player player && player.getAbilities().invulnerable) && target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    /** Within 128 blocks in the same level, with no block's collision shape between the two eyes. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level() && other.getEyePosition().distanceToSqr(getEyePosition()) < 128.0D * 128.0D
                && level().clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // Effects
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(activeEffects.values()); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public boolean canBeAffected(MobEffectInstance instance) { return true; }
    public final boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // No MobEffectEvent.Applicable is posted here, unlike NeoForge, so canBeAffected alone
        // decides.
        if (!canBeAffected(instance)) return false;
        MobEffect effect = instance.getEffect().value();
        MobEffectInstance old = activeEffects.get(effect);
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(effect, instance);
            effect.addAttributeModifiers(attributes, instance.getAmplifier());
            instance.onEffectStarted(this);
            onEffectUpdated(instance);
            return true;
        }
        if (!old.update(instance)) return false;
        effect.addAttributeModifiers(attributes, old.getAmplifier());
        onEffectUpdated(old);
        return true;
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        MobEffect effect = instance.getEffect().value();
        activeEffects.put(effect, instance);
        effect.addAttributeModifiers(attributes, instance.getAmplifier());
        onEffectUpdated(instance);
    }

    /** An effect was added here or changed (the server's player tells its client). */
    protected void onEffectUpdated(MobEffectInstance instance) {}

    /** An effect was taken off or ran out here. */
    protected void onEffectRemoved(MobEffectInstance instance) {}

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance instance = activeEffects.get(effect.value());
        if (instance == null) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, effect, instance)).isCanceled()) return false;
        activeEffects.remove(effect.value());
        effect.value().removeAttributeModifiers(attributes);
        onEffectRemoved(instance);
        return true;
    }

    /** Takes the effect off without events or attribute updates. */
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) { return activeEffects.remove(effect.value()); }

    public boolean removeAllEffects() {
        boolean removed = false;
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) removed |= removeEffect(instance.getEffect());
        return removed;
    }

    /** On the server each effect ticks and an expired one is removed; on the client each only counts down. */
    protected void tickEffects() {
        if (!(level() instanceof ServerLevel level)) {
            activeEffects.values().forEach(MobEffectInstance::tickClient);
            return;
        }
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            MobEffect effect = instance.getEffect().value();
            if (activeEffects.get(effect) != instance || instance.tickServer(level, this, () -> {})) continue;
            if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, instance)).isCanceled()) continue;
            activeEffects.remove(effect);
            effect.removeAttributeModifiers(attributes);
            onEffectRemoved(instance);
        }
    }

    // Equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }

    /** Swaps the attribute modifiers of equipment that changed since the last tick. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack previous = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack current = getItemBySlot(slot);
            if (ItemStack.matches(previous, current)) continue;
            // No LivingEquipmentChangeEvent is posted here, unlike NeoForge, and the change is not
            // sent to clients.
            previous.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).removeModifier(modifier.id()));
            current.forEachModifier(slot, (attribute, modifier) -> getAttribute(attribute).addOrUpdateTransientModifier(modifier));
            lastEquipment.put(slot, current.copy());
        }
    }

    public void swing(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    // Using items
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    /** Holding up an item that blocks attacks (one with the blocks_attacks component, a shield) for at least its block delay. */
    public boolean isBlocking() {
        BlocksAttacks blocks = useItem.get(DataComponents.BLOCKS_ATTACKS);
        return isUsingItem() && blocks != null && getTicksUsingItem() >= (int) (blocks.blockDelaySeconds() * 20.0F);
    }

    /** A raised shield stops hits that come from in front, unless they bypass shields. */
    protected boolean isDamageSourceBlocked(DamageSource source) {
        if (!isBlocking() || source.is(DamageTypeTags.BYPASSES_SHIELD)) return false;
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;
        Vec3 toSource = from.subtract(position()).multiply(1.0D, 0.0D, 1.0D);
        return toSource.lengthSqr() > 1.0E-7D && toSource.normalize().dot(getViewVector(1.0F).multiply(1.0D, 0.0D, 1.0D)) > 0.0D;
    }

    /** Starts using the held item, unless a LivingEntityUseItemEvent.Start listener cancels it. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()
                || NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack)).isCanceled()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        // No LivingEntityUseItemEvent.Stop is posted here, unlike NeoForge, where cancelling it
        // keeps releaseUsing from running.
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    /** Finishes the use: the item's result replaces it in the hand; LivingEntityUseItemEvent.Finish tells of the item as it was. */
    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        ItemStack used = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        // Listeners cannot swap the result here, unlike NeoForge, whose Finish event carries the
        // result and gives its replacement to the hand.
        NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used));
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (!ItemStack.matches(getItemInHand(usedHand), useItem)) {
            stopUsingItem();
            return;
        }
        // No LivingEntityUseItemEvent.Tick is posted here, unlike NeoForge, whose listeners can
        // change or cancel the remaining time.
        useItem.onUseTick(level(), this, useItemRemaining);
        if (--useItemRemaining <= 0) completeUsingItem();
    }

    // Movement and state
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Always at least 0.42 here; Minecraft scales the jump by the jump_strength attribute and
        // block jump factor and adds a forward boost while sprinting.
        setDeltaMovement(motion.x, Math.max(0.42D, motion.y), motion.z);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEvent.LivingJumpEvent(this));
    }
    /**
     * Always false here; Minecraft checks for ladders, vines and other climbable blocks where the
     * entity stands.
     */
    public boolean onClimbable() { return false; }
    protected boolean isImmobile() { return isDeadOrDying(); }
    protected boolean shouldDropLoot(ServerLevel level) { return !isBaby(); }
    public boolean isFallFlying() { return false; }
    public boolean isSleeping() { return false; }
    public boolean isBaby() { return false; }
    public boolean isPushable() { return isAlive() && !isSpectator(); }
    public void push(Entity other) {}
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public float getYHeadRot() { return yHeadRot; }

    /** Turns the body toward the given rotation (the movement heading). */
    protected void tickHeadTurn(float bodyRotation) {
        // Snaps at once here; Minecraft turns the body 30 percent of the way each tick and keeps
        // it within a limit of the facing direction.
        yBodyRot = bodyRotation;
    }

    /** Walking input (scaled by the speed) adds to the motion, the entity moves by it, gravity pulls and the motion fades each tick. */
    public void travel(Vec3 input) {
        if (input.lengthSqr() > 1.0E-7D && getSpeed() > 0.0F) {
            Vec3 dir = input.lengthSqr() > 1.0D ? input.normalize() : input;
            double sin = Math.sin(Math.toRadians(getYRot()));
            double cos = Math.cos(Math.toRadians(getYRot()));
            setDeltaMovement(getDeltaMovement().add(new Vec3(dir.x * cos - dir.z * sin, 0.0D, dir.z * cos + dir.x * sin).scale(getSpeed())));
        }
        Vec3 start = position();
        move(MoverType.SELF, getDeltaMovement());
        updateWalkAnimation((float) Math.sqrt(Math.pow(getX() - start.x, 2) + Math.pow(getZ() - start.z, 2)));
        Vec3 motion = getDeltaMovement();
        // Horizontal motion keeps 0.546 per tick on ground and in air alike; Minecraft uses block
        // friction times 0.91 on ground, 0.91 in air, and separate fluid and flying paths.
        setDeltaMovement(motion.x * 0.546D, (motion.y - getGravity()) * 0.98D, motion.z * 0.546D);
    }

    /** The move is the server's: a client's copies (its own player too) stand where the server's packets put them. */
    public void aiStep() {
        if (jumping && onGround()) jumpFromGround();
        if (!level().isClientSide()) travel(new Vec3(xxa, yya, zza));
    }

    @Override
    public void baseTick() {
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        super.baseTick();
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && !isRemoved()) tickDeath();
        tickEffects();
    }

    protected void tickDeath() {
        // Removes on both sides here; Minecraft removes only on the server, after sending the
        // death poof event.
        if (++deathTime >= 20) remove(RemovalReason.KILLED);
    }

    @Override
    public void tick() {
        super.tick();
        updateUsingItem();
        detectEquipmentUpdates();
        if (!isRemoved()) aiStep();
        tickHeadTurn(getYRot());
    }
}
