// Stand-in for Minecraft's Player: inventory, menus, abilities, food, cooldowns, experience and melee attack.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    protected int attackStrengthTicker;
    public int takeXpDelay;
    private Vec3 knownMovement = Vec3.ZERO;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    public Inventory getInventory() { return inventory; }
    public SimpleContainer getEnderChestInventory() { return enderChestInventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public boolean isCreative() { return abilities.instabuild; }
    public boolean isLocalPlayer() { return false; }
    @Override public boolean isLocalInstanceAuthoritative() { return isLocalPlayer(); }
    /** No spyglass exists in the stand-in, so a player never looks through one. */
    public boolean isScoping() { return false; }
    public boolean canHarmPlayer(Player other) { return true; }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        if (gameType == GameType.SPECTATOR) return true;
        return gameType == GameType.ADVENTURE && !abilities.mayBuild;
    }

    public void giveExperiencePoints(int points) {
        totalExperience = Math.max(0, totalExperience + points);
        experienceProgress += points / (float) getXpNeededForNextLevel();
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
        while (experienceProgress < 0.0F && experienceLevel > 0) {
            experienceLevel--;
            experienceProgress += 1.0F;
        }
        if (experienceProgress < 0.0F) experienceProgress = 0.0F;
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    @Override public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }
    /** Nothing in the stand-in lets a player glide, so there is no flight to stop. */
    public void stopFallFlying() {}

    /** The movement the client last reported (set by the server from movement packets). */
    public void setKnownMovement(Vec3 movement) { knownMovement = movement; }
    @Override public Vec3 getKnownMovement() { return knownMovement; }

    // Equipment lives in the inventory: armour in 36-39 (feet to head), the offhand in 40.
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(Inventory.SLOT_OFFHAND);
            case FEET, LEGS, CHEST, HEAD -> inventory.getItem(Inventory.INVENTORY_SIZE + slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(Inventory.SLOT_OFFHAND, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.setItem(Inventory.INVENTORY_SIZE + slot.getIndex(), stack);
            default -> { }
        }
    }

    // Menus
    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * Throws the stack out as an item entity in front of the player and returns it; null for an empty stack, or when an
     * ItemTossEvent listener cancels (the stack then never enters the level).
     */
    public ItemEntity drop(ItemStack stack, boolean retainOwnership) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3D, getZ(), stack);
        entity.setPickUpDelay(40);
        entity.setDeltaMovement(getLookAngle().scale(0.3D));
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, this)).isCanceled()) return null;
        level().addFreshEntity(entity);
        return entity;
    }

    /** Drops one (or all) of the selected stack, unless the item refuses (onDroppedByPlayer); then the menu is re-sent. */
    public boolean drop(boolean all) {
        ItemStack selected = inventory.getSelectedItem();
        if (selected.isEmpty()) return false;
        if (!selected.onDroppedByPlayer(this)) {
            inventoryMenu.sendAllDataToRemote();
            return false;
        }
        return drop(inventory.removeItem(inventory.getSelectedSlot(), all ? selected.getCount() : 1), true) != null;
    }

    /** A right click on an entity: the EntityInteract event may cancel it, else the entity's own interaction runs. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, entity)).isCanceled()) return InteractionResult.PASS;
        return entity.interact(this, hand, location);
    }

    // Attacking
    public float getCurrentItemAttackStrengthDelay() { return (float) (20.0D / getAttributeValue(Attributes.ATTACK_SPEED)); }
    public float getAttackStrengthScale(float partial) {
        return Math.clamp((attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }
    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** A melee hit: the attack event may cancel it; damage is the attack damage scaled by the swing's charge. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || !(level() instanceof ServerLevel level)) return;
        float charge = getAttackStrengthScale(0.5F);
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + charge * charge * 0.8F);
        resetAttackStrengthTicker();
        if (damage > 0.0F) target.hurtServer(level, createAttackSource(getMainHandItem()), damage);
    }

    /** The source of a melee hit made with the weapon. */
    public net.minecraft.world.damagesource.DamageSource createAttackSource(ItemStack weapon) {
        return damageSources().playerAttack(this);
    }

    /** A player walks at its movement speed attribute. */
    @Override
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    /** A flying player keeps its height: no gravity, and its vertical motion fades faster. */
    @Override
    public void travel(Vec3 input) {
        double y = getDeltaMovement().y;
        super.travel(input);
        if (abilities.flying) setDeltaMovement(getDeltaMovement().x, y * 0.6D, getDeltaMovement().z);
    }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        attackStrengthTicker++;
        if (takeXpDelay > 0) takeXpDelay--;
        cooldowns.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** Mob hits scale with the difficulty: none on peaceful, less on easy, half again on hard. */
    @Override
    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (source.scalesWithDifficulty()) {
            switch (level.getDifficulty()) {
                case PEACEFUL -> amount = 0.0F;
                case EASY -> amount = Math.min(amount / 2.0F + 1.0F, amount);
                case HARD -> amount = amount * 3.0F / 2.0F;
                default -> { }
            }
        }
        return amount > 0.0F && super.hurtServer(level, source, amount);
    }

    /** A dead player stays in the level until it respawns. */
    @Override
    protected void tickDeath() { deathTime++; }

    /** Everything in the inventory drops, except items with the curse of vanishing, which are destroyed. */
    @Override
    protected void dropEquipment(ServerLevel level) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            inventory.setItem(i, ItemStack.EMPTY);
            boolean vanishing = stack.getEnchantments().keySet().stream()
                    .anyMatch(e -> e.is(net.minecraft.world.item.enchantment.Enchantments.VANISHING_CURSE));
            if (!vanishing) spawnAtLocation(level, stack);
        }
    }

    @Override
    public boolean isInvulnerableTo(ServerLevel level, net.minecraft.world.damagesource.DamageSource source) {
        return super.isInvulnerableTo(level, source)
                || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public void saveWithoutId(ValueOutput output) {
        super.saveWithoutId(output);
        inventory.save(output.child("Inventory"));
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putFloat("XpP", experienceProgress);
        output.putInt("foodLevel", foodData.getFoodLevel());
        output.putFloat("foodSaturationLevel", foodData.getSaturationLevel());
    }

    @Override
    public void load(ValueInput input) {
        super.load(input);
        input.child("Inventory").ifPresent(inventory::load);
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        foodData.setFoodLevel(input.getIntOr("foodLevel", 20));
        foodData.setSaturation(input.getFloatOr("foodSaturationLevel", 5.0F));
    }
}
