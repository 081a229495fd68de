/*
 * Registers NeoForge data attachment types under the "carmen" namespace through one deferred
 * register, and each public field is a Supplier that resolves only after that register has fired
 * on the mod event bus. Each type combines up to three independent choices. Serialize writes the
 * value with the holder's saved data. CopyOnDeath carries it to the respawned player. Sync sends
 * it to clients, either to every real player that can see the holder or, where the predicate also
 * checks holder == to, only to the holder itself. A type without serialize lives in memory only
 * and falls back to its default after a reload or relog.
 */
package dev.carmen.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import dev.carmen.boss.BossReturnAnchor;
import dev.carmen.core.ability.AbnormalityBookMarks;
import dev.carmen.core.ability.CrimsonScarMarks;
import dev.carmen.core.ability.HappinessPath;
import dev.carmen.core.ability.IndexPrescriptRules;
import dev.carmen.core.ability.IndexPrescripts;
import dev.carmen.core.ability.SwordOfTears;
import dev.carmen.core.combat.YangHandState;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPageUnlocks;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.CrimsonScarRecovery;
import dev.carmen.core.player.CrimsonScarState;
import dev.carmen.core.player.MagicalGirlsState;
import dev.carmen.network.YangHandsNetwork;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {
    /**
     * Every name passed to register below becomes an id of the form carmen:<name>, so names must
     * stay unique within this register.
     */
    public static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "carmen"
    );

    // Persistent player progress
    private static final Codec<CallOfCarmenPlayerData> CODEC = Codec.STRING.comapFlatMap(
            json -> {
                // The progress record is stored as one JSON string. Any exception thrown while
                // parsing is turned into a DataResult error instead of escaping the load, and the
                // message supplier is only evaluated if the error is reported.
                try {
                    return DataResult.success(Definitions.JSON.fromJson(json, CallOfCarmenPlayerData.class));
                } catch (Exception e) {
                    return DataResult.error(() -> "Invalid The Call of Carmen progress: " + e.getMessage());
                }
            },
            Definitions.JSON::toJson
    );
    /**
     * The default comes from CallOfCarmenPlayerData::empty when a holder first reads the
     * attachment. The value is saved under "progress" and kept through death, but it has no sync,
     * so clients never receive it from this attachment.
     */
    public static final Supplier<AttachmentType<CallOfCarmenPlayerData>> PLAYER = TYPES.register(
            "player_progress",
            () -> AttachmentType.builder(CallOfCarmenPlayerData::empty)
                    .serialize(CODEC.fieldOf("progress"))
                    .copyOnDeath()
                    .build()
    );
    /**
     * The sync predicate excludes FakePlayer recipients, which have no client to receive packets;
     * every other player the value is sent to gets the flag as a single boolean.
     */
    public static final Supplier<AttachmentType<Boolean>> ROLAND_SUMMONED = TYPES.register(
            "roland_summoned",
            () -> AttachmentType.builder(() -> false) 
                    .serialize(Codec.BOOL.fieldOf("summoned"))
                    .copyOnDeath()
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL)
                    .build()
    );
    /**
     * The default is List.of(), which is immutable, so callers have to store a new list with
     * setData rather than add to the one they read. The stacks are saved as a list under "items".
     */
    public static final Supplier<AttachmentType<List<ItemStack>>> RETURNED_GLOVES = TYPES.register(
            "returned_gloves",
            () -> AttachmentType.builder(() -> List.<ItemStack>of())
                    .serialize(ItemStack.CODEC.listOf().fieldOf("items"))
                    .copyOnDeath()
                    .build()
    );

    public static final Supplier<AttachmentType<Boolean>> GLOVES_EQUIPPED = TYPES.register(
            "gloves_equipped",
            () -> AttachmentType.builder(() -> false) 
                    .serialize(Codec.BOOL.fieldOf("equipped"))
                    .copyOnDeath()
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL)
                    .build()
    );

    /**
     * This reuses the "equipped" key from GLOVES_EQUIPPED. That causes no clash because each
     * attachment is written under its own attachment id.
     */
    public static final Supplier<AttachmentType<Boolean>> MASK_EQUIPPED = TYPES.register(
            "mask_equipped",
            () -> AttachmentType.builder(() -> false) 
                    .serialize(Codec.BOOL.fieldOf("equipped"))
                    .copyOnDeath()
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL)
                    .build()
    );
 
    // Roland weapon tracking
    public static final Supplier<AttachmentType<String>> ROLAND_CURRENT_WEAPON = TYPES.register(
            "roland_current_weapon",
            () -> AttachmentType.builder(() -> "")
                    .serialize(Codec.STRING.fieldOf("weapon"))
                    .copyOnDeath()
                    .build()
    );
    /**
     * This is sync-only: the live state reaches clients but is not saved. Only the matching
     * recovery record below persists across a reload.
     */
    public static final Supplier<AttachmentType<MagicalGirlsState>> MAGICAL_GIRLS = TYPES.register(
            "magical_girls",
            () -> AttachmentType.builder(() -> MagicalGirlsState.EMPTY)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.fromCodec(MagicalGirlsState.CODEC))
                    .build()
    );
    /**
     * This is saved under "original" but never synced, so it stays on the server. It has the same
     * type as CRIMSON_SCAR_RECOVERY but is stored under a separate id.
     */
    public static final Supplier<AttachmentType<CrimsonScarRecovery>> MAGICAL_GIRLS_RECOVERY = TYPES.register(
            "magical_girls_recovery",
            () -> AttachmentType.builder(() -> CrimsonScarRecovery.EMPTY)
                    .serialize(CrimsonScarRecovery.CODEC.fieldOf("original"))
                    .build()
    );
    /**
     * This follows the same split as the magical girls pair: the synced state is unsaved, and the
     * recovery record below is the saved part.
     */
    public static final Supplier<AttachmentType<CrimsonScarState>> CRIMSON_SCAR = TYPES.register(
            "crimson_scar",
            () -> AttachmentType.builder(() -> CrimsonScarState.EMPTY)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.fromCodec(CrimsonScarState.CODEC))
                    .build()
    );
    public static final Supplier<AttachmentType<CrimsonScarRecovery>> CRIMSON_SCAR_RECOVERY = TYPES.register(
            "crimson_scar_recovery",
            () -> AttachmentType.builder(() -> CrimsonScarRecovery.EMPTY)
                    .serialize(CrimsonScarRecovery.CODEC.fieldOf("original"))
                    .build()
    );
    /**
     * The mark is saved but has no copyOnDeath, so a respawned player starts again from
     * Mark.EMPTY.
     */
    public static final Supplier<AttachmentType<CrimsonScarMarks.Mark>> CRIMSON_SCAR_MARK = TYPES.register(
            "crimson_scar_mark",
            () -> AttachmentType.builder(() -> CrimsonScarMarks.Mark.EMPTY)
                    .serialize(CrimsonScarMarks.Mark.CODEC.fieldOf("mark"))
                    .build()
    );
    /**
     * The extra holder == to check sends book progress only to the owning player's client. Other
     * players tracking this player never receive it.
     */
    public static final Supplier<AttachmentType<AbnormalityBookProgress>> ABNORMALITY_BOOK = TYPES.register(
            "abnormality_book",
            () -> AttachmentType.builder(() -> AbnormalityBookProgress.EMPTY)
                    .serialize(AbnormalityBookProgress.CODEC.fieldOf("progress"))
                    .copyOnDeath()
                    .sync(
                            (holder, to) -> holder == to && !(to instanceof FakePlayer),
                            ByteBufCodecs.fromCodec(AbnormalityBookProgress.CODEC)
                    )
                    .build()
    );
    /**
     * There is no serializer and no sync, so this flag exists only in server memory and reads
     * false again after a reload.
     */
    public static final Supplier<AttachmentType<Boolean>> ABNORMALITY_BOOK_TARGETING = TYPES.register(
            "abnormality_book_targeting",
            () -> AttachmentType.builder(() -> false).build()
    );
    /**
     * The pose is unsaved but synced to every real viewer, so all clients that can see the holder
     * can read the current pose.
     */
    public static final Supplier<AttachmentType<HappinessPath.Pose>> HAPPINESS_POSE = TYPES.register(
            "happiness_pose",
            () -> AttachmentType.builder(() -> HappinessPath.Pose.EMPTY)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.fromCodec(HappinessPath.Pose.CODEC))
                    .build()
    );
    /**
     * The seal state is saved under "seal" and synced only to its holder. The mark below uses the
     * same State type and codec but is saved under "mark" and not synced.
     */
    public static final Supplier<AttachmentType<SwordOfTears.State>> SWORD_OF_TEARS_SEAL = TYPES.register(
            "sword_of_tears_seal",
            () -> AttachmentType.builder(() -> SwordOfTears.State.EMPTY)
                    .serialize(SwordOfTears.State.CODEC.fieldOf("seal"))
                    .sync((holder, to) -> holder == to && !(to instanceof FakePlayer), ByteBufCodecs.fromCodec(SwordOfTears.State.CODEC))
                    .build()
    );
    public static final Supplier<AttachmentType<SwordOfTears.State>> SWORD_OF_TEARS_MARK = TYPES.register(
            "sword_of_tears_mark",
            () -> AttachmentType.builder(() -> SwordOfTears.State.EMPTY)
                    .serialize(SwordOfTears.State.CODEC.fieldOf("mark"))
                    .build()
    );
    /**
     * This is a synced integer for clients, sent as a variable-length int. It is not saved, so it
     * resets to 0 on reload.
     */
    public static final Supplier<AttachmentType<Integer>> SWORD_OF_TEARS_VISUAL = TYPES.register(
            "sword_of_tears_visual",
            () -> AttachmentType.builder(() -> 0)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.VAR_INT)
                    .build()
    );
    public static final Supplier<AttachmentType<Boolean>> SWORD_OF_TEARS_ARMED = TYPES.register(
            "sword_of_tears_armed",
            () -> AttachmentType.builder(() -> false).build()
    );
    /**
     * Here -1L is the default for "no release recorded yet", because real tick values start at 0.
     * The value is unsaved, so the default returns after a reload.
     */
    public static final Supplier<AttachmentType<Long>> SWORD_OF_TEARS_LAST_RELEASE = TYPES.register(
            "sword_of_tears_last_release",
            () -> AttachmentType.builder(() -> -1L).build()
    );
    /**
     * This uses the same -1L default as the other clocks, and it is synced as a variable-length
     * long so that clients can read the start tick.
     */
    public static final Supplier<AttachmentType<Long>> BENEVOLENCE_STARTED_AT = TYPES.register(
            "benevolence_started_at",
            () -> AttachmentType.builder(() -> -1L)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.VAR_LONG)
                    .build()
    );
    public static final Supplier<AttachmentType<Integer>> BENEVOLENCE_LAST_PULSE = TYPES.register(
            "benevolence_last_pulse",
            () -> AttachmentType.builder(() -> 0).build()
    );
    /**
     * Page unlocks use the same pattern as ABNORMALITY_BOOK: saved, copied on death and synced
     * only to the owner.
     */
    public static final Supplier<AttachmentType<AbnormalityPageUnlocks>> ABNORMALITY_PAGES = TYPES.register(
            "abnormality_pages",
            () -> AttachmentType.builder(() -> AbnormalityPageUnlocks.EMPTY)
                    .serialize(AbnormalityPageUnlocks.CODEC.fieldOf("pages"))
                    .copyOnDeath()
                    .sync(
                            (holder, to) -> holder == to && !(to instanceof FakePlayer),
                            ByteBufCodecs.fromCodec(AbnormalityPageUnlocks.CODEC)
                    )
                    .build()
    );
    /**
     * The explicit type witness lets Optional::empty match the Optional<Stamp> attachment type.
     * With optionalFieldOf, an empty value writes no "mark" key, and a missing key decodes back to
     * empty.
     */
    public static final Supplier<AttachmentType<Optional<AbnormalityBookMarks.Stamp>>> ABNORMALITY_BOOK_MARK = TYPES.register(
            "abnormality_book_mark",
            () -> AttachmentType.<Optional<AbnormalityBookMarks.Stamp>>builder(Optional::empty)
                    .serialize(AbnormalityBookMarks.Stamp.CODEC.optionalFieldOf("mark"))
                    .build()
    );
    /**
     * The boolean is saved under the key "hidden"; it has no sync and no copyOnDeath.
     */
    public static final Supplier<AttachmentType<Boolean>> NOTHING_THERE = TYPES.register(
            "nothing_there",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL.fieldOf("hidden")).build()
    );
    /**
     * Codec.intRange checks the value both when it is saved and when it is loaded. A counter that
     * has reached 20 when the holder is saved produces a codec error instead of being written, so
     * it has to be kept within 0 to 19.
     */
    public static final Supplier<AttachmentType<Integer>> SWEEPER_TANK_HEAL = TYPES.register(
            "sweeper_tank_heal",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 19).fieldOf("ticks")).build()
    );
    /**
     * The same range rule applies with a larger bound: any value from 0 to 2400 saves, while 2401
     * fails.
     */
    public static final Supplier<AttachmentType<Integer>> FLUORESCENT_BRACELET_IDLE = TYPES.register(
            "fluorescent_bracelet_idle",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 2400).fieldOf("ticks")).build()
    );
    /**
     * Heal ticks are limited to 0 to 39.
     */
    public static final Supplier<AttachmentType<Integer>> FLUORESCENT_BRACELET_HEAL = TYPES.register(
            "fluorescent_bracelet_heal",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 39).fieldOf("ticks")).build()
    );
    /**
     * Backlash ticks are limited to 0 to 19.
     */
    public static final Supplier<AttachmentType<Integer>> FLUORESCENT_BRACELET_BACKLASH = TYPES.register(
            "fluorescent_bracelet_backlash",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 19).fieldOf("ticks")).build()
    );
    /**
     * Idle ticks are limited to 0 to 3600.
     */
    public static final Supplier<AttachmentType<Integer>> CRAVING_HEART_IDLE = TYPES.register(
            "craving_heart_idle",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 3600).fieldOf("ticks")).build()
    );
    /**
     * The hand state is sent with the stream codec defined in YangHandsNetwork rather than one
     * built from a Codec. It is not saved and starts as INACTIVE.
     */
    public static final Supplier<AttachmentType<YangHandState>> YANG_HANDS = TYPES.register(
            "yang_hands",
            () -> AttachmentType.builder(() -> YangHandState.INACTIVE)
                    .sync((holder, to) -> !(to instanceof FakePlayer), YangHandsNetwork.STATE_CODEC)
                    .build()
    );
    /**
     * The optional assignment is saved with IndexPrescripts.CODEC under "assignment" and is
     * written only when present. It has no copyOnDeath.
     */
    public static final Supplier<AttachmentType<Optional<IndexPrescriptRules.Assignment>>> INDEX_ASSIGNMENT = TYPES.register(
            "index_assignment",
            () -> AttachmentType.<Optional<IndexPrescriptRules.Assignment>>builder(Optional::empty)
                    .serialize(IndexPrescripts.CODEC.optionalFieldOf("assignment"))
                    .build()
    );
    /**
     * This pulse counter is also saved through intRange, so it must stay between 0 and 19 when
     * written.
     */
    public static final Supplier<AttachmentType<Integer>> PRESCRIPT_PULSE = TYPES.register(
            "prescript_pulse",
            () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 19).fieldOf("ticks")).build()
    );
    /**
     * These two tick markers default to -1L and are kept in memory only.
     */
    public static final Supplier<AttachmentType<Long>> INDEX_TICK = TYPES.register(
            "index_tick",
            () -> AttachmentType.builder(() -> -1L).build()
    );
    public static final Supplier<AttachmentType<Long>> INDEX_ATTACK_TICK = TYPES.register(
            "index_attack_tick",
            () -> AttachmentType.builder(() -> -1L).build()
    );

    /**
     * The ready tick defaults to 0L, so a holder with no stored value counts as ready from the
     * first tick. It is saved and kept through death.
     */
    public static final Supplier<AttachmentType<Long>> FERVENT_READY_AT = TYPES.register(
            "fervent_ready_at",
            () -> AttachmentType.builder(() -> 0L)
                    .serialize(Codec.LONG.fieldOf("tick"))
                    .copyOnDeath()
                    .build()
    );
    /**
     * This flag is saved but not copied on death, so it is false on a respawned player.
     */
    public static final Supplier<AttachmentType<Boolean>> FERVENT_EGO_CAST = TYPES.register(
            "fervent_ego_cast",
            () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("ego"))
                    .build()
    );
    /**
     * Visual-only flags are synced to all real viewers and never saved.
     */
    public static final Supplier<AttachmentType<Boolean>> FERVENT_VISUAL = TYPES.register(
            "fervent_visual",
            () -> AttachmentType.builder(() -> false)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL)
                    .build()
    );
    public static final Supplier<AttachmentType<Boolean>> HUNTING_TARGET_VISUAL = TYPES.register(
            "hunting_target_visual",
            () -> AttachmentType.builder(() -> false)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL)
                    .build()
    );
    /**
     * Stack counts are sent as a variable-length int and reset to 0 after a reload.
     */
    public static final Supplier<AttachmentType<Integer>> CORROSION_VISUAL_STACKS = TYPES.register(
            "corrosion_visual_stacks",
            () -> AttachmentType.builder(() -> 0)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.VAR_INT)
                    .build()
    );
    /**
     * This pulse counter is saved through intRange(0, 19).
     */
    public static final Supplier<AttachmentType<Integer>> ELATION_PULSE = TYPES.register(
            "elation_pulse", () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 19).fieldOf("ticks")).build()
    );
    /**
     * This pulse counter is saved through intRange(0, 19).
     */
    public static final Supplier<AttachmentType<Integer>> BURNING_PULSE = TYPES.register(
            "burning_pulse", () -> AttachmentType.builder(() -> 0).serialize(Codec.intRange(0, 19).fieldOf("ticks")).build()
    );
    /**
     * The owner UUID is optional, and an empty value writes no "owner" key. It is saved but not
     * copied on death.
     */
    public static final Supplier<AttachmentType<Optional<UUID>>> BURNING_OWNER = TYPES.register(
            "burning_owner", () -> AttachmentType.builder(Optional::<UUID>empty).serialize(UUIDUtil.CODEC.optionalFieldOf("owner")).build()
    );
    /**
     * This attachment is built the same way as BURNING_OWNER but kept under its own id.
     */
    public static final Supplier<AttachmentType<Optional<UUID>>> BLEEDING_OWNER = TYPES.register(
            "bleeding_owner", () -> AttachmentType.builder(Optional::<UUID>empty).serialize(UUIDUtil.CODEC.optionalFieldOf("owner")).build()
    );
    /**
     * This flag is sync-only and unsaved.
     */
    public static final Supplier<AttachmentType<Boolean>> FRAY_DASHING = TYPES.register(
            "fray_dashing", () -> AttachmentType.builder(() -> false).sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL).build()
    );
    /**
     * The helper builds a clock attachment with a -1L default that is synced to all real viewers
     * as a variable-length long and never saved. It registers immediately, so it has to run during
     * static initialisation, before the register fires.
     */
    private static Supplier<AttachmentType<Long>> effectClock(String name) {
        return TYPES.register(name, () -> AttachmentType.builder(() -> -1L)
                .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.VAR_LONG).build());
    }

    /**
     * Each call registers a separate clock under the name it is given.
     */
    public static final Supplier<AttachmentType<Long>> RED_MIST_CHARGE = effectClock("red_mist_charge");
    public static final Supplier<AttachmentType<Long>> RED_MIST_BURST = effectClock("red_mist_burst");
    public static final Supplier<AttachmentType<Long>> YANG_TRANSFORM_CHARGE = effectClock("yang_transform_charge");
    public static final Supplier<AttachmentType<Long>> YANG_TRANSFORM_BURST = effectClock("yang_transform_burst");
    /**
     * Unlike XIAO_EGO_TRANSFORMED and RED_MIST_TRANSFORMED, this flag is also saved under
     * "active", so it survives a reload. It is not copied on death.
     */
    public static final Supplier<AttachmentType<Boolean>> YANG_TRANSFORMED = TYPES.register("yang_transformed",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL.fieldOf("active"))
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Long>> XIAO_EGO_CHARGE = effectClock("xiao_ego_charge");
    public static final Supplier<AttachmentType<Long>> XIAO_EGO_BURST = effectClock("xiao_ego_burst");
    /**
     * The origin defaults to Vec3.ZERO, is sent with Vec3's stream codec and is not saved.
     */
    public static final Supplier<AttachmentType<Vec3>> XIAO_EGO_ORIGIN = TYPES.register(
            "xiao_ego_origin", () -> AttachmentType.builder(() -> Vec3.ZERO)
                    .sync((holder, to) -> !(to instanceof FakePlayer), Vec3.STREAM_CODEC).build()
    );
    /**
     * Gauges are synced only to the holder's own client and reset to their zero default after a
     * reload.
     */
    public static final Supplier<AttachmentType<Integer>> RED_MIST_GAUGE = TYPES.register("red_mist_gauge",
            () -> AttachmentType.builder(() -> 0).sync((holder, to) -> holder == to && !(to instanceof FakePlayer),
                    ByteBufCodecs.VAR_INT).build());
    /**
     * This gauge is a float sent with ByteBufCodecs.FLOAT.
     */
    public static final Supplier<AttachmentType<Float>> XIAO_EGO_GAUGE = TYPES.register("xiao_ego_gauge",
            () -> AttachmentType.builder(() -> 0.0F).sync((holder, to) -> holder == to && !(to instanceof FakePlayer),
                    ByteBufCodecs.FLOAT).build());
    /**
     * This flag is saved, copied on death and synced only to its owner.
     */
    public static final Supplier<AttachmentType<Boolean>> FIERY_INVITATION_EGO = TYPES.register("fiery_invitation_ego",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL.fieldOf("active")).copyOnDeath()
                    .sync((holder, to) -> holder == to && !(to instanceof FakePlayer), ByteBufCodecs.BOOL).build());
    /**
     * This flag is sync-only, so it reads false again after a reload.
     */
    public static final Supplier<AttachmentType<Boolean>> XIAO_EGO_TRANSFORMED = TYPES.register(
            "xiao_ego_transformed", () -> AttachmentType.builder(() -> false)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL).build());
    public static final Supplier<AttachmentType<Boolean>> RED_MIST_TRANSFORMED = TYPES.register(
            "red_mist_transformed", () -> AttachmentType.builder(() -> false)
                    .sync((holder, to) -> !(to instanceof FakePlayer), ByteBufCodecs.BOOL).build());
    /**
     * One-way progress flags like this one are saved and copied on death but never synced. Clients
     * cannot read them from this attachment.
     */
    public static final Supplier<AttachmentType<Boolean>> CARMEN_CALLED = TYPES.register("carmen_called",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL.fieldOf("called")).copyOnDeath().build());
    /**
     * This flag is saved under "granted"; the two flags below use the same key under their own
     * ids.
     */
    public static final Supplier<AttachmentType<Boolean>> INVITATION_GRANTED = TYPES.register("invitation_granted",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL.fieldOf("granted")).copyOnDeath().build());
    public static final Supplier<AttachmentType<Boolean>> FINALE_INVITATION_GRANTED = TYPES.register(
            "finale_invitation_granted", () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("granted")).copyOnDeath().build());
    public static final Supplier<AttachmentType<Boolean>> FIERY_INVITATION_GRANTED = TYPES.register(
            "fiery_invitation_granted", () -> AttachmentType.builder(() -> false)
                    .serialize(Codec.BOOL.fieldOf("granted")).copyOnDeath().build());

    /** Boss return anchor for a player; kept across death. */
    public static final Supplier<AttachmentType<Optional<BossReturnAnchor>>> BOSS_RETURN = TYPES.register(
            "boss_return",
            () -> AttachmentType.builder(Optional::<BossReturnAnchor>empty)
                    .serialize(BossReturnAnchor.CODEC.optionalFieldOf("anchor"))
                    .copyOnDeath()
                    .build()
    );
    /** Fiery disc reward tokens; kept across death. */
    public static final Supplier<AttachmentType<List<UUID>>> FIERY_DISC_REWARDS = TYPES.register(
            "fiery_disc_rewards",
            () -> AttachmentType.builder(() -> List.<UUID>of())
                    .serialize(UUIDUtil.CODEC.listOf().fieldOf("tokens"))
                    .copyOnDeath()
                    .build()
    );
    /**
     * This flag is synced only to the holder and is not saved, so it reads false after a reload.
     */
    public static final Supplier<AttachmentType<Boolean>> BOSS_EXIT_FROZEN = TYPES.register(
            "boss_exit_frozen",
            () -> AttachmentType.builder(() -> false)
                    .sync((holder, to) -> holder == to && !(to instanceof FakePlayer), ByteBufCodecs.BOOL)
                    .build()
    );
    /**
     * This flag is saved and kept through death like the other progress flags.
     */
    public static final Supplier<AttachmentType<Boolean>> CARMEN_PENDING = TYPES.register("carmen_pending",
            () -> AttachmentType.builder(() -> false).serialize(Codec.BOOL.fieldOf("pending")).copyOnDeath().build());

    /**
     * The private constructor stops instances being made; the class only holds static
     * registrations.
     */
    private ModAttachments() {
    }
}
