/*
 * Runs live checks against the boss arena dimensions of a running server and hands each condition,
 * with a readable description, to the shared report's check method. verify is the main entry: it
 * first checks fire immunity for the boss entities in the Overworld, then checks the Red Mist
 * arena's environment, terrain and block protection, then hands off to the Pianist, Argalia and
 * Fiery Invitation checks in a fixed order. verifyDimensionStability is a separate entry that
 * bakes altered dimension sets and compares their lifecycles. Several checks change world state
 * for a while (clock ticks, wall fixtures, fake players) and undo it in finally blocks. The
 * Pianist and Fiery scene checks take fresh slots from a static counter and skip any slot whose
 * chunks are loaded or saved.
 */
package dev.carmen.debug;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.Lifecycle;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.BossArenaChunkGenerator;
import dev.carmen.boss.BossArenaProtection;
import dev.carmen.boss.BossChallengeKind;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.FieryInvitationCombatant;
import dev.carmen.boss.FieryInvitationSceneManager;
import dev.carmen.boss.PianistBossEntity;
import dev.carmen.boss.RedMistBossEntity;
import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.boss.ArgaliaArenaLayout;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryInvitationArenaLayout;
import dev.carmen.core.boss.FieryInvitationBurningLayout;
import dev.carmen.core.boss.PianistArenaLayout;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModWorldgen;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Holds only the report it was built with; every method here passes a boolean condition and its
 * description to report.check rather than throwing, so later checks still run after an earlier one
 * has failed.
 */
final class RuntimeBossArenaVerification {
	/**
	 * Next slot index handed out by freshPianistSlot, which advances it by 64 per candidate. It
	 * starts far above slots 0 and 1, which are sampled directly elsewhere. It is static, so later
	 * verifier instances in the same JVM keep moving forward instead of reusing slots from an
	 * earlier run.
	 */
	private static int nextPianistVerificationSlot = 1_000_000;

	/**
	 * Keeps the slot index together with its center, so mismatch can print both the slot number
	 * and coordinates relative to that center.
	 */
	private record FreshArenaSlot(int slot, BossArenaLayout.Center center) {}

	private final FrameworkRuntimeVerification report;

	RuntimeBossArenaVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	/**
	 * Collects the boss entity types, expects six, and for each one creates an instance, binds it
	 * to a fake player, and tries vanilla ignition, vanilla fire damage and a vanilla tick before
	 * applying the custom Burning effect. The fake player and every boss are discarded in finally
	 * blocks, so an exception midway still leaves nothing behind.
	 */
	private void verifyBossFireImmunity(ServerLevel level) {
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[BossFire]"));
		// Only registry paths ending in "_boss" are kept, so other entries in the same deferred
		// register are left out; the count check on the next line depends on this filter.
		List<? extends EntityType<?>> types = ModBossEntities.ENTITIES.getEntries().stream()
				.map(DeferredHolder::get)
				.filter(type -> BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath().endsWith("_boss"))
				.toList();
		report.check(types.size() == 6, "The common fire check covers all six registered boss actors, including Ricardo");
		try {
			for (EntityType<?> type : types) {
				// The boss is created with the COMMAND spawn reason and never added to the level;
				// requireNonNull turns a failed creation into an exception, and the cast requires
				// every matched type to produce a LivingEntity.
				LivingEntity boss = (LivingEntity) Objects.requireNonNull(type.create(level, EntitySpawnReason.COMMAND));
				try {
					// Placed 16 blocks above the level's maximum Y, so the position is above all
					// terrain in the Overworld.
					boss.setPos(0.5, level.getMaxY() + 16, 0.5);
					// Each boss kind is bound to the fake player through its own API, either as a
					// challenge binding or as an owner UUID, so the fire checks run against a boss
					// that has an owner, as in a real fight.
					if (boss instanceof FieryInvitationCombatant fiery) {
						fiery.bindChallenge(UUID.randomUUID(), player, Vec3.ZERO);
					} else if (boss instanceof RedMistBossEntity redMist) {
						redMist.bindOwner(player.getUUID());
					} else if (boss instanceof ArgaliaBossEntity argalia) {
						argalia.bindOwner(player.getUUID());
					} else if (boss instanceof PianistBossEntity pianist) {
						pianist.bindOwner(player.getUUID());
					} else if (boss instanceof RicardoFighterEntity ricardo) {
						ricardo.bindChallenge(UUID.randomUUID(), player);
					}
					String name = type.toShortString();
					// Three separate vanilla ignition paths are tried one after another (timed
					// ignition, lava ignition, the shared on-fire flag); the check then needs fire
					// immunity, no burning state and no flame animation all at once.
					boss.igniteForSeconds(10.0F);
					boss.lavaIgnite();
					boss.setSharedFlagOnFire(true);
					report.check(
							boss.fireImmune()
									&& !boss.isOnFire()
									&& !boss.displayFireAnimation(),
							"Ignition cannot light or render vanilla flames on " + name);

					// This health snapshot is the baseline for every later health comparison,
					// including the Burning check, which expects exactly health minus 3.0.
					float health = boss.getHealth();
					for (DamageSource source : List.of(
							boss.damageSources().inFire(),
							boss.damageSources().onFire(),
							boss.damageSources().lava(),
							boss.damageSources().hotFloor())) {
						// Each vanilla fire damage type is rebuilt with no direct entity and the
						// fake player as the causing entity. This shows that immunity holds even
						// when the damage is attributed to the bound player.
						DamageSource owned = new DamageSource(source.typeHolder(), null, player);
						// Clearing the invulnerability timer before each hit means a false result
						// from hurtServer cannot come from leftover hit cooldown, only from
						// immunity.
						boss.invulnerableTime = 0;
						report.check(boss.isInvulnerableTo(level, owned) && !boss.hurtServer(level, owned, 5.0F) && boss.getHealth() == health,
								"Vanilla fire damage is immune independently of challenge ownership: " + name);
					}

					// One vanilla base tick processes any stored fire timer; afterwards the
					// remaining fire ticks must be zero or below and health must still equal the
					// baseline.
					boss.baseTick();
					report.check(
							boss.getRemainingFireTicks() <= 0
									&& !boss.displayFireAnimation()
									&& boss.getHealth() == health,
							"The vanilla entity tick clears any stored fire timer on " + name);

					// Custom Burning still deals damage; only vanilla flames are suppressed.
					FerventEmotions.applyBurning(player, boss, 3);
					// Expects applyBurning with strength 3 to leave the Burning effect on the
					// boss.
					report.check(boss.hasEffect(ModEffects.BURNING), "Custom Burning remains applicable to " + name);
					// The effect tick is called 36 times directly, with amplifier 2, without
					// waiting for real game ticks; the check below expects the total health lost
					// over these calls to be exactly 3.0, the same number passed to applyBurning.
					for (int tick = 0; tick < 36; tick++) {
						ModEffects.BURNING.get().applyEffectTick(level, boss, 2);
					}
					report.check(
							boss.getHealth() == health - 3.0F && !boss.displayFireAnimation(),
							"Custom Burning still deals its actual pulse damage without vanilla fire on " + name
									+ " (before=" + health + ", after=" + boss.getHealth() + ")");
				} finally {
					// Effects are removed before the discard so Burning state is cleared even
					// though the entity was never spawned.
					boss.removeAllEffects();
					boss.discard();
				}
			}
		} finally {
			player.discard();
		}
	}

	/**
	 * Runs the arena checks in a fixed order: boss fire immunity in the Overworld, then the Red
	 * Mist dimension's generator, environment, template terrain and protection, then the Pianist,
	 * Argalia and Fiery Invitation checks. Each of those looks up its own dimension from the
	 * server passed in.
	 */
	void verify(ServerLevel source) {
		verifyBossFireImmunity(source.getServer().overworld());

		ServerLevel arena = source.getServer().getLevel(ModWorldgen.BOSS_ARENA);
		report.check(arena != null, "Boss dimension loads from its registered generator");
		report.check(arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator, "Boss dimension uses the isolated arena template");
		verifyRedMistEnvironment(arena);

		// Layout surface heights are relative to this base of 64, so a column with surfaceY 3 has
		// its top block at world Y 67.
		int y = 64;
		// Slots 0 and 1 are both sampled, so terrain that matched only at the first slot's center
		// would fail at the second.
		for (int slot : new int[] {0, 1}) {
			BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
			// Offsets along x at local z 0. Where columnAt is empty the expected block is air;
			// otherwise x up to 40 must be nether bricks and larger x netherrack. For example x 40
			// expects nether bricks and x 60 expects netherrack at the column's surface.
			for (int x : new int[] {0, 40, 60, 88, 89}) {
				Optional<BossArenaLayout.Column> column = BossArenaLayout.columnAt(x, 0);
				// With no column, top becomes 0, so the air check is made at Y 64.
				int top = column.map(BossArenaLayout.Column::surfaceY).orElse(0);
				BlockPos pos = new BlockPos(center.x() + x, y + top, center.z());
				BlockState actual = arena.getBlockState(pos);
				report.check(actual.is(column.isEmpty() ? Blocks.AIR : x <= 40 ? Blocks.NETHER_BRICKS : Blocks.NETHERRACK),
						"Generated terrain matches the template at slot " + slot + ", x=" + x);
				// The block directly above each sampled surface must be air, which rules out
				// generated decoration on top.
				report.check(arena.getBlockState(pos.above()).isAir(), "Generated surface has no decoration above it");
			}
		}

		// World position (0, 64, 0) in the arena; the write checks below expect it to stay nether
		// bricks throughout.
		BlockPos floor = new BlockPos(0, y, 0);
		FakePlayer player = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "[BossTerrain]"));
		// A block-break event is posted on the NeoForge bus for the arena floor. Protection must
		// both cancel it and ask for the client to be notified, so a client that predicted the
		// break shows the block again.
		BreakBlockEvent breaking = new BreakBlockEvent(arena, floor, arena.getBlockState(floor), player);
		NeoForge.EVENT_BUS.post(breaking);
		report.check(
				breaking.isCanceled() && breaking.shouldNotifyClient(),
				"Boss arena block-break protection cancels the event and corrects client prediction");
		// The same event at the same coordinates in the Overworld must stay uncanceled, showing
		// that the protection applies only in the arena dimension.
		ServerLevel ordinary = source.getServer().overworld();
		FakePlayer ordinaryPlayer = new FakePlayer(ordinary, new GameProfile(UUID.randomUUID(), "[BossTerrain]"));
		BreakBlockEvent allowed = new BreakBlockEvent(ordinary, floor, ordinary.getBlockState(floor), ordinaryPlayer);
		NeoForge.EVENT_BUS.post(allowed);
		report.check(
				!allowed.isCanceled(),
				"Boss arena protection does not cancel ordinary Overworld block-break events");
		// Flag 3 is the vanilla combination of neighbor updates and client sync. Four write paths
		// are tried in turn (setBlock, destroyBlock with drops, a direct chunk write, water
		// placement above), and each must leave the terrain as it was.
		report.check(
				!arena.setBlock(floor, Blocks.AIR.defaultBlockState(), 3)
						&& arena.getBlockState(floor).is(Blocks.NETHER_BRICKS),
				"World writes cannot change arena terrain");
		report.check(
				!arena.destroyBlock(floor, true) && arena.getBlockState(floor).is(Blocks.NETHER_BRICKS),
				"Destruction is refused before drops are emitted");
		// LevelChunk.setBlockState returns the previous state when it changes a block, so a null
		// result together with the unchanged block shows the chunk-level write was refused.
		report.check(
				arena.getChunkAt(floor).setBlockState(floor, Blocks.AIR.defaultBlockState(), 3) == null
						&& arena.getBlockState(floor).is(Blocks.NETHER_BRICKS),
				"Direct normal chunk writes cannot change terrain");
		report.check(
				!arena.setBlock(floor.above(), Blocks.WATER.defaultBlockState(), 3)
						&& arena.getBlockState(floor.above()).isAir(),
				"Fluid placement cannot alter the arena");
		// These four checks run after the Red Mist checks and each fetches its own dimension from
		// the server passed in.
		verifyPianistArena(source);
		verifyArgaliaLibrary(source);
		verifyFieryInvitationLibrary(source);
		verifyFieryInvitationScenes(source);
	}

	/**
	 * Checks the Red Mist dimension type (fixed time, no weather, no skybox, positive ambient
	 * light) and that the sky and fog colours sampled at the arena center pass isPaleRed, then
	 * hands off to verifyConstantEnvironment.
	 */
	private void verifyRedMistEnvironment(ServerLevel arena) {
		DimensionType type = arena.dimensionType();
		report.check(
				arena.dimensionTypeRegistration().is(ModWorldgen.RED_MIST_ARENA_TYPE)
						&& type.hasFixedTime()
						&& !arena.canHaveWeather()
						&& type.skybox() == DimensionType.Skybox.NONE
						&& type.ambientLight() > 0.0F,
				"Red Mist loads its fixed, lit environment without weather or celestial sky rendering");

		// Attributes are sampled at the block center above (0, 66, 0), a point the
		// constant-environment check also uses as its baseline.
		var attributes = arena.environmentAttributes();
		Vec3 center = new Vec3(0.5, 66.0, 0.5);
		int sky = attributes.getValue(EnvironmentAttributes.SKY_COLOR, center, null);
		int fog = attributes.getValue(EnvironmentAttributes.FOG_COLOR, center, null);
		report.check(
				isPaleRed(sky) && isPaleRed(fog),
				"The effective Red Mist sky and fog stay pale red over existing void-biome chunks");
		verifyConstantEnvironment(arena, "Red Mist");
	}

	/**
	 * Checks the Pianist dimension the same way as Red Mist and also requires no skylight; its sky
	 * and fog colours must pass isGreyOlive instead of isPaleRed.
	 */
	private void verifyPianistEnvironment(ServerLevel arena) {
		DimensionType type = arena.dimensionType();
		report.check(
				arena.dimensionTypeRegistration().is(ModWorldgen.PIANIST_ARENA_TYPE)
						&& type.hasFixedTime()
						&& !type.hasSkyLight()
						&& !arena.canHaveWeather()
						&& type.skybox() == DimensionType.Skybox.NONE
						&& type.ambientLight() > 0.0F,
				"Pianist loads fixed ambient lighting without weather or celestial sky rendering");

		var attributes = arena.environmentAttributes();
		Vec3 center = new Vec3(0.5, 66.0, 0.5);
		report.check(
				isGreyOlive(attributes.getValue(EnvironmentAttributes.SKY_COLOR, center, null))
						&& isGreyOlive(attributes.getValue(EnvironmentAttributes.FOG_COLOR, center, null)),
				"The effective Pianist sky and fog stay muted grey-olive over existing void-biome chunks");
		verifyConstantEnvironment(arena, "Pianist");
	}

	/**
	 * Records sky, fog, ambient and skylight colour and the skylight factor at a reference point.
	 * It then moves the Overworld world clock to five different totals and, for slots 0 and 1,
	 * samples all of them again at a point away from the reference. Every sample must equal the
	 * reference, the dimension-wide sky light level must be 15 and the cloud colour 0. The clock
	 * total is restored in finally even if an exception occurs.
	 */
	private void verifyConstantEnvironment(ServerLevel arena, String name) {
		var attributes = arena.environmentAttributes();
		Vec3 center = new Vec3(0.5, 66.0, 0.5);
		int sky = attributes.getValue(EnvironmentAttributes.SKY_COLOR, center, null);
		int fog = attributes.getValue(EnvironmentAttributes.FOG_COLOR, center, null);
		int ambient = attributes.getValue(EnvironmentAttributes.AMBIENT_LIGHT_COLOR, center, null);
		int skylight = attributes.getValue(EnvironmentAttributes.SKY_LIGHT_COLOR, center, null);
		float lightFactor = attributes.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, center, null);
		// The world clock registered under the Overworld key is the one changed here;
		// lookupOrThrow and getOrThrow throw if either is missing.
		Holder.Reference<WorldClock> clock = arena.registryAccess()
				.lookupOrThrow(Registries.WORLD_CLOCK)
				.getOrThrow(WorldClocks.OVERWORLD);
		ServerClockManager clocks = arena.clockManager();
		// Saved before any change so the finally block can put the clock back exactly.
		long originalTime = clocks.getTotalTicks(clock);
		try {
			// 0, 6000, 12000 and 18000 are the vanilla quarter points of a 24000-tick day, and
			// 480000 is twenty whole days later, checking that time far past the first day changes
			// nothing either.
			for (long time : new long[] {0L, 6_000L, 12_000L, 18_000L, 480_000L}) {
				clocks.setTotalTicks(clock, time);
				for (int slot : new int[] {0, 1}) {
					BossArenaLayout.Center offset = BossArenaLayout.centerForSlot(slot);
					// The sample point is the reference point shifted by the slot center plus 60
					// on x and 48 on y; for a center at (cx, cz) this is (cx + 60.5, 114.0, cz +
					// 0.5).
					Vec3 position = center.add(offset.x() + 60, 48.0, offset.z());
					report.check(
							attributes.getValue(EnvironmentAttributes.SKY_COLOR, position, null) == sky
									&& attributes.getValue(EnvironmentAttributes.FOG_COLOR, position, null) == fog
									&& attributes.getValue(EnvironmentAttributes.AMBIENT_LIGHT_COLOR, position, null) == ambient
									&& attributes.getValue(EnvironmentAttributes.SKY_LIGHT_COLOR, position, null) == skylight
									&& attributes.getValue(EnvironmentAttributes.SKY_LIGHT_FACTOR, position, null) == lightFactor
									&& attributes.getDimensionValue(EnvironmentAttributes.SKY_LIGHT_LEVEL) == 15.0F
									&& attributes.getValue(EnvironmentAttributes.CLOUD_COLOR, position, null) == 0,
							name + " retains its sky, fog and light across time and parallel arenas");
				}
			}
		} finally {
			clocks.setTotalTicks(clock, originalTime);
		}
	}

	/**
	 * Splits a packed RGB int into channels and accepts red as the strongest channel with green
	 * and blue both at least 128. For example 0xFFC0C0 (255, 192, 192) passes, while 0xFF4040
	 * fails because green is 64.
	 */
	private static boolean isPaleRed(int color) {
		int red = color >> 16 & 0xff;
		int green = color >> 8 & 0xff;
		int blue = color & 0xff;
		return red > green && red > blue && green >= 128 && blue >= 128;
	}

	/**
	 * Accepts colours where red and green are within 12 of each other and both above blue, blue is
	 * at least 80, the brighter of red and green is at most 190, and that brighter channel exceeds
	 * blue by at most 40. For example 0x9A9878 (154, 152, 120) passes: difference 2, blue 120,
	 * brightest 154, gap 34.
	 */
	private static boolean isGreyOlive(int color) {
		int red = color >> 16 & 0xff;
		int green = color >> 8 & 0xff;
		int blue = color & 0xff;
		int brightest = Math.max(red, green);
		return Math.abs(red - green) <= 12
				&& Math.min(red, green) > blue
				&& blue >= 80
				&& brightest <= 190
				&& brightest - blue <= 40;
	}

	/**
	 * Checks that the Fiery Invitation dimension uses the arena generator in its Fiery mode. For
	 * slots 0 and 1 it runs bridge maintenance and then compares 32 sample columns against the
	 * scene template: loaded chunk blocks, generator base columns and generator surface heights
	 * must all agree. It then checks write protection, the dimension type, constant environment
	 * and the mapping to the challenge kind. It returns early after the first failed check if the
	 * dimension is absent.
	 */
	private void verifyFieryInvitationLibrary(ServerLevel source) {
		ServerLevel arena = source.getServer().getLevel(ModWorldgen.FIERY_INVITATION_ARENA);
		report.check(
				arena != null && arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator
						&& generator.isFieryInvitation(),
				"Fiery Invitation loads its independent first-stage book library");
		if (arena == null) {
			return;
		}
		ChunkGenerator chunkGenerator = arena.getChunkSource().getGenerator();
		RandomState random = arena.getChunkSource().randomState();
		boolean matches = true;
		for (int slot : new int[] {0, 1}) {
			BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
			// The slot's current scene decides both the template used for blocks and which layout
			// predicts the surface height below.
			FieryInvitationSceneManager.Scene scene = FieryInvitationSceneManager.sceneAt(arena, center);
			// Maintenance runs before sampling, so any blocks it writes are part of what must
			// match the template.
			BossArenaProtection.updateFieryInvitationBridge(arena, center);
			for (int[] point : new int[][] {
					{-107, 0}, {-106, 0}, {-104, -8}, {-80, 0}, {-99, -24}, {-98, 23},
					{-59, 0}, {-59, -24}, {-59, 23}, {-49, -10}, {28, -24}, {49, 0},
					{49, -24}, {49, 24}, {80, 0}, {98, -24}, {100, 23}, {103, 8},
					{105, 0}, {106, 0}, {0, -30}, {-75, -44},
					{20, -83}, {60, -84}, {60, -83}, {60, -82}, {60, -81},
					{-108, -84}, {-108, 83}, {107, -84}, {107, 83},
					{128, 0}
			}) {
				int x = center.x() + point[0];
				int z = center.z() + point[1];
				Optional<FieryInvitationArenaLayout.Column> column = FieryInvitationArenaLayout.columnAtWorld(x, z);
				NoiseColumn base = chunkGenerator.getBaseColumn(x, z, arena, random);
				// An arithmetic right shift rounds toward negative infinity, so for example x -107
				// maps to chunk -7, which covers blocks -112 to -97.
				LevelChunk chunk = arena.getChunk(x >> 4, z >> 4);
				// Local Y from -49 to 113 covers world Y 15 to 177; every block in that range must
				// equal the template both in the loaded chunk and in the generator's base column.
				for (int y = -49; y <= 113; y++) {
					BlockState expected = FieryInvitationSceneManager.templateState(scene, point[0], y, point[1]);
					BlockPos pos = new BlockPos(x, 64 + y, z);
					// Results are combined with &= into one flag, so the single report entry below
					// does not say which point or height failed.
					matches &= chunk.getBlockState(pos).equals(expected) && base.getBlock(pos.getY()).equals(expected);
				}
				// In scene P2 the surface comes from the burning layout, otherwise from the
				// library layout. WORLD_SURFACE_WG reports the first free Y above the top block,
				// hence the +1: a surfaceY of 0 expects 65. A point with no column expects the
				// level's minimum Y.
				int expectedHeight = scene == FieryInvitationSceneManager.Scene.P2
						? FieryInvitationBurningLayout.columnAtWorld(x, z).map(c -> 64 + c.surfaceY() + 1).orElse(arena.getMinY())
						: column.map(c -> 64 + c.surfaceY() + 1).orElse(arena.getMinY());
				matches &= chunkGenerator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, arena, random) == expectedHeight;
			}
		}
		report.check(
				matches,
				"Bridge, closed library corners, restored ordinary shelves and heaps match saved/generated/base columns and heights in two slots");

		// A fixed world position in the first-stage floor; the three-part condition needs world
		// writes and direct chunk writes to be refused and the block to stay as it was.
		BlockPos floor = new BlockPos(-59, 64, 0);
		BlockState originalFloor = arena.getBlockState(floor);
		report.check(
				!arena.setBlock(floor, Blocks.AIR.defaultBlockState(), 3)
						&& arena.getBlockState(floor).equals(originalFloor)
						&& arena.getChunkAt(floor).setBlockState(floor, Blocks.AIR.defaultBlockState(), 3) == null,
				"First-stage scenery retains world and direct chunk write protection");
		report.check(
				arena.dimensionTypeRegistration().is(ModWorldgen.FIERY_INVITATION_ARENA_TYPE)
						&& arena.dimensionType().hasFixedTime()
						&& !arena.dimensionType().hasSkyLight()
						&& !arena.canHaveWeather()
						&& arena.dimensionType().skybox() == DimensionType.Skybox.NONE,
				"First-stage library uses its fixed indoor environment without weather");
		verifyConstantEnvironment(arena, "Fiery Invitation");
		report.check(
				BossChallengeKind.isArena(arena.dimension()) && BossChallengeKind.FIERY_INVITATION.dimension().equals(arena.dimension()),
				"The prepared Fiery scenery belongs to its registered challenge dimension");
	}

	/**
	 * Runs the Fiery Invitation scene switch from end to end in a fresh slot. It prepares the P2
	 * partner, requests transport, rejects wrong acknowledgements, completes the transfer, checks
	 * that player and mob state are kept, checks wall maintenance on both slots and that the scene
	 * data roundtrips, and then returns to P1. Planted fixture blocks are restored and the fake
	 * player is logged out and discarded in finally. A final codec check rejects an unknown phase
	 * value.
	 */
	private void verifyFieryInvitationScenes(ServerLevel source) {
		ServerLevel level = source.getServer().getLevel(ModWorldgen.FIERY_INVITATION_ARENA);
		// A slot from freshPianistSlot has no loaded or saved chunks, so the scene changes here
		// cannot touch terrain used elsewhere.
		BossArenaLayout.Center center = freshPianistSlot(level).center();
		BlockPos floor = new BlockPos(center.x() - 59, 64, center.z());
		// Loads the floor's chunk before the original floor and roof states are read; the roof
		// sample is 112 blocks above the floor, at Y 176.
		level.getChunkAt(floor);
		BlockState oldFloor = level.getBlockState(floor);
		BlockState oldRoof = level.getBlockState(floor.above(112));
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[FieryScenes]"));
		// The fake player gets a game packet listener whose send overloads do nothing, so the
		// scene manager can send packets to this player without a real network channel.
		player.connection = new ServerGamePacketListenerImpl(
				level.getServer(),
				new Connection(PacketFlow.SERVERBOUND),
				player,
				CommonListenerCookie.createInitial(player.getGameProfile(), false)) {
			@Override
			public void send(Packet<?> packet) {
			}

			public void send(Packet<?> packet, ChannelFutureListener listener) {
			}
		};
		// x center - 58.5 is the middle of the floor column at local x -59, and Y 65 is directly
		// on top of that floor block.
		player.setPos(center.x() - 58.5, 65.0, center.z());
		// Distinct yaw, pitch, health, food and effect values are set so the transport check can
		// tell they were kept rather than reset.
		player.setYRot(-73.0F);
		player.setXRot(12.0F);
		player.setHealth(13.0F);
		player.getFoodData().setFoodLevel(9);
		player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600));
		Vec3 position = player.position();
		// A single-element array so the lambdas can both read and change it. It is the scene
		// manager's time source while inside withClockForVerification, and driveFieryTransition
		// adds one per loop.
		int[] clock = {0};
		// The final return check requires this count to be unchanged, showing that scene previews
		// start no boss challenge.
		int initialChallenges = BossChallengeManager.activeCount();
		// originalMaintenanceBlocks keeps the current blocks, both to restore them in finally and
		// as the states maintenance is expected to bring back. legacyMaintenanceBlocks keeps the
		// old states planted in their place.
		HashMap<BlockPos, BlockState> originalMaintenanceBlocks = new HashMap<>();
		HashMap<BlockPos, BlockState> legacyMaintenanceBlocks = new HashMap<>();
		// An absolute Y of 104 (local 40) inside the library, set to stone below; maintenance must
		// leave it as stone, proving repairs stay confined to the saved wall points.
		BlockPos preservedScenery = new BlockPos(center.x(), 104, center.z() + 30);
		try {
			// Seven wall points relative to the slot center, with Y relative to 64. Index 4 is
			// planted with an ochre froglight and all others with air, and each original block
			// must differ from what is planted, or the later repair check would prove nothing.
			int[][] legacyPoints = {
					{-108, 40, -84}, {107, 40, -84}, {-108, 40, 83}, {107, 40, 83},
					{60, 76, -84}, {60, 76, -83}, {60, 77, -82}
			};
			for (int i = 0; i < legacyPoints.length; i++) {
				int[] point = legacyPoints[i];
				BlockPos pos = new BlockPos(center.x() + point[0], 64 + point[1], center.z() + point[2]);
				BlockState legacy = (i == 4 ? Blocks.OCHRE_FROGLIGHT : Blocks.AIR).defaultBlockState();
				originalMaintenanceBlocks.put(pos, level.getBlockState(pos));
				legacyMaintenanceBlocks.put(pos, legacy);
				report.check(
						!originalMaintenanceBlocks.get(pos).equals(legacy),
						"Legacy wall fixture differs from the current template at " + pos.toShortString());
				// The helper writes directly into the chunk section, because ordinary setBlock
				// calls are refused by the arena protection.
				restoreFieryTerrainFixture(level, pos, legacy);
			}
			originalMaintenanceBlocks.put(preservedScenery, level.getBlockState(preservedScenery));
			restoreFieryTerrainFixture(level, preservedScenery, Blocks.STONE.defaultBlockState());

			FieryInvitationSceneManager.withClockForVerification(() -> clock[0], () -> {
				FieryInvitationSceneManager.prepare(level, center);
				// A 120-second deadline in nanoseconds. managedBlock keeps running server work and
				// calls the supplier until it returns true, which happens when preparation
				// finishes or the deadline passes.
				long prepareDeadline = System.nanoTime() + 120_000_000_000L;
				level.getServer().managedBlock(() -> {
					FieryInvitationSceneManager.advance(level);
					return FieryInvitationSceneManager.prepared(level, center) || System.nanoTime() >= prepareDeadline;
				});
				report.check(
						FieryInvitationSceneManager.prepared(level, center)
								&& player.position().equals(position)
								&& FieryInvitationSceneManager.transitionAt(level, center) == null,
						"P2 prepares asynchronously before blackout without moving or freezing the player");

				// Administrator scene request queues transport to the prepared P2 partner.
				report.check(
						FieryInvitationSceneManager.request(player, FieryInvitationSceneManager.Scene.P2),
						"Administrator scene request queues transport to the prepared P2 partner");
				// A pending transition in stage 1 must already pin the player to the original
				// position while it waits for the client to acknowledge the blackout.
				FieryInvitationSceneManager.Transition pending =
						FieryInvitationSceneManager.transitionAt(level, center);
				report.check(
						pending != null && pending.stage() == 1
								&& FieryInvitationSceneManager.frozenPosition(player).equals(position),
						"Scene request freezes the original coordinates while waiting for explicit rendered blackout");
				var destination = pending.destination();
				// The floor position moved by the difference between the partner center and this
				// center, so it keeps the same local offset (-59, 0, 0) in the P2 slot.
				BlockPos destinationFloor = floor.offset(destination.x() - center.x(), 0, destination.z() - center.z());
				// Maintenance runs while the transition is pending and must leave every planted
				// state in place until the slot stops changing scenes.
				BossArenaProtection.updateFieryInvitationBridge(level, center);
				report.check(
						legacyMaintenanceBlocks.entrySet().stream()
								.allMatch(entry -> level.getBlockState(entry.getKey()).equals(entry.getValue())),
						"Library maintenance defers saved wall repairs while that slot is changing scenes");
				// First a wrong token with the right stage, then the right token with the wrong
				// stage. After advancing and moving the player 2 blocks on x, the check expects
				// stage 1, the frozen position read back, and the P1 floor and roof unchanged.
				FieryInvitationSceneManager.acknowledge(player, pending.token() + 1L, 1);
				FieryInvitationSceneManager.acknowledge(player, pending.token(), 3);
				FieryInvitationSceneManager.advance(level);
				player.setPos(position.x + 2.0, position.y, position.z);
				report.check(
						FieryInvitationSceneManager.transitionAt(level, center).stage() == 1
								&& player.position().equals(position)
								&& level.getBlockState(floor).equals(oldFloor)
								&& level.getBlockState(floor.above(112)).equals(oldRoof),
						"Stale tokens and wrong-stage acknowledgements cannot start edits or bypass the server position lock");
				// The right token with stage 1 starts transport; the clock value is recorded so
				// the check below can require the move to finish within 6 clock steps.
				FieryInvitationSceneManager.acknowledge(player, pending.token(), 1);
				int transportStarted = clock[0];
				driveFieryTransition(level, player, center, clock);
				// The player must land at the same position relative to the P2 center, no longer
				// frozen. The destination floor must equal the P2 template at local (-59, 0, 0)
				// with air at the roof height, while the P1 floor and roof are untouched.
				report.check(
						FieryInvitationSceneManager.sceneAt(level, destination) == FieryInvitationSceneManager.Scene.P2
								&& player.position().equals(FieryInvitationSceneManager.translatedPosition(position, center, destination))
								&& FieryInvitationSceneManager.frozenPosition(player) == null
								&& clock[0] - transportStarted <= 6
								&& level.getBlockState(destinationFloor).equals(FieryInvitationSceneManager.templateState(
										FieryInvitationSceneManager.Scene.P2, -59, 0, 0))
								&& level.getBlockState(destinationFloor.above(112)).isAir()
								&& level.getBlockState(floor).equals(oldFloor)
								&& level.getBlockState(floor.above(112)).equals(oldRoof),
						"Warm P2 transport needs no terrain-update ticks, preserves relative position and leaves the original P1 floor and roof intact");
				report.check(
						player.getHealth() == 13.0F
								&& player.getFoodData().getFoodLevel() == 9
								&& player.getYRot() == -73.0F
								&& player.getXRot() == 12.0F
								&& player.hasEffect(MobEffects.FIRE_RESISTANCE),
						"Same-dimension player transport preserves orientation, health, hunger and effects");

				// The zombie is built but never added to the level; it is only moved through the
				// same transfer call, which must keep its UUID, health, rotation and relative
				// position, and is then discarded.
				Zombie mob = new Zombie(EntityType.ZOMBIE, level);
				mob.setPos(center.x() + 20.25, 65.0, center.z() - 3.75);
				mob.setHealth(7.0F);
				mob.setYRot(42.0F);
				mob.setXRot(-8.0F);
				Vec3 mobPosition = mob.position();
				UUID mobId = mob.getUUID();
				FieryInvitationSceneManager.transferParticipant(mob, center, destination);
				report.check(
						mob.position().equals(FieryInvitationSceneManager.translatedPosition(mobPosition, center, destination))
								&& mob.getUUID().equals(mobId)
								&& mob.getHealth() == 7.0F
								&& mob.getYRot() == 42.0F
								&& mob.getXRot() == -8.0F,
						"The shared participant transport preserves entity identity, relative placement, health and orientation for future Boss integration");
				mob.discard();

				// Once the transition is over, maintenance runs on both slots. The P1 wall points
				// must return to their original blocks and the stone placed at preservedScenery
				// must stay.
				BossArenaProtection.updateFieryInvitationBridge(level, center);
				BossArenaProtection.updateFieryInvitationBridge(level, destination);
				report.check(
						legacyMaintenanceBlocks.keySet().stream()
								.allMatch(blockPos -> level.getBlockState(blockPos).equals(originalMaintenanceBlocks.get(blockPos)))
								&& level.getBlockState(preservedScenery).is(Blocks.STONE),
						"Idle P1 maintenance repairs all four saved corner gaps, removes old lamps and restores recessed shelves without changing interior scenery");
				// Every saved P1 position, including preservedScenery, is mapped to the same local
				// offset in the P2 slot and must equal the P2 template there. For preservedScenery
				// the local offset is (0, 40, 30).
				report.check(
						originalMaintenanceBlocks.keySet().stream().allMatch(blockPos -> {
							int x = blockPos.getX() - center.x();
							int y = blockPos.getY() - 64;
							int z = blockPos.getZ() - center.z();
							BlockPos target = new BlockPos(
									destination.x() + x,
									blockPos.getY(),
									destination.z() + z);
							return level.getBlockState(target).equals(
									FieryInvitationSceneManager.templateState(
											FieryInvitationSceneManager.Scene.P2, x, y, z));
						}),
						"Saved P1 wall repair cannot fill corners or add shelves to its independent P2 partner");
				report.check(
						level.getBlockState(destinationFloor.above(112)).isAir()
								&& level.getBlockState(floor.above(112)).equals(oldRoof)
								&& !level.setBlock(destinationFloor, Blocks.AIR.defaultBlockState(), 3)
								&& level.getChunkAt(destinationFloor).setBlockState(destinationFloor, Blocks.AIR.defaultBlockState(), 3) == null,
						"P1 maintenance and ordinary world/chunk writes preserve both independent scenes");
				// Checks the generator output of the P2 slot after the scene change.
				verifyFieryGeneratedColumns(level, destination);
				// The live scene data is encoded to JSON and parsed back. Phases must be 1 and 2,
				// each partner must be the other's center written as "x,z", the destination must
				// not be pending, and slot 0 must equal its live value, showing the round trip
				// leaves other slots unchanged.
				JsonElement persisted = FieryInvitationSceneManager.SceneData.CODEC.encodeStart(
						JsonOps.INSTANCE,
						FieryInvitationSceneManager.snapshot(level)).getOrThrow();
				FieryInvitationSceneManager.SceneData roundtrip = FieryInvitationSceneManager.SceneData.CODEC.parse(
						JsonOps.INSTANCE,
						persisted).getOrThrow();
				report.check(
						roundtrip.at(center).phase() == 1 && roundtrip.at(destination).phase() == 2
								&& roundtrip.at(center).partner().orElseThrow().equals(destination.x() + "," + destination.z())
								&& roundtrip.at(destination).partner().orElseThrow().equals(center.x() + "," + center.z())
								&& !roundtrip.at(destination).pending()
								&& roundtrip.at(BossArenaLayout.centerForSlot(0)).equals(
										FieryInvitationSceneManager.snapshot(level).at(BossArenaLayout.centerForSlot(0))),
						"Both physical scene choices and reciprocal partner locations roundtrip through SavedData without altering other slots");

				// The player is now in the P2 slot, so the return transition is looked up at the
				// destination center rather than the original one.
				report.check(
						FieryInvitationSceneManager.request(player, FieryInvitationSceneManager.Scene.P1),
						"The same administrator preview supports returning to the original prepared P1 partner");
				FieryInvitationSceneManager.Transition returning = FieryInvitationSceneManager.transitionAt(level, destination);
				FieryInvitationSceneManager.acknowledge(player, returning.token(), 1);
				driveFieryTransition(level, player, destination, clock);
				report.check(
						level.getBlockState(floor).equals(oldFloor)
								&& level.getBlockState(floor.above(112)).equals(oldRoof)
								&& FieryInvitationSceneManager.sceneAt(level, center) == FieryInvitationSceneManager.Scene.P1
								&& player.position().equals(position)
								&& BossChallengeManager.activeCount() == initialChallenges,
						"P1 return restores the exact original player coordinates without rebuilding either scene or creating a challenge");
			});
		} finally {
			// Every saved block, including the preserved scenery point, is written back with the
			// direct helper; the logout event is posted for the fake player before it is
			// discarded, as a real disconnect would.
			originalMaintenanceBlocks.forEach((blockPos, state) -> restoreFieryTerrainFixture(level, blockPos, state));
			NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
			player.discard();
		}

		// A scene entry whose phase is 3 must fail to parse.
		JsonElement invalid = JsonParser.parseString("{\"phase\":3}");
		report.check(
				FieryInvitationSceneManager.SavedScene.CODEC.parse(JsonOps.INSTANCE, invalid).error().isPresent(),
				"Scene persistence rejects unknown phase values rather than generating an unintended template");
	}

	/**
	 * Writes a block directly into its chunk section using section-local coordinates; for example
	 * x -107 gives -107 & 15 = 5. All heightmaps and the light engine are then updated for that
	 * position and the chunk is marked unsaved. No client block update or neighbor update is sent
	 * from here, and the arena's write protection is not consulted.
	 */
	private static void restoreFieryTerrainFixture(ServerLevel level, BlockPos pos, BlockState state) {
		LevelChunk chunk = level.getChunkAt(pos);
		LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(pos.getY()));
		section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
		for (Heightmap.Types type : Heightmap.Types.values()) {
			chunk.getOrCreateHeightmapUnprimed(type).update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
		}
		level.getChunkSource().getLightEngine().updateSectionStatus(pos, section.hasOnlyAir());
		level.getChunkSource().getLightEngine().checkBlock(pos);
		chunk.markUnsaved();
	}

	/**
	 * Drives a transition that was already started until it is gone or 90 seconds pass. Each loop
	 * adds one clock step and advances the manager; whenever stage 3 appears it sends the
	 * client-ready acknowledgement. The check requires the transition to have ended and stage 3 to
	 * have been seen at least once.
	 */
	private void driveFieryTransition(
			ServerLevel level,
			ServerPlayer player,
			BossArenaLayout.Center center,
			int[] clock) {
		long deadline = System.nanoTime() + 90_000_000_000L;
		boolean[] sawReady = {false};
		level.getServer().managedBlock(() -> {
			clock[0]++;
			FieryInvitationSceneManager.advance(level);
			FieryInvitationSceneManager.Transition state = FieryInvitationSceneManager.transitionAt(level, center);
			if (state != null && state.stage() == 3) {
				sawReady[0] = true;
				FieryInvitationSceneManager.acknowledge(player, state.token(), 3);
			}
			return state == null || System.nanoTime() >= deadline;
		});
		report.check(
				FieryInvitationSceneManager.transitionAt(level, center) == null && sawReady[0],
				"Prepared-scene transport finishes through asynchronous chunk loading and a separate client-ready barrier");
	}

	/**
	 * Generates a new proto chunk for one chunk of the P2 slot. For every column, the proto chunk,
	 * the generator's base column and the live level must all match the burning layout for local Y
	 * -48 to 112, and the surface height must be 64 + surfaceY + 1. A separately built generator
	 * is then checked, showing that scene choices are kept per generator instance.
	 */
	private void verifyFieryGeneratedColumns(ServerLevel level, BossArenaLayout.Center center) {
		BossArenaChunkGenerator generator = (BossArenaChunkGenerator) level.getChunkSource().getGenerator();
		RandomState random = level.getChunkSource().randomState();
		// The chunk holding the point 48 east and 80 north of the center; for a center at (0, 0)
		// this is chunk (3, -5).
		ChunkPos pos = new ChunkPos((center.x() + 48) >> 4, (center.z() - 80) >> 4);
		ProtoChunk proto = new ProtoChunk(
				pos,
				UpgradeData.EMPTY,
				level,
				PalettedContainerFactory.create(level.registryAccess()),
				null);
		// fillFromNoise works asynchronously, so join waits for the proto chunk to be filled
		// before it is read.
		generator.fillFromNoise(Blender.empty(), random, level.structureManager(), proto).join();
		boolean matches = true;
		for (int x = pos.getMinBlockX(); x <= pos.getMinBlockX() + 15; x++) {
			for (int z = pos.getMinBlockZ(); z <= pos.getMinBlockZ() + 15; z++) {
				NoiseColumn base = generator.getBaseColumn(x, z, level, random);
				// orElseThrow means every column of the sampled chunk must have a burning layout
				// column; a gap throws instead of being reported as a mismatch.
				FieryInvitationBurningLayout.Column column = FieryInvitationBurningLayout.columnAtWorld(x, z)
						.orElseThrow();
				for (int y = -48; y <= 112; y++) {
					BlockPos point = new BlockPos(x, 64 + y, z);
					BlockState expected = BossArenaChunkGenerator.block(column.materialAt(y));
					matches &= proto.getBlockState(point).equals(expected)
							&& base.getBlock(point.getY()).equals(expected)
							&& level.getBlockState(point).equals(expected);
				}
				matches &= generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random)
						== 64 + column.surfaceY() + 1;
			}
		}
		report.check(
				matches,
				"Persisted P2 scene selection drives existing chunks, newly generated chunks, base columns and heightmaps consistently");

		// A new generator with the first biome from the live source and the same layout name must
		// not report burning at this center, while the live generator must.
		BossArenaChunkGenerator separate = new BossArenaChunkGenerator(
				generator.getBiomeSource().possibleBiomes().iterator().next(),
				"fiery_invitation");
		report.check(
				!separate.isBurningAt(center.x(), center.z())
						&& generator.isBurningAt(center.x(), center.z()),
				"Scene selection belongs to one generator instance and cannot leak into another server using the same slot coordinates");
	}

	/**
	 * Checks that the Argalia dimension uses the arena generator in its Argalia mode, runs shelf
	 * maintenance with argument 0, compares 13 sample points with the layout material both in the
	 * level and in the generator's base column, and checks that the floor refuses writes. Sample
	 * points are taken around world (0, 64, 0) with no slot offset.
	 */
	private void verifyArgaliaLibrary(ServerLevel source) {
		ServerLevel arena = source.getServer().getLevel(ModWorldgen.ARGALIA_ARENA);
		report.check(
				arena != null && arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator
						&& generator.isArgalia(),
				"Argalia library dimension decodes and loads its own terrain profile");
		if (arena == null) {
			return;
		}
		BossArenaProtection.updateArgaliaShelves(arena, 0);
		ChunkGenerator chunkGenerator = arena.getChunkSource().getGenerator();
		RandomState random = arena.getChunkSource().randomState();
		boolean matches = true;
		for (int[] point : new int[][] {{0, 0, 0}, {-24, -14, 0}, {-32, -14, 0}, {0, 40, 43}, {49, 12, 0}, {0, 71, 0}, {100, 0, 0}, {46, 8, -38}, {36, 29, -40}, {40, 32, -40}, {-7, 3, -14}, {-25, 1, -13}, {13, 4, 13}}) {
			BlockPos pos = new BlockPos(point[0], 64 + point[1], point[2]);
			// Loads the chunk before the block is read.
			arena.getChunkAt(pos);
			BlockState expected = BossArenaChunkGenerator.block(ArgaliaArenaLayout.materialAt(point[0], point[1], point[2]));
			matches &= arena.getBlockState(pos).equals(expected)
					&& chunkGenerator.getBaseColumn(pos.getX(), pos.getZ(), arena, random)
					.getBlock(pos.getY()).equals(expected);
		}
		report.check(
				matches,
				"Argalia generated bridge, real arches, books, light wall and void match base columns");
		BlockPos floor = new BlockPos(0, 64, 0);
		report.check(
				!arena.setBlock(floor, Blocks.AIR.defaultBlockState(), 3)
						&& arena.getBlockState(floor).is(Blocks.SPRUCE_PLANKS),
				"Argalia library template rejects gameplay terrain writes");
	}

	/**
	 * Checks that the Pianist dimension is separate from Red Mist and uses the Pianist generator
	 * mode. It then samples two fresh slots: a 48-square plaza, the air one block outside it, an
	 * air gap the full height of the world, the foundation ring just beyond that gap, full ruin
	 * columns, open rooms and vertical tower corners. Finally it checks terrain protection on the
	 * first slot's floor. Each block-scan check reports only its first mismatch.
	 */
	private void verifyPianistArena(ServerLevel source) {
		ServerLevel arena = source.getServer().getLevel(ModWorldgen.PIANIST_ARENA);
		report.check(
				arena != null
						&& arena.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator generator
						&& generator.isPianist(),
				"The registered Pianist dimension loads the ruined-city generator profile");
		verifyPianistEnvironment(arena);

		ServerLevel red = source.getServer().getLevel(ModWorldgen.BOSS_ARENA);
		report.check(
				red != arena
						&& red.getChunkSource().getGenerator() instanceof BossArenaChunkGenerator redGenerator
						&& !redGenerator.isPianist(),
				"Pianist and Red Mist keep distinct dimension instances and terrain profiles");

		// Use two distant verifier-owned slots whose chunks are proven untouched
		// before any generation starts.
		List<FreshArenaSlot> slots = List.of(freshPianistSlot(arena), freshPianistSlot(arena));
		FreshArenaSlot first = slots.getFirst();
		BossArenaLayout.Center origin = first.center();
		int floorY = 64;
		// Holds only the first mismatch found, or null; it is added to the check description, so a
		// passing check ends in "null".
		String flatMismatch = null;
		for (int x = -24; x <= 23; x++) {
			for (int z = -24; z <= 23; z++) {
				BlockPos pos = new BlockPos(origin.x() + x, floorY, origin.z() + z);
				PianistArenaLayout.Material expected = PianistArenaLayout.materialAt(x, 0, z);
				BlockState state = arena.getBlockState(pos);
				// Because && binds tighter than ||, a block is a mismatch if it differs from the
				// layout block, or if it is neither polished deepslate nor cracked deepslate
				// tiles.
				if (flatMismatch == null
						&& (!state.equals(BossArenaChunkGenerator.block(expected))
								|| !state.is(Blocks.POLISHED_DEEPSLATE)
										&& !state.is(Blocks.CRACKED_DEEPSLATE_TILES))) {
					flatMismatch = mismatch(arena, first, pos, expected);
				}
				if (flatMismatch == null && !arena.getBlockState(pos.above()).isAir()) {
					flatMismatch = mismatch(arena, first, pos.above(), PianistArenaLayout.Material.AIR);
				}
			}
		}
		report.check(
				flatMismatch == null,
				"Fresh Pianist chunks contain a clear forty-eight-by-forty-eight plaza at one elevation: " + flatMismatch);

		String edgeMismatch = null;
		for (int axis = -24; axis <= 23; axis++) {
			// -25 and 24 are one block beyond each plaza edge; each axis value tests one point on
			// a z edge and one on an x edge, 192 positions in all.
			for (int edge : new int[] {-25, 24}) {
				for (BlockPos pos : List.of(
						new BlockPos(origin.x() + axis, floorY, origin.z() + edge),
						new BlockPos(origin.x() + edge, floorY, origin.z() + axis))) {
					if (edgeMismatch == null && !arena.getBlockState(pos).isAir()) {
						edgeMismatch = mismatch(arena, first, pos, PianistArenaLayout.Material.AIR);
					}
				}
			}
		}
		report.check(
				edgeMismatch == null,
				"The fresh plaza ends at x/z -24 and 23, with air immediately outside both edges: " + edgeMismatch);

		// The effective gap is the full old eight-block floor ring minus the new
		// forty-eight-block floor: x/z in -32..-25 or 24..31 at every world
		// height. This is checked in both freshly prepared slots.
		String gapMismatch = null;
		// The label lets the first non-air block leave all the nested loops at once. Per slot, the
		// ring covers 64 × 64 − 48 × 48 = 1792 columns, each scanned from the minimum to the
		// maximum world Y.
		gapSearch:
		for (FreshArenaSlot slot : slots) {
			BossArenaLayout.Center center = slot.center();
			for (int x = -32; x <= 31; x++) {
				for (int z = -32; z <= 31; z++) {
					if (x < -24 || x > 23 || z < -24 || z > 23) {
						BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
								center.x() + x,
								arena.getMinY(),
								center.z() + z);
						// The chunk is looked up once per column, and the same mutable position is
						// then moved through every Y.
						LevelChunk chunk = arena.getChunkAt(pos);
						for (int y = arena.getMinY(); y <= arena.getMaxY(); y++) {
							pos.setY(y);
							if (!chunk.getBlockState(pos).isAir()) {
								gapMismatch = mismatch(arena, slot, pos, PianistArenaLayout.Material.AIR);
								break gapSearch;
							}
						}
					}
				}
			}
		}
		report.check(
				gapMismatch == null,
				"Both fresh slots have an eight-block-wide air gap across the complete old 64-square minus new 48-square, at every world height: "
						+ gapMismatch);
		String outerEdgeMismatch = null;
		// Just outside the -32..31 square at Y 57 (seven below the floor), every edge block must
		// be deepslate; FOUNDATION is named only in the mismatch text.
		for (int axis = -32; axis <= 31; axis++) {
			for (int edge : new int[] {-33, 32}) {
				for (BlockPos pos : List.of(
						new BlockPos(origin.x() + axis, floorY - 7, origin.z() + edge),
						new BlockPos(origin.x() + edge, floorY - 7, origin.z() + axis))) {
					if (outerEdgeMismatch == null && !arena.getBlockState(pos).is(Blocks.DEEPSLATE)) {
						outerEdgeMismatch = mismatch(arena, first, pos, PianistArenaLayout.Material.FOUNDATION);
					}
				}
			}
		}
		report.check(
				outerEdgeMismatch == null,
				"Ruin foundations resume exactly outside the old -32..31 square; the air gap does not erode the surrounding city: "
						+ outerEdgeMismatch);
		// Eleven sample columns are checked in both slots from Y -8 to one above their surface,
		// each against the layout block. openRoom becomes true if any point strictly between floor
		// and surface, which the layout marks as air, is actually air.
		String columnMismatch = null;
		boolean openRoom = false;
		for (FreshArenaSlot slot : slots) {
			BossArenaLayout.Center center = slot.center();
			for (BlockPos sample : List.of(
					new BlockPos(-80, 0, -76), new BlockPos(-76, 0, -74),
					new BlockPos(-24, 0, -24), new BlockPos(23, 0, 23), new BlockPos(0, 0, -20),
					new BlockPos(-32, 0, -32), new BlockPos(31, 0, 31),
					new BlockPos(-33, 0, -32), new BlockPos(32, 0, 31),
					new BlockPos(95, 0, 0), new BlockPos(96, 0, 0))) {
				Optional<PianistArenaLayout.Column> column = PianistArenaLayout.columnAt(sample.getX(), sample.getZ());
				int top = column.map(PianistArenaLayout.Column::surfaceY).orElse(0);
				// A sample with no layout column gets top 0, so only local Y -8 to 1 is checked
				// there.
				for (int y = -8; y <= top + 1; y++) {
					var expected = PianistArenaLayout.materialAt(sample.getX(), y, sample.getZ());
					BlockPos pos = new BlockPos(center.x() + sample.getX(), floorY + y, center.z() + sample.getZ());
					BlockState actual = arena.getBlockState(pos);
					if (columnMismatch == null && !actual.equals(BossArenaChunkGenerator.block(expected))) {
						columnMismatch = mismatch(arena, slot, pos, expected);
					}
					if (y > 0 && y < top && expected == PianistArenaLayout.Material.AIR) {
						openRoom |= actual.isAir();
					}
				}
			}
		}
		report.check(
				columnMismatch == null,
				"Fresh Pianist generation preserves complete ruin columns, foundation, exterior void and translated slots: "
						+ columnMismatch);
		report.check(
				openRoom,
				"Fresh Pianist ruin samples retain actual open rooms below their roof surfaces");

		for (FreshArenaSlot slot : slots) {
			BossArenaLayout.Center center = slot.center();
			boolean upright = true;
			// For each corner, the nine blocks from eight below the surface up to the surface must
			// all be smooth stone; orElseThrow requires both corners to have a surface height.
			for (BlockPos corner : List.of(new BlockPos(-84, 0, -77), new BlockPos(76, 0, -5))) {
				int top = PianistArenaLayout.surfaceHeight(corner.getX(), corner.getZ()).orElseThrow();
				for (int y = top - 8; y <= top; y++) {
					upright &= arena.getBlockState(new BlockPos(
							center.x() + corner.getX(),
							floorY + y,
							center.z() + corner.getZ())).is(Blocks.SMOOTH_STONE);
				}
			}
			report.check(
					upright,
					"Translated fresh slot " + slot.slot()
							+ " retains vertical tower corners above its elevated city foundations");
		}

		// The protection checks use the first fresh slot's center floor, with the original block
		// kept to compare after the write attempts.
		BlockPos floor = new BlockPos(origin.x(), floorY, origin.z());
		BlockState original = arena.getBlockState(floor);
		FakePlayer player = new FakePlayer(arena, new GameProfile(UUID.randomUUID(), "[PianistTerrain]"));
		try {
			BreakBlockEvent breaking = new BreakBlockEvent(arena, floor, original, player);
			NeoForge.EVENT_BUS.post(breaking);
			report.check(
					breaking.isCanceled() && breaking.shouldNotifyClient(),
					"Pianist block-break events use the shared terrain protection and correct client prediction");
			report.check(
					!arena.setBlock(floor, Blocks.AIR.defaultBlockState(), 3)
							&& !arena.destroyBlock(floor, true)
							&& arena.getChunkAt(floor).setBlockState(floor, Blocks.AIR.defaultBlockState(), 3) == null
							&& arena.getBlockState(floor).equals(original),
					"Pianist terrain refuses ordinary world writes, destruction and direct normal chunk writes");
			report.check(
					!arena.setBlock(floor.above(), Blocks.WATER.defaultBlockState(), 3)
							&& arena.getBlockState(floor.above()).isAir(),
					"Pianist fluid placement is refused above the protected floor");
		} finally {
			player.discard();
		}
	}

	/**
	 * Returns a distant arena slot whose complete generation surface is
	 * untouched. This may search several candidates, but it never generates,
	 * overwrites or reuses already-dirty Pianist terrain.
	 */
	private FreshArenaSlot freshPianistSlot(ServerLevel arena) {
		// The server chunk map is used both to see which chunks are loaded or loading and to read
		// saved chunk data from storage.
		ChunkMap chunks = arena.getChunkSource().chunkMap;
		// Each attempt uses up a slot index for good, whether or not that slot is accepted.
		for (int attempt = 0; attempt < 1024; attempt++) {
			int slot = nextPianistVerificationSlot;
			nextPianistVerificationSlot += 64;
			BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
			ArrayList<ChunkPos> positions = new ArrayList<>();
			// The shift applies after the subtraction, so this covers chunks from center - 112 to
			// center + 111; for a center at x 0 that is chunks -7 to 6, giving 14 × 14 = 196
			// chunks when both axes are aligned the same way.
			for (int x = center.x() - 112 >> 4; x <= center.x() + 111 >> 4; x++) {
				for (int z = center.z() - 112 >> 4; z <= center.z() + 111 >> 4; z++) {
					positions.add(new ChunkPos(x, z));
				}
			}
			// Any chunk that is loading or loaded rules out the candidate, before storage is read
			// at all.
			if (positions.stream().anyMatch(pos -> chunks.getUpdatingChunkIfPresent(pos.pack()) != null
					|| chunks.getVisibleChunkIfPresent(pos.pack()) != null)) {
				continue;
			}
			// All saved-data reads start together and are waited on together; if any chunk has
			// saved data, the candidate is skipped.
			List<CompletableFuture<Optional<CompoundTag>>> saved = positions.stream()
					.map(chunks::read)
					.toList();
			CompletableFuture.allOf(saved.toArray(CompletableFuture[]::new)).join();
			if (saved.stream().anyMatch(result -> result.join().isPresent())) {
				continue;
			}
			return new FreshArenaSlot(slot, center);
		}
		// Reached only after 1024 rejected candidates; no chunk was generated or written along the
		// way.
		throw new IllegalStateException(
				"No untouched Pianist verification slot found after 1024 distant candidates; existing chunks were preserved");
	}

	/**
	 * Builds a one-line report with the slot, world position, position relative to the slot center
	 * and Y 64, the expected material and its block, and the block actually found.
	 */
	private static String mismatch(
			ServerLevel arena,
			FreshArenaSlot slot,
			BlockPos position,
			PianistArenaLayout.Material expected) {
		return "slot=" + slot.slot()
				+ ", position=" + position.toShortString()
				+ ", local=" + (position.getX() - slot.center().x())
				+ "," + (position.getY() - 64)
				+ "," + (position.getZ() - slot.center().z())
				+ ", expected=" + expected + "/" + BossArenaChunkGenerator.block(expected)
				+ ", actual=" + arena.getBlockState(position);
	}

	/**
	 * Builds a map of dimension stems from the three vanilla dimensions and every stem in the
	 * "carmen" namespace, and requires it to bake as stable, along with the loaded world's
	 * settings. It then changes one stem at a time (type, generator, biome, swapped profiles, an
	 * extra key) and requires each variant to bake as experimental, putting the shipped stem back
	 * before the next change.
	 */
	void verifyDimensionStability(ServerLevel source) {
		Registry<LevelStem> registry = source.registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
		ResourceKey<LevelStem> arenaKey = ResourceKey.create(Registries.LEVEL_STEM, ModWorldgen.BOSS_ARENA.identifier());
		LevelStem arena = registry.getValueOrThrow(arenaKey);
		ResourceKey<LevelStem> pianistKey = ResourceKey.create(Registries.LEVEL_STEM, ModWorldgen.PIANIST_ARENA.identifier());
		LevelStem pianist = registry.getValueOrThrow(pianistKey);
		ResourceKey<LevelStem> argaliaKey = ResourceKey.create(Registries.LEVEL_STEM, ModWorldgen.ARGALIA_ARENA.identifier());
		LevelStem argalia = registry.getValueOrThrow(argaliaKey);
		ResourceKey<LevelStem> fieryKey = ResourceKey.create(Registries.LEVEL_STEM, ModWorldgen.FIERY_INVITATION_ARENA.identifier());
		LevelStem fiery = registry.getValueOrThrow(fieryKey);
		HashMap<ResourceKey<LevelStem>, LevelStem> dimensions = new HashMap<>();
		for (ResourceKey<LevelStem> key : List.of(LevelStem.OVERWORLD, LevelStem.NETHER, LevelStem.END)) {
			dimensions.put(key, registry.getValueOrThrow(key));
		}
		// An empty, frozen stem registry passed as the existing registry to every bake, so it adds
		// no stems of its own and the result depends on the map alone.
		Registry<LevelStem> empty = new MappedRegistry<LevelStem>(Registries.LEVEL_STEM, Lifecycle.stable()).freeze();
		for (ResourceKey<LevelStem> key : registry.registryKeySet()) {
			if (key.identifier().getNamespace().equals("carmen")) {
				dimensions.put(key, registry.getValueOrThrow(key));
			}
		}
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.stable(),
				"Every loaded Carmen arena keeps vanilla dimensions stable: " + dimensions.keySet());
		report.check(
				source.getServer().getWorldData().worldGenSettingsLifecycle() == Lifecycle.stable(),
				"The actual loaded world, including all registry data, does not request an experimental-settings confirmation");

		// For each of these five arenas three variants are tried: the Red Mist type with the
		// shipped generator, the shipped type with the Red Mist generator, and the shipped layout
		// rebuilt with the plains biome. The shipped stem goes back at the end of each pass.
		for (ResourceKey<Level> level : List.of(ModWorldgen.RICARDO_ARENA, ModWorldgen.SWEEPER_ARENA,
				ModWorldgen.TAILOR_ARENA, ModWorldgen.RED_WOLF_ARENA, ModWorldgen.NIHIL_ARENA)) {
			ResourceKey<LevelStem> key = ResourceKey.create(Registries.LEVEL_STEM, level.identifier());
			LevelStem shipped = registry.getValueOrThrow(key);
			dimensions.put(key, new LevelStem(arena.type(), shipped.generator()));
			report.check(
					new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
					"A replaced arena environment still requests a warning: " + key.identifier());
			dimensions.put(key, new LevelStem(shipped.type(), arena.generator()));
			report.check(
					new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
					"A replaced arena layout still requests a warning: " + key.identifier());
			Holder.Reference<Biome> plains = source.registryAccess()
					.lookupOrThrow(Registries.BIOME)
					.getOrThrow(Biomes.PLAINS);
			// The cast requires the shipped generator for each of these keys to be an arena chunk
			// generator.
			dimensions.put(key, new LevelStem(
					shipped.type(),
					new BossArenaChunkGenerator(plains, ((BossArenaChunkGenerator) shipped.generator()).layout())));
			report.check(
					new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
					"A replaced arena biome still requests a warning: " + key.identifier());
			dimensions.put(key, shipped);
		}
		// Fiery Invitation is tried with the Argalia type and then with the Argalia generator, and
		// restored afterwards.
		dimensions.put(fieryKey, new LevelStem(argalia.type(), fiery.generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Replacing the Fiery Invitation environment does not bypass dimension validation");
		dimensions.put(fieryKey, new LevelStem(fiery.type(), argalia.generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Replacing the Fiery Invitation geometry does not bypass dimension validation");
		dimensions.put(fieryKey, fiery);

		// The Red Mist key gets the Overworld dimension type with its own generator.
		Holder<DimensionType> overworldType = registry.getValueOrThrow(LevelStem.OVERWORLD).type();
		dimensions.put(arenaKey, new LevelStem(overworldType, arena.generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Replacing the Red Mist sky type with Overworld does not bypass dimension validation");
		dimensions.put(arenaKey, arena);
		// The Pianist key is tried with both the Overworld type and the Red Mist type; the last
		// variant stays in the map until it is restored after the loop.
		for (Holder<DimensionType> wrongType : List.of(overworldType, arena.type())) {
			dimensions.put(pianistKey, new LevelStem(wrongType, pianist.generator()));
			report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Replacing the Pianist environment with Overworld or Red Mist does not bypass dimension validation");
		}
		dimensions.put(pianistKey, pianist);
		// Argalia is tried with the Red Mist type and then with the Pianist generator, and
		// restored afterwards.
		dimensions.put(argaliaKey, new LevelStem(arena.type(), argalia.generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"A library with a replaced dimension type remains experimental");
		dimensions.put(argaliaKey, new LevelStem(argalia.type(), pianist.generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"A library with another arena generator remains experimental");
		dimensions.put(argaliaKey, argalia);

		// Any extra Carmen dimension still remains visibly volatile.
		ResourceKey<LevelStem> otherKey = ResourceKey.create(Registries.LEVEL_STEM, Identifier.parse("carmen:verification_other_dimension"));
		// The Red Mist stem is moved under a new key in the same namespace, so the map holds it
		// only under that key; the key is removed again before the Red Mist key is reused.
		dimensions.remove(arenaKey);
		dimensions.put(otherKey, arena);
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Other custom dimensions still trigger the experimental warning");
		dimensions.remove(otherKey);

		// The Red Mist key gets the Nether type with the Overworld generator, a stem made only of
		// vanilla parts, and must still be flagged experimental.
		dimensions.put(arenaKey, new LevelStem(
				registry.getValueOrThrow(LevelStem.NETHER).type(),
				registry.getValueOrThrow(LevelStem.OVERWORLD).generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Replaced Boss arena generators remain experimental");
		dimensions.put(arenaKey, arena);

		// Swapping generator profiles between the Red Mist and Pianist keys
		// cannot bypass this validation.
		dimensions.put(pianistKey, new LevelStem(pianist.type(), arena.generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Putting the Red Mist profile under the Pianist dimension key cannot bypass experimental-dimension checks");
		dimensions.put(pianistKey, pianist);
		// The Red Mist key with the Pianist generator is the last variant; the map is local and is
		// dropped when the method returns.
		dimensions.put(arenaKey, new LevelStem(arena.type(), pianist.generator()));
		report.check(
				new WorldDimensions(dimensions).bake(empty).lifecycle() == Lifecycle.experimental(),
				"Putting the Pianist profile under the Red Mist dimension key cannot bypass experimental-dimension checks");
	}
}
