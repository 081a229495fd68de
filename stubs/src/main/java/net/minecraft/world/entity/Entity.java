// Stand-in for Minecraft's Entity: position, rotation, motion, tags, synced data and removal held in fields.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/**
 * Holds an entity's position, rotation, motion, riding, fire and save data in plain fields. Unlike
 * Minecraft's Entity, the pose is always standing, and isInWater and isInLava always give false.
 */
public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private final Set<String> tags = new LinkedHashSet<>();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    private EntityDimensions dimensions;
    private InterpolationHandler interpolation;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invisible;
    private boolean invulnerable;
    private boolean sprinting;
    private boolean swimming;
    private boolean shiftKeyDown;
    private boolean sharedFlagOnFire;
    private boolean addedToLevel;
    private int remainingFireTicks;
    private Component customName;
    private java.util.Collection<ItemEntity> capturedDrops;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRotO, xRotO;
    public boolean horizontalCollision;
    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean needsSync;
    public double fallDistance;
    public int tickCount;
    public int invulnerableTime;
    protected boolean firstTick = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.bb = dimensions.makeBoundingBox(position);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(ValueInput input) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public MinecraftServer getServer() { return level instanceof ServerLevel server ? server.getServer() : null; }
    public RandomSource getRandom() { return random; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public boolean is(Entity other) { return this == other; }
    public boolean is(TagKey<EntityType<?>> tag) { return type.is(tag); }

    // Tags
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    // Position and movement
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public BlockPos getBlockPosBelowThatAffectsMyMovement() { return BlockPos.containing(position.x, position.y - 0.5, position.z); }
    public BlockPos getOnPos() { return BlockPos.containing(position.x, position.y - 0.2, position.z); }

    public void setPos(double x, double y, double z) { setPosRaw(x, y, z); }
    public final void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void setPosRaw(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox(position);
    }

    protected AABB makeBoundingBox(Vec3 pos) { return dimensions.makeBoundingBox(pos); }
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public Pose getPose() { return Pose.STANDING; }
    public EntityDimensions getDimensions(Pose pose) { return dimensions; }
    public InterpolationHandler getInterpolation() {
        if (interpolation == null) interpolation = new InterpolationHandler(this);
        return interpolation;
    }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getEyePosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, position.x), Mth.lerp(partial, yo, position.y) + getEyeHeight(), Mth.lerp(partial, zo, position.z));
    }
    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, position.x), Mth.lerp(partial, yo, position.y), Mth.lerp(partial, zo, position.z));
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); needsSync = true; }
    public void push(Vec3 motion) { push(motion.x, motion.y, motion.z); }
    public Vec3 getKnownMovement() { return deltaMovement; }
    public Vec3 getKnownSpeed() { return new Vec3(position.x - xOld, position.y - yOld, position.z - zOld); }

    /**
     * Moves by the given motion, stopped by the block collision boxes in the way (none with noPhysics). A move stopped on
     * its way down ends on the block's top, on the ground; a vertical move not stopped below leaves the ground (where this
     * side is in charge of the entity, so does a level move). A stopped vertical move ends the vertical motion.
     */
    public void move(MoverType type, Vec3 motion) {
        // Unlike Minecraft's move, no stepping up, no horizontalCollision flag and no fall-damage
        // check happen here.
        Vec3 moved = noPhysics ? motion : collide(motion);
        setPos(position.x + moved.x, position.y + moved.y, position.z + moved.z);
        if (noPhysics) return;
        if (motion.y != 0.0D || isLocalInstanceAuthoritative()) onGround = motion.y < 0.0D && moved.y != motion.y;
        if (moved.y != motion.y) deltaMovement = deltaMovement.multiply(1.0D, 0.0D, 1.0D);
    }

    /** The part of the motion left after the block boxes along the way stop it, one axis at a time (y, x, z). */
    protected Vec3 collide(Vec3 motion) {
        // Only block boxes are gathered, and the axes are always taken y, x, z. Minecraft also
        // collides with the world border and entity shapes, and takes the larger of x and z first.
        AABB box = getBoundingBox();
        List<AABB> blocks = new ArrayList<>();
        level.getBlockCollisions(this, box.expandTowards(motion)).forEach(shape -> blocks.addAll(shape.toAabbs()));
        double y = clip(blocks, box, Direction.Axis.Y, motion.y);
        box = box.move(0.0D, y, 0.0D);
        double x = clip(blocks, box, Direction.Axis.X, motion.x);
        box = box.move(x, 0.0D, 0.0D);
        return new Vec3(x, y, clip(blocks, box, Direction.Axis.Z, motion.z));
    }

    /** Shortens a move along one axis to the nearest block box ahead that overlaps the moving box on the other two axes. */
    private static double clip(List<AABB> blocks, AABB box, Direction.Axis axis, double distance) {
        for (AABB block : blocks) {
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values())
                if (other != axis) across &= block.max(other) > box.min(other) + 1.0E-7D && block.min(other) < box.max(other) - 1.0E-7D;
            if (!across) continue;
            if (distance > 0.0D && block.min(axis) >= box.max(axis) - 1.0E-7D) distance = Math.min(distance, Math.max(0.0D, block.min(axis) - box.max(axis)));
            else if (distance < 0.0D && block.max(axis) <= box.min(axis) + 1.0E-7D) distance = Math.max(distance, Math.min(0.0D, block.max(axis) - box.min(axis)));
        }
        return distance;
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F); }
    /**
     * Gives the body yaw, whereas Minecraft's base Entity gives 0 here. setYHeadRot and
     * setYBodyRot store nothing.
     */
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getViewYRot(float partial) { return partial == 1.0F ? yRot : Mth.lerp(partial, yRotO, yRot); }
    public float getViewXRot(float partial) { return partial == 1.0F ? xRot : Mth.lerp(partial, xRotO, xRot); }
    /** Turns by mouse movement (0.15 degrees a unit); pitch stays within straight up and down. */
    public void turn(double yRotDelta, double xRotDelta) {
        setXRot(getXRot() + (float) xRotDelta * 0.15F);
        setYRot(getYRot() + (float) yRotDelta * 0.15F);
        // The previous rotation becomes the new one, so there is nothing to interpolate across the
        // turn. Minecraft instead shifts xRotO and yRotO by the same delta.
        xRotO = getXRot();
        yRotO = getYRot();
    }

    /** The horizontal direction the entity faces: south at 0 degrees, turning west, north, east. */
    public Direction getDirection() {
        Direction[] horizontal = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
        return horizontal[Math.floorMod(Math.round(getYRot() / 90.0F), 4)];
    }
    public Vec3 getLookAngle() { return calculateViewVector(xRot, yRot); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void snapTo(Vec3 pos, float yRot, float xRot) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { snapTo(x, y, z); }

    /**
     * Moves to the position (relative parts added to the current state); another level is joined as well, unless an
     * EntityTravelToDimensionEvent listener cancels the travel (then nothing moves and false is returned).
     */
    public boolean teleportTo(ServerLevel destination, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        if (travelRefused(destination)) return false;
        double nx = relatives.contains(Relative.X) ? getX() + x : x;
        double ny = relatives.contains(Relative.Y) ? getY() + y : y;
        double nz = relatives.contains(Relative.Z) ? getZ() + z : z;
        float ny2 = relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot;
        float nx2 = relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot;
        // The same object joins the other level. Minecraft's teleportTo goes through teleport,
        // which for another level makes a copy, as teleport below does.
        if (destination != level) {
            level = destination;
            destination.addFreshEntity(this);
        }
        snapTo(nx, ny, nz, ny2, nx2);
        return true;
    }

    /** A travel to another level is refused when an EntityTravelToDimensionEvent listener cancels it. */
    protected final boolean travelRefused(ServerLevel destination) {
        return destination != level && NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.dimension())).isCanceled();
    }

    /**
     * Within the level: moves there. To another level: this entity is removed (changed dimension) and a copy carrying
     * its saved data joins the other level; the copy is returned (null when none could be made or an
     * EntityTravelToDimensionEvent listener cancelled the travel).
     */
    public Entity teleport(TeleportTransition transition) {
        ServerLevel destination = transition.newLevel();
        if (travelRefused(destination)) return null;
        Vec3 to = transition.position();
        Entity arrived = this;
        if (destination != level) {
            arrived = type.create(destination, EntitySpawnReason.DIMENSION_TRAVEL);
            if (arrived == null) return null;
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
            saveWithoutId(saved);
            arrived.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), saved.buildResult()));
            setRemoved(RemovalReason.CHANGED_DIMENSION);
            arrived.snapTo(to.x, to.y, to.z, transition.yRot(), transition.xRot());
            arrived.setDeltaMovement(transition.deltaMovement());
            destination.addFreshEntity(arrived);
        } else {
            snapTo(to.x, to.y, to.z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.deltaMovement());
        }
        transition.postTeleportTransition().onTransition(arrived);
        return arrived;
    }

    // Falling
    /** Adds the drop to the fall distance; on landing the fall is applied and reset. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0D) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
        } else if (dy < 0.0D) {
            fallDistance -= dy;
        }
    }

    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) { return false; }

    /** Fire and lava blocks inside the box at the end position set the entity alight (and burn it). */
    public void applyEffectsFromBlocks(Vec3 from, Vec3 to) {
        if (!(level instanceof ServerLevel server)) return;
        AABB box = makeBoundingBox(to).deflate(1.0E-7D);
        // Only fire and lava blocks take effect here, at fixed damage. Minecraft lets each block
        // inside the box act on the entity.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            var state = server.getBlockState(pos);
            if (state.getBlock() instanceof BaseFireBlock) {
                if (remainingFireTicks < 0) remainingFireTicks++;
                else igniteForSeconds(8.0F);
                hurtServer(server, damageSources().inFire(), 1.0F);
            } else if (state.is(Blocks.LAVA)) {
                lavaIgnite();
                hurtServer(server, damageSources().lava(), 4.0F);
            }
        }
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    public void setOldPosAndRot() {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return position.distanceToSqr(pos); }
    public double distanceToSqr(double x, double y, double z) { return distanceToSqr(new Vec3(x, y, z)); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0.0D; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isInvisibleTo(Player player) { return !player.isSpectator() && isInvisible(); }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }
    public float getPickRadius() { return 0.0F; }
    /** Allied when both names are on one scoreboard team, or when one rides the other. */
    public boolean isAlliedTo(Entity other) {
        var team = level().getScoreboard().getPlayersTeam(getScoreboardName());
        return team != null && team == other.level().getScoreboard().getPlayersTeam(other.getScoreboardName())
                || considersEntityAsAlly(other) || other.considersEntityAsAlly(this);
    }
    protected boolean considersEntityAsAlly(Entity other) { return isPassengerOf(other) || other.isPassengerOf(this); }
    private boolean isPassengerOf(Entity other) { return vehicle == other && other != null; }
    public boolean isLocalInstanceAuthoritative() { return !level.isClientSide(); }
    public boolean shouldRender(double x, double y, double z) {
        AABB box = getBoundingBox();
        double size = Math.max((box.getXsize() + box.getYsize() + box.getZsize()) / 3.0D, 1.0D) * 64.0D;
        return distanceToSqr(x, y, z) < size * size;
    }
    public void sendSystemMessage(Component message) {}
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }
    public void playerTouch(Player player) {}
    public boolean shouldBeSaved() { return removalReason == null || removalReason.shouldSave(); }
    public boolean isAddedToLevel() { return addedToLevel; }
    /** Called by the level when the entity joins or leaves it. */
    public void setAddedToLevel(boolean added) {
        addedToLevel = added;
        if (added) onAddedToLevel();
    }
    public void onAddedToLevel() {}
    public void startSeenByPlayer(ServerPlayer player) {}
    public void stopSeenByPlayer(ServerPlayer player) {}

    // Fire
    public boolean fireImmune() { return type.fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    public void igniteForSeconds(float seconds) { igniteForTicks(Mth.floor(seconds * 20.0F)); }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }
    public void clearFire() { remainingFireTicks = Math.min(0, remainingFireTicks); }
    public boolean isOnFire() { return !fireImmune() && (remainingFireTicks > 0 || sharedFlagOnFire); }
    public void setSharedFlagOnFire(boolean onFire) { sharedFlagOnFire = onFire; }
    public boolean displayFireAnimation() { return isOnFire() && !isSpectator(); }
    public void lavaIgnite() { if (!fireImmune()) igniteForSeconds(15.0F); }

    // Riding
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }
    public boolean startRiding(Entity mount, boolean force, boolean sendEvent) {
        if (mount == this || vehicle != null && !force) return false;
        if (sendEvent && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, mount, true)).isCanceled()) return false;
        stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        return true;
    }
    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    // Drops
    /** Drops the stack at the entity as an item entity (collected instead while death drops are being gathered). */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    protected java.util.Collection<ItemEntity> captureDrops(java.util.Collection<ItemEntity> drops) {
        java.util.Collection<ItemEntity> previous = capturedDrops;
        capturedDrops = drops;
        return previous;
    }

    // Names
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public String getScoreboardName() { return getStringUUID(); }

    // Ticking and removal
    public void tick() { baseTick(); }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        // Fire ticks count down without the burn damage that Minecraft's baseTick deals every 20
        // ticks.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
        firstTick = false;
    }

    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    public final void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
            stopRiding();
            for (Entity passenger : getPassengers()) passenger.stopRiding();
            onRemoval(reason);
        }
    }

    /** Lets a removed entity be placed in a level again (after a dimension change). */
    public void unsetRemoved() { removalReason = null; }
    public void onRemoval(RemovalReason reason) {}

    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }

    // Saving
    public void saveWithoutId(ValueOutput output) {
        // Position, motion and rotation go under flat X/Y/Z, MotionX/Y/Z and Yaw/Pitch keys, the
        // UUID as text and the tags as one newline-joined string. Minecraft uses Pos, Motion and
        // Rotation lists, an int-array UUID and a tag list.
        output.putDouble("X", position.x);
        output.putDouble("Y", position.y);
        output.putDouble("Z", position.z);
        output.putDouble("MotionX", deltaMovement.x);
        output.putDouble("MotionY", deltaMovement.y);
        output.putDouble("MotionZ", deltaMovement.z);
        output.putFloat("Yaw", yRot);
        output.putFloat("Pitch", xRot);
        output.putDouble("fall_distance", fallDistance);
        output.putBoolean("OnGround", onGround);
        output.putBoolean("Invulnerable", invulnerable);
        output.putBoolean("NoGravity", noGravity);
        output.putBoolean("Silent", silent);
        output.putInt("Fire", remainingFireTicks);
        output.putString("UUID", uuid.toString());
        output.putString("Tags", String.join("\n", tags));
        if (customName != null) output.putString("CustomName", customName.getString());
        serializeAttachments(output);
        addAdditionalSaveData(output);
    }

    /** Saves with the type id; false (nothing written) when the entity is not to be saved. */
    public boolean saveAsPassenger(ValueOutput output) {
        if (!shouldBeSaved()) return false;
        output.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(output);
        return true;
    }

    public boolean save(ValueOutput output) { return !isPassenger() && saveAsPassenger(output); }

    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", getX()), input.getDoubleOr("Y", getY()), input.getDoubleOr("Z", getZ()));
        setDeltaMovement(input.getDoubleOr("MotionX", 0.0D), input.getDoubleOr("MotionY", 0.0D), input.getDoubleOr("MotionZ", 0.0D));
        setYRot(input.getFloatOr("Yaw", 0.0F));
        setXRot(input.getFloatOr("Pitch", 0.0F));
        setOldPosAndRot();
        fallDistance = input.getDoubleOr("fall_distance", 0.0D);
        onGround = input.getBooleanOr("OnGround", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        noGravity = input.getBooleanOr("NoGravity", false);
        silent = input.getBooleanOr("Silent", false);
        remainingFireTicks = input.getIntOr("Fire", 0);
        input.getString("UUID").ifPresent(s -> uuid = UUID.fromString(s));
        tags.clear();
        for (String tag : input.getStringOr("Tags", "").split("\n")) if (!tag.isEmpty()) tags.add(tag);
        input.getString("CustomName").ifPresent(name -> customName = Component.literal(name));
        deserializeAttachments(input);
        readAdditionalSaveData(input);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
