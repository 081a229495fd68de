/*
 * Runs named groups of in-game checks against the command source's level and reports one PASS line
 * with per-category assertion counts. `run` rejects unknown names, then hands each group whose
 * selector list includes the chosen name, or "default", to `group`. `group` records the group's
 * name as the current scope, runs it, and adds the number of passed checks to a tally keyed by the
 * text before the first slash. `check` throws on a false condition, so the first failing assertion
 * aborts the whole run and no PASS message is sent. The weapon combat groups run inside
 * `withWeaponChunks`, which keeps a block of chunks loaded only while they run.
 */
package dev.carmen.debug;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Full-server verification run against a live level.
 * Supports a full run and a single opt-in group.
 */
public final class FrameworkRuntimeVerification {
    /**
     * Names accepted by `run` besides "default", which is not in this list but selects every group
     * except the two `run` only runs for "mimicry" or "retention" selected alone. Each name is
     * matched in `run` by exact, case-sensitive equality.
     */
    public static final List<String> GROUPS = List.of(
            "progression", "passives", "foods", "retention", "combat", "weapons", "mimicry", "arenas", "summons", "resources", "fiery", "red_mist_boss", "argalia",
            "rats", "sweepers", "ricardo", "tailor", "red_wolf", "nihil",
            "abnormalities"
    );

    /**
     * Running total of passed checks across every group of one run; `group` takes differences of
     * it to get per-group counts, and `run` returns it.
     */
    private int checks;
    /**
     * Name of the group currently executing, used as the bracketed prefix of failure messages from
     * `check`. It is not cleared after a group ends.
     */
    private String scope;
    /**
     * Insertion-ordered, so the summary lists categories in the order their first group finished,
     * e.g. "encounters" before "arenas" on a default run.
     */
    private final LinkedHashMap<String, Integer> results = new LinkedHashMap<>();

    public static int run(final CommandSourceStack source) {
        return run(source, "default");
    }

    /**
     * Groups are chosen by overlapping selector lists, so one group can belong to several names;
     * for example "ricardo" runs arenas/ricardo, combat/ricardo and progression/ricardo-rewards.
     * Each group still runs at most once per call, and groups run in the order written here.
     */
    public static int run(final CommandSourceStack source, final String selected) {
        // An unknown name throws before any group runs or any state is created.
        if (!selected.equals("default") && !GROUPS.contains(selected)) {
            throw new IllegalArgumentException("Unknown runtime verification group: " + selected);
        }
        final FrameworkRuntimeVerification test = new FrameworkRuntimeVerification();
        final ServerLevel level = source.getLevel();
        if (selected.equals("default") || selected.equals("combat") || selected.equals("arenas") || selected.equals("nihil")) {
            test.group("encounters/nihil", () -> new RuntimeNihilVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("arenas") || selected.equals("red_wolf")) {
            test.group("encounters/red-wolf", () -> new RuntimeRedWolfVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("arenas") || selected.equals("ricardo")) {
            test.group("arenas/ricardo", () -> new RuntimeRicardoArenaVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("ricardo")) {
            test.group("combat/ricardo", () -> new RuntimeRicardoCombatVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("retention")
                || selected.equals("ricardo")) {
            test.group("progression/ricardo-rewards", () -> new RuntimeRicardoRewardsVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("arenas")
                || selected.equals("tailor")) {
            test.group("arenas/tailor", () -> new RuntimeTailorInvitationVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("tailor")) {
            test.group("combat/carnival", () -> new RuntimeCarnivalCombatVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("tailor")) {
            test.group("progression/tailoring", () -> new RuntimeTailoringVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("abnormalities")) {
            test.group("encounters/nothing-there", () -> new RuntimeNothingThereVerification(test).verify(level));
        }
        // "mimicry" alone runs this group without the loaded weapon chunks; under "default",
        // "combat" or "weapons" the same check runs inside `withWeaponChunks` instead, so it never
        // runs twice.
        if (selected.equals("mimicry")) {
            test.group("combat/mimicry", () -> new RuntimeMimicryVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("passives")) {
            test.group("progression/passives", () -> new RuntimeProgressionVerification(test).verifyCombinedPassiveHealth(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("combat") || selected.equals("rats")) {
            test.group("encounters/rats", () -> new RuntimeRatHuntVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("combat")
                || selected.equals("sweepers")) {
            test.group("encounters/sweepers", () -> new RuntimeSweeperHuntVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("retention")
                || selected.equals("sweepers")) {
            test.group("progression/sweeper-tank", () -> new RuntimeSweeperTankVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("fiery")) {
            test.group("progression/fiery-invitation", () -> new RuntimeFieryInvitationVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("fiery")) {
            test.group("combat/fiery-invitation",
                    () -> new RuntimeFieryInvitationCombatVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("summons")) {
            test.group("summons/rabbit-squad", () -> new RuntimeRabbitSquadVerification(test).verify(level));
            test.group("summons/rabbit-travel", () -> new RuntimeRabbitTravelVerification(test).verify(level));
        }
        // One progression verifier is shared by several groups here; per-group counts stay
        // separate because `group` measures `checks` before and after each action.
        if (selected.equals("default") || selected.equals("progression")) {
            final RuntimeProgressionVerification progression = new RuntimeProgressionVerification(test);
            test.group("progression/transactions", () -> progression.verifyTransactions(level));
            test.group("progression/k-corp-ampule", () -> progression.verifyAmpule(level));
            test.group("progression/stages", () -> progression.verifyStages(level));
            test.group("progression/boss-challenge", () -> new RuntimeBossChallengeVerification(test).verify(level));
            test.group("progression/pianist-challenge", () -> new RuntimePianistBossVerification(test).verify(level));
            test.group("progression/gloves", () -> progression.verifyGloves(level));
            test.group("progression/black-silence-mask", () -> new RuntimeBlackSilenceEquipmentVerification(test).verify(level));
            test.group("progression/red-mist", () -> new RuntimeRedMistVerification(test).verify(level));
            test.group("progression/retention", () -> progression.verifySoulboundItems(level));
            test.group("progression/weapons", () -> progression.verifyModelWeapons(level));
            test.group("progression/switches", () -> progression.verifyAllWeaponSwitches(level));
        }
        if (selected.equals("default") || selected.equals("progression") || selected.equals("foods")) {
            final RuntimeProgressionVerification progression = new RuntimeProgressionVerification(test);
            test.group("progression/u-corp-preservation-box", () -> progression.verifyPreservationBox(level));
            test.group("progression/well-cheers-voyage", () -> new RuntimeWellCheersVerification(test).verify(level));
            test.group("progression/n-corp-canned-experience", () -> progression.verifyCannedExperience(level));
        }
        // The progression block above does not list "retention", so selecting it alone runs the
        // soulbound check only through this branch.
        if (selected.equals("retention")) {
            test.group("progression/retention", () -> new RuntimeProgressionVerification(test).verifySoulboundItems(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("arenas") || selected.equals("resources")) {
            test.group("resources/dimensions", () -> new RuntimeBossArenaVerification(test).verifyDimensionStability(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("arenas")) {
            test.group("combat/boss-arena", () -> new RuntimeBossArenaVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat")) {
            test.group("combat/boss-debuffs", () -> new RuntimeBossDebuffVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat")) {
            test.group("combat/horizontal-knockback", () -> new RuntimeHostileKnockbackVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("red_mist_boss")) {
            test.group("combat/red-mist-boss", () -> new RuntimeRedMistBossVerification(test).verify(level));
        }
        if (selected.equals("default") || selected.equals("combat") || selected.equals("argalia")) {
            test.group("combat/argalia-boss", () -> new RuntimeArgaliaBossVerification(test).verify(level));
        }
        // Every group in this block runs while the chunk ticket is held and the chunks' entities
        // are loaded; the ticket is released once the last group ends or one throws.
        if (selected.equals("default") || selected.equals("combat") || selected.equals("weapons")) {
            withWeaponChunks(level, () -> {
            final RuntimeCombatVerification combat = new RuntimeCombatVerification(test);
            test.group("combat/ground", () -> combat.verifyGroundImpacts(level));
            test.group("combat/wheels", () -> combat.verifyWheelsCombat(level));
            test.group("combat/wheels-guard", () -> new RuntimeWheelsGuardVerification(test).verify(level));
            test.group("combat/paired-range", () -> combat.verifyPairedRange(level));
            test.group("combat/zelkova-double-chop", () -> new RuntimeZelkovaVerification(test).verify(level));
            test.group("combat/zelkova-status", () -> new RuntimeZelkovaStatusVerification(test).verify(level));
            test.group("combat/crystal-dash", () -> new RuntimeCrystalDashVerification(test).verify(level));
            test.group("combat/logic", () -> combat.verifyLogicCombat(level));
            test.group("combat/black-silence", () -> new RuntimeBlackSilenceCombatVerification(test).verify(level));
            test.group("combat/allas", () -> new RuntimeThrustVerification(test).verify(level));
            test.group("combat/allas-charge", () -> new RuntimeAllasChargeVerification(test).verify(level));
            test.group("combat/mook", () -> new RuntimeMookVerification(test).verify(level));
            test.group("combat/mook-wave", () -> new RuntimeMookWaveVerification(test).verify(level));
            test.group("combat/durandal", () -> new RuntimeDurandalVerification(test).verify(level));
            test.group("combat/mimicry", () -> new RuntimeMimicryVerification(test).verify(level));
            test.group("combat/long-sheng-jiu-zi",
                    () -> new RuntimeLongShengJiuZiVerification(test).verify(level));
            test.group("combat/yang-sword", () -> new RuntimeYangSwordVerification(test).verify(level));
            test.group("combat/yang-hands", () -> new RuntimeYangHandsVerification(test).verify(level));
            test.group("combat/into-the-fray", () -> new RuntimeIntoTheFrayVerification(test).verify(level));
            test.group("combat/durandal-parry", () -> new RuntimeDurandalParryVerification(test).verify(level));
            test.group("combat/old-boys", () -> new RuntimeOldBoysVerification(test).verify(level));
            test.group("combat/old-boys-slam", () -> new RuntimeOldBoysSlamVerification(test).verify(level));
            test.group("combat/old-boys-slam-fall",
                    () -> new RuntimeOldBoysSlamFallVerification(test).verify(level));
            test.group("combat/old-boys-slam-terrain",
                    () -> new RuntimeOldBoysSlamTerrainVerification(test).verify(level));
            test.group("combat/old-boys-launch", () -> new RuntimeLaunchVerification(test).verify(level));
            // Adds one group per name, e.g. "combat/crystal_atelier"; each lambda captures its own
            // iteration's `weapon`.
            for (final String weapon : List.of("crystal_atelier", "zelkova_workshop", "ranga_workshop")) {
                test.group("combat/" + weapon, () -> combat.verifyPairedCutCombat(level, weapon));
            }
            test.group("combat/sounds", () -> new RuntimeWeaponSoundVerification(test).verify(level));
            test.group("combat/furioso", () -> new RuntimeFuriosoVerification(test).verify(level));
            test.group("combat/air-combo", () -> new RuntimeAirComboVerification(test).verify(level));
            test.group("combat/player-air-support", () -> new RuntimePlayerAirSupportVerification(test).verify(level));
            });
        }
        // Built on every call, but only used when "default" or "resources" is selected.
        final RuntimeAnimationVerification animations = new RuntimeAnimationVerification(test);
        if (selected.equals("default") || selected.equals("resources")) {
            test.group("resources", animations::verifyCurrent);
        }
        // Reached only if no group threw. The tally prints as "key=count" pairs joined by ", ",
        // such as "combat=40, resources=3"; a selection that runs nothing prints an empty list.
        source.sendSuccess(() -> Component.literal("The Call of Carmen runtime verification: PASS (assertions: "
                + String.join(", ", test.results.entrySet().stream().map(entry ->
                        entry.getKey() + "=" + entry.getValue()).toList()) + ")."), false);
        // Total passed checks over all groups that ran; zero if the selection ran none.
        return test.checks;
    }

    /**
     * Loads chunks within radius 8 of chunk (6, 4), whose blocks span x 96–111 and z 64–79.
     * `managedBlock` keeps the server's task queue running until the load future completes,
     * instead of blocking the thread that must finish it. `join` then rethrows any load failure.
     * `waitForEntities` lets entities in the area load before `action` starts. The `finally` block
     * removes the same ticket with the same radius even when a check fails.
     */
    private static void withWeaponChunks(final ServerLevel level, final Runnable action) {
        final ChunkPos chunk = new ChunkPos(6, 4);
        final TicketType ticket = TicketType.PLAYER_LOADING;
        try {
            final CompletableFuture<?> loaded = level.getChunkSource()
                    .addTicketAndLoadWithRadius(ticket, chunk, 8);
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            level.waitForEntities(chunk, 8);
            action.run();
        } finally {
            level.getChunkSource().removeTicketWithRadius(ticket, chunk, 8);
        }
    }

    /**
     * The action runs with `scope` set to `name`, so any `check` made during it reports this
     * group. `RuntimeException` and `LinkageError` are logged with their stack trace and rethrown
     * wrapped with the group name. Other `Error`s pass through unwrapped, and a failing group adds
     * nothing to `results`.
     */
    private void group(final String name, final Runnable action) {
        this.scope = name;
        final int before = this.checks;
        try {
            action.run();
        } catch (final RuntimeException | LinkageError failure) {
            LogUtils.getLogger().error("Runtime verification [{}] failed", name, failure);
            throw new IllegalStateException("Runtime verification [" + name + "] failed: " + failure.getMessage(), failure);
        }
        // The category is the text before the first slash, so "combat/wheels" adds to "combat"; a
        // name without a slash, like "resources", is its own key. Several groups in one category
        // are summed by `merge`.
        this.results.merge(name.split("/", 2)[0], this.checks - before, Integer::sum);
    }

    /**
     * A false condition throws with the current scope as prefix, e.g. "[combat/ground] message",
     * and that count is not incremented. Since the exception is a `RuntimeException`, `group`
     * wraps it again with the group name.
     */
    void check(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalStateException("[" + this.scope + "] " + message);
        }
        this.checks++;
    }

}
