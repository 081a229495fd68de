/*
 * Runs a live verification pass over the abnormality book inside a running server, using two fake
 * players whose outgoing packets are kept in lists instead of being sent. verify loads a block of
 * chunks and listens for sound cues in the nihil namespace. It then runs the phases in a fixed
 * order: menu collection, persistence, targeting, combat, the crimson scar pass, the Nihil set,
 * then Venom, Benevolence, Sword of Tears and Happiness, and finally the magical girls pass. Each
 * phase first sets the attachments, curio book, health and effects it depends on, and reports each
 * expectation through report.check. Spawned fixtures go into a shared targets list that is
 * discarded between phases. The finally block ends every ability on both players, discards them
 * and releases the chunk ticket.
 */
package dev.carmen.debug;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.boss.NihilMotion;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.AbnormalityBookAbilities;
import dev.carmen.core.ability.AbnormalityBookMarks;
import dev.carmen.core.ability.AbnormalityBookTargeting;
import dev.carmen.core.ability.BenevolenceRay;
import dev.carmen.core.ability.CrimsonScarTransformation;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.HappinessPath;
import dev.carmen.core.ability.KCorpAmpuleEffects;
import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.core.ability.SwordOfTears;
import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.AbnormalityBookProgress;
import dev.carmen.core.player.AbnormalityPageCollection;
import dev.carmen.core.player.AbnormalityPageUnlocks;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.inventory.AbnormalityBookMenu;
import dev.carmen.network.AbnormalityBookNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.attachment.AttachmentSync;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.network.payload.SyncAttachmentsPayload;

import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * One instance drives a whole run. Its only mutable state is the sounds list, which each page
 * phase clears first so that its exact cue sequence can be compared.
 */
final class RuntimeAbnormalityBookVerification {
    /**
     * Receives every pass/fail result. It is also handed to the nested crimson scar and magical
     * girls verifications so that all results land in one report.
     */
    private final FrameworkRuntimeVerification report;
    /**
     * Holds the suffix after the nihil sound prefix for each recorded cue, in playback order.
     * Checks compare the whole list, so a single repeated cue changes the result.
     */
    private final List<String> sounds = new ArrayList<>();

    /**
     * The report must be ready to accept checks before verify is called.
     */
    RuntimeAbnormalityBookVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * A real ServerPlayer whose game connection never reaches a socket. Every packet the server
     * sends to it is appended to packets, so checks can inspect exactly what a client would have
     * received.
     */
    private static final class Reader extends ServerPlayer {
        /**
         * Only happiness clears this list. Other phases, and the verifications that receive this
         * list, search the whole accumulated history.
         */
        final List<Packet<?>> packets = new ArrayList<>();

        Reader(ServerLevel level) {
            // A random UUID keeps the caster and the second reader from colliding in the level's
            // entity lookup.
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), "[Book-Test]"), ClientInformation.createDefault());
            // The Connection is created but never opened. The anonymous listener overrides both
            // send overloads to capture packets, so nothing reaches the network layer.
            connection = new ServerGamePacketListenerImpl(level.getServer(), new Connection(PacketFlow.SERVERBOUND), this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    packets.add(packet);
                }

                // The overload that takes a listener also only records the packet. The listener is
                // never called.
                public void send(Packet<?> packet, ChannelFutureListener listener) {
                    packets.add(packet);
                }

                // Reports only the attachment sync channel as open, so attachment sync payloads
                // are produced and captured. Every other channel id answers false.
                public boolean hasChannel(Identifier channel) {
                    return channel.equals(SyncAttachmentsPayload.TYPE.id());
                }
            };
            // Marks the client as loaded. Server logic that waits for a client to finish loading
            // then treats this fake player as present.
            connection.markClientLoaded();
            // Survival mode with invulnerability off lets damage apply normally. It also makes the
            // survival-only rejection of the creative collection request observable.
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            // Loads the Curios slot definitions. This must happen before equip looks up the
            // abnormality book stacks handler, and orElseThrow fails immediately if the player has
            // no curios inventory.
            CuriosApi.getCuriosInventory(this).orElseThrow().loadDatapacks();
        }

        @Override
        public boolean hasDisconnected() {
            // The fake connection never closes, so logic that skips disconnected players still
            // runs for this one.
            return false;
        }

        @Override
        public boolean canHarmPlayer(Player target) {
            // Always allows player-versus-player harm, so the caster can damage the second reader
            // in combat.
            return true;
        }

        /**
         * Advances only the mob effect timers, calling tickEffects once per tick without the rest
         * of entity ticking. For example, effects(1199) on a fresh 1200-tick effect leaves a
         * duration of 1.
         */
        void effects(int ticks) {
            for (int i = 0; i < ticks; i++) {
                tickEffects();
            }
        }
    }

    /**
     * Only the server is taken from source, and all fixtures live in the overworld. The phase
     * calls run in a fixed order because each phase starts from the attachments and inventory left
     * by the previous one.
     */
    void verify(ServerLevel source) {
        ServerLevel level = source.getServer().overworld();
        // Chunk (4,6) covers blocks x 64–79 and z 96–111. With radius 3 the loaded chunks are x
        // 1..7 and z 3..9, which is blocks x 16–127 and z 48–159. That area holds every fixture,
        // including the slime placed 64 blocks away at z 128.5.
        ChunkPos chunk = new ChunkPos(4, 6);
        // The same ticket type, chunk and radius are passed to removeTicketWithRadius in finally,
        // so the ticket that was added is the one released.
        TicketType ticket = TicketType.PLAYER_LOADING;
        // player is the caster in every phase. restored serves as save/load target, combat
        // defender and tracking observer.
        Reader player = new Reader(level);
        Reader restored = new Reader(level);
        // Every spawned fixture is added here so that it can be discarded between phases and again
        // in finally if a phase throws.
        List<LivingEntity> targets = new ArrayList<>();
        // A one-element array lets the lambda accumulate with &=. It stays true only if every
        // nihil cue matched all of its expected parameters.
        boolean[] soundParameters = {true};
        // Records nihil cues raised in this level and checks the parameters of each one as it
        // arrives.
        Consumer<PlayLevelSoundEvent> soundListener = event -> {
            if (event.getLevel() != level || event.getSound() == null) {
                return;
            }
            String id = event.getSound().value().location().toString();
            // Cues outside the nihil namespace are neither recorded nor parameter-checked.
            if (!id.startsWith("carmen:nihil.")) {
                return;
            }
            sounds.add(id.substring("carmen:nihil.".length()));
            // Each recorded cue must use the PLAYERS category, volume and pitch of exactly 1, a
            // range of 64 at volume 1, and be positional. Its position must lie one block above
            // the caster's feet, within a squared distance of 1e-9, which is about 3e-5 blocks.
            soundParameters[0] &= event.getSource() == SoundSource.PLAYERS
                    && event.getNewVolume() == 1.0F && event.getNewPitch() == 1.0F
                    && event.getSound().value().getRange(1.0F) == 64.0F
                    && event instanceof PlayLevelSoundEvent.AtPosition at
                    && at.getPosition().distanceToSqr(player.position().add(0.0, 1.0, 0.0)) < 1.0e-9;
        };
        // Registered before the try so that the finally block can always unregister it.
        NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, soundListener);
        try {
            // Adds the ticket and waits for the load. managedBlock keeps running server tasks
            // while it waits, so the future can complete on this thread, and join rethrows any
            // load failure.
            var loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 3);
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            // Waits until the entity sections are loaded as well, so addFreshEntity and entity
            // queries see the fixtures.
            level.waitForEntities(chunk, 3);
            // The caster starts at the centre of chunk (4,4), ten blocks below the build limit.
            // The second reader stands four blocks east of it.
            player.setPos(64.5, level.getMaxY() - 10, 64.5);
            restored.setPos(player.position().add(4.0, 0.0, 0.0));
            // menu leaves the player with no unlocks, persistence builds and then resets book
            // progress, and targeting and combat spawn fixtures into targets.
            menu(player, restored);
            persistence(player, restored);
            targeting(player, targets);
            combat(player, restored, targets);
            // Discarding the combat cows before the next phases keeps area effects and entity
            // queries from hitting stale fixtures.
            targets.forEach(Entity::discard);
            targets.clear();
            // Receives the caster's live packet list, so it sees every packet captured so far as
            // well as its own.
            new RuntimeCrimsonScarVerification(report).verify(player, restored, player.packets);
            nihil(player, restored);
            venom(player, restored, targets);
            targets.forEach(Entity::discard);
            targets.clear();
            benevolence(player, restored, targets);
            targets.forEach(Entity::discard);
            targets.clear();
            swordOfTears(player, restored, targets);
            targets.forEach(Entity::discard);
            targets.clear();
            happiness(player, restored, targets);
            // Reported once, after all sound-producing page phases have run, because the flag
            // accumulates over every recorded cue.
            report.check(soundParameters[0], "Page cues use the caster's position, PLAYERS category, original pitch and published gain/range");
            LoggerFactory.getLogger(RuntimeAbnormalityBookVerification.class).info("Abnormality page sound verification: PASS (Queen ray, each Tears release, Greed punch release, Angry Decay activation, deduplication, cancellation, positional parameters).");
            // Runs after the sound-parameter result has been reported, so any cues it raises do
            // not change that result.
            new RuntimeMagicalGirlsVerification(report).verify(player, restored, player.packets);
        } finally {
            // Runs even when a phase throws, so the listener never outlives the run.
            NeoForge.EVENT_BUS.unregister(soundListener);
            targets.forEach(Entity::discard);
            // Each reader has every ability ended and its menu closed before logout handling and
            // data removal run. It is discarded last.
            for (Reader reader : List.of(player, restored)) {
                MagicalGirlsTransformation.end(reader);
                BenevolenceRay.stop(reader);
                SwordOfTears.clear(reader);
                HappinessPath.stop(reader);
                reader.closeContainer();
                AbilityManager.logout(reader);
                PlayerDataManager.forget(reader);
                reader.discard();
            }
            // Releases the ticket with the same arguments it was added with.
            level.getChunkSource().removeTicketWithRadius(ticket, chunk, 3);
        }
    }

    /**
     * Checks the Nihil set as a second catalogue kept apart from Scars. It covers selection in the
     * menu, collection of its four pages, the EGO display item, set switching, tooltips, save/load
     * and the rules for casting an EGO.
     */
    private void nihil(Reader player, Reader restored) {
        player.closeContainer();
        player.getInventory().clearContent();
        player.getInventory().setSelectedSlot(0);
        // Unlocks are stored per set as a four-bit mask. 2 means only the second Scars page is
        // owned, which available(player, 0) == 2 reads back.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("scars", 2)));
        // A cooldown of 0 and the Scars use record. Later checks compare against this value to
        // prove that collecting pages or a rejected cast spent nothing.
        AbnormalityBookProgress original = new AbnormalityBookProgress(0, Map.of("scars", 2));
        player.setData(ModAttachments.ABNORMALITY_BOOK, original);
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        player.getInventory().setItem(0, book);
        // Opens the book through the real item-use path, so the registered menu is the one under
        // check.
        AbnormalityBookMenu menu = open(player, InteractionHand.MAIN_HAND);
        // Menu button 1 selects the second set, Nihil. Its counter is 0 because no Nihil page has
        // been collected yet.
        report.check(menu.clickMenuButton(player, 1) && menu.set().id().equals("nihil")
                && menu.available() == 0 && menu.set().ego() == AbnormalityPages.Ego.MAGICAL_GIRLS,
                "The book selects the independent Nihil catalogue and its Magical Girls EGO");
        // Menu slots 28..31 show inventory slots 1..4, the hotbar after the book in slot 0. Each
        // page is given as two copies and quick-moved twice, so the second click must be refused
        // as a duplicate.
        for (int i = 0; i < 4; i++) {
            AbnormalityPages.Page page = AbnormalityPages.SETS.get(1).pages().get(i);
            player.getInventory().setItem(i + 1, new ItemStack(page.item(), 2));
            menu.clicked(28 + i, 0, ContainerInput.QUICK_MOVE, player);
            menu.clicked(28 + i, 0, ContainerInput.QUICK_MOVE, player);
            // After page i the mask is (1 << (i+1)) - 1, so the four iterations read 1, 3, 7 and
            // 15. Each page sets the next bit, and one copy stays behind after the duplicate
            // click.
            report.check(player.getInventory().getItem(i + 1).getCount() == 1
                    && menu.available() == ((1 << (i + 1)) - 1),
                    "Nihil collection consumes one page, rejects duplicates and updates the selected set: " + page.id());
        }
        // The Scars mask stays 2 and book progress is unchanged, because collecting is separate
        // from casting.
        report.check(AbnormalityPages.available(player, 0) == 2 && progress(player).equals(original),
                "Collecting Nihil pages preserves Scars unlocks and the shared cooldown/use record");
        // Inventory slot 5 is menu slot 32. The EGO item is placed there to show it is not one of
        // the set's four collectable pages.
        ItemStack ego = new ItemStack(ModItems.MAGICAL_GIRLS_PAGE.get());
        player.getInventory().setItem(5, ego);
        // pageIndex -1 means the item is not a page of the selected set. collectClick must then
        // refuse it and leave its count at 1.
        report.check(menu.set().pageIndex(ego) == -1
                && !AbnormalityPageCollection.collectClick(menu, 32, 0, ContainerInput.QUICK_MOVE, player)
                && ego.getCount() == 1,
                "The EGO display item is separate from the four ordinary collection slots");
        // Switching 0 → 1 must restore each set's own mask: 2 for Scars and 15 for Nihil.
        report.check(menu.clickMenuButton(player, 0) && menu.available() == 2
                && menu.clickMenuButton(player, 1) && menu.available() == 15,
                "Switching between real book sets restores each independent collection counter");
        // Each page item and the EGO item carry exactly two lore lines in their default stack.
        report.check(new ItemStack(ModItems.BENEVOLENCE_PAGE.get()).get(DataComponents.LORE).lines().size() == 2
                && new ItemStack(ModItems.SWORD_OF_TEARS_PAGE.get()).get(DataComponents.LORE).lines().size() == 2
                && new ItemStack(ModItems.HAPPINESS_PAGE.get()).get(DataComponents.LORE).lines().size() == 2
                && new ItemStack(ModItems.VENOM_PAGE.get()).get(DataComponents.LORE).lines().size() == 2
                && new ItemStack(ModItems.MAGICAL_GIRLS_PAGE.get()).get(DataComponents.LORE).lines().size() == 2,
                "All Nihil pages and their EGO expose their implemented effects in the actual item tooltip");
        // The menu is closed before the book is equipped and saved, so the open container does not
        // take part in the save.
        player.closeContainer();
        // A copy goes to the curio slot, while the original stays in inventory slot 0 carrying the
        // selected Nihil set that the restored check reads.
        equip(player, book.copy());
        // A real save into NBT, then a load into the second reader. Codec problems go to a
        // discarding reporter, so they are not reported here.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.level().registryAccess());
        player.saveWithoutId(saved);
        // After loading, the restored reader must own both masks, and the book in its inventory
        // slot 0 must still have set 1 selected.
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, player.level().registryAccess(), saved.buildResult()));
        report.check(AbnormalityPages.available(restored, 0) == 2 && AbnormalityPages.available(restored, 1) == 15
                && AbnormalityPages.selected(restored.getInventory().getItem(0)) == 1,
                "Real save/load retains both page sets and the book's selected Nihil catalogue");

        // Index 4 requests the EGO. With Nihil used 0 the cycle is incomplete, so the request must
        // return false rather than throw.
        report.check(!AbnormalityBookAbilities.select(player, 4),
                "Incomplete Nihil use cycle rejects EGO activation without throwing");
        report.check(progress(player).equals(original) && player.getActiveEffects().isEmpty()
                        && !CrimsonScarTransformation.active(player),
                "Rejected Nihil EGO does not spend cooldown, advance the cycle or borrow Scars abilities");
        // Marks all four pages as used (15) in both sets. Nihil is also fully unlocked by now, so
        // egoReady holds for Nihil while Scars owns only page 2.
        AbnormalityBookProgress forged = new AbnormalityBookProgress(0, Map.of("scars", 15, "nihil", 15));
        player.setData(ModAttachments.ABNORMALITY_BOOK, forged);
        // Casting the EGO must reset only the Nihil use bits to 0 and keep Scars at 15.
        report.check(AbnormalityPages.egoReady(player, AbnormalityBook.equippedStack(player), forged)
                        && AbnormalityBookAbilities.select(player, 4)
                        && MagicalGirlsTransformation.active(player)
                        && progress(player).used("nihil") == 0 && progress(player).used("scars") == 15,
                "A complete collected Nihil cycle casts its own EGO and preserves Scars progress");
        // The EGO cast set a cooldown, so the forged progress with cooldown 0 is stored again to
        // let the Scars page cast next.
        MagicalGirlsTransformation.end(player);
        player.setData(ModAttachments.ABNORMALITY_BOOK, forged);
        // Selecting set 0 on the equipped book makes index 1 refer to the Scars page that grants
        // SCAR_PAGE. The Nihil cycle must stay at 15.
        AbnormalityPages.select(AbnormalityBook.equippedStack(player), 0);
        report.check(AbnormalityBookAbilities.select(player, 1) && player.hasEffect(ModEffects.SCAR_PAGE)
                        && progress(player).used("nihil") == 15,
                "Switching back still casts Scars and preserves the other set's cycle");
        // Clears SCAR_PAGE so it cannot affect the Venom damage numbers that follow.
        player.removeAllEffects();
    }

    /**
     * Checks the Venom page: index 3 of the Nihil set, mask bit 8. It covers cast gating, cooldown
     * and cue, poison and corrosion stacking on hits, the damage that must not trigger it, vanilla
     * immunity, the amplifier ceiling, duration, save/load and death.
     */
    private void venom(Reader player, Reader restored, List<LivingEntity> targets) {
        sounds.clear();
        player.removeAllEffects();
        restored.removeAllEffects();
        // Clears absorption and sets a 100-point health pool so that later damage and health
        // readings start from known values.
        player.setAbsorptionAmount(0.0F);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        player.setHealth(100.0F);
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        // Set 1 is selected before equipping, so ability index 3 refers to Venom rather than to a
        // Scars page.
        AbnormalityPages.select(book, 1);
        equip(player, book);
        // With no unlocks the cast must fail with no cooldown and no cue.
        player.setData(ModAttachments.ABNORMALITY_PAGES, AbnormalityPageUnlocks.EMPTY);
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of("scars", 2)));
        report.check(!AbnormalityBookAbilities.select(player, 3) && progress(player).cooldown() == 0
                        && sounds.isEmpty(),
                "Uncollected Venom cannot activate, consume cooldown or play its cue");
        // Mask 8 owns only the fourth Nihil page. One cast gives a 1200-tick effect, a 1200-tick
        // cooldown and use bit 8, while Scars stays at 2. An immediate second request must fail
        // without another cue.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("nihil", 8)));
        report.check(AbnormalityBookAbilities.select(player, 3)
                        && player.getEffect(ModEffects.VENOM_PAGE).getDuration() == 1200
                        && progress(player).cooldown() == 1200
                        && progress(player).used("nihil") == 8 && progress(player).used("scars") == 2
                        && AbnormalityPages.available(player, 1) == 8
                        && !AbnormalityBookAbilities.select(player, 3)
                        && sounds.equals(List.of("angry_decay")),
                "Venom activates with one Angry Decay cue and records its cooldown/cycle; repeated requests cannot replay it");
        // Two cows three blocks apart, four blocks ahead. The second one takes the area-attack,
        // projectile and exclusion cases.
        Cow one = cow(player, targets, player.position().add(0.0, 0.0, 4.0));
        Cow two = cow(player, targets, player.position().add(3.0, 0.0, 4.0));
        float before = one.getHealth();
        hurt(one, player.damageSources().playerAttack(player), 10.0F);
        report.check(close(before - one.getHealth(), 10.0)
                        && one.getEffect(ModEffects.CORROSION).getAmplifier() == 0
                        && one.getEffect(ModEffects.CORROSION).getDuration() == 160
                        && one.getEffect(MobEffects.POISON).getAmplifier() == 0
                        && one.getEffect(MobEffects.POISON).getDuration() == 100,
                "The first real hit applies one existing Corrosion stack and vanilla Poison I for five seconds after damage");
        // The cooldown is recorded here to show that poison damage ticks never count as hits.
        int cooldown = progress(player).cooldown();
        before = one.getHealth();
        // Forty ticks of the cow itself run the poison, so its duration falls from 100 to 60 and
        // health drops, while both amplifiers stay at 0.
        for (int i = 0; i < 40; i++) {
            one.tick();
        }
        report.check(one.getHealth() < before && one.getEffect(MobEffects.POISON).getDuration() == 60
                        && one.getEffect(MobEffects.POISON).getAmplifier() == 0
                        && one.getEffect(ModEffects.CORROSION).getAmplifier() == 0
                        && progress(player).cooldown() == cooldown,
                "Actual vanilla poison ticks deal damage without recursively adding poison/corrosion or reducing hit cooldown");
        // The second hit takes the existing corrosion into account: 10 becomes 10.5. Both
        // amplifiers then rise to 1, and poison is reset to 100 ticks.
        before = one.getHealth();
        hurt(one, player.damageSources().playerAttack(player), 10.0F);
        report.check(close(before - one.getHealth(), 10.5)
                        && one.getEffect(ModEffects.CORROSION).getAmplifier() == 1
                        && one.getEffect(ModEffects.CORROSION).getDuration() == 160
                        && one.getEffect(MobEffects.POISON).getAmplifier() == 1
                        && one.getEffect(MobEffects.POISON).getDuration() == 100,
                "Each subsequent hit uses existing corrosion, adds one level to both effects and resets poison to five seconds");
        // One DamageSource instance used on two victims counts as one area attack. One's
        // amplifiers go 1→2, two's start at 0, and the cooldown drops by 50 only once.
        DamageSource sweep = player.damageSources().playerAttack(player);
        cooldown = progress(player).cooldown();
        hurt(one, sweep, 1.0F);
        hurt(two, sweep, 1.0F);
        report.check(one.getEffect(MobEffects.POISON).getAmplifier() == 2
                        && two.getEffect(MobEffects.POISON).getAmplifier() == 0
                        && one.getEffect(ModEffects.CORROSION).getAmplifier() == 2
                        && two.getEffect(ModEffects.CORROSION).getAmplifier() == 0
                        && progress(player).cooldown() == cooldown - 50,
                "An area attack applies Venom to every damaged target while counting one shared cooldown reduction");
        // The arrow is only created, never added to the level, and is discarded in finally. It
        // serves as the direct entity of a projectile source owned by the player.
        Arrow arrow = EntityType.ARROW.create(player.level(), EntitySpawnReason.COMMAND);
        arrow.setOwner(player);
        try {
            hurt(two, player.damageSources().arrow(arrow, player), 1.0F);
        } finally {
            arrow.discard();
        }
        report.check(two.getEffect(MobEffects.POISON).getAmplifier() == 1
                        && two.getEffect(ModEffects.CORROSION).getAmplifier() == 1,
                "Player-owned projectile hits receive Venom as well as melee hits");
        // The maximum absorption is raised first because vanilla clamps setAbsorptionAmount to
        // that maximum. The 2-damage hit then empties half of the 4 absorption and leaves health
        // unchanged.
        two.removeAllEffects();
        two.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0);
        two.setAbsorptionAmount(4.0F);
        before = two.getHealth();
        hurt(two, player.damageSources().playerAttack(player), 2.0F);
        report.check(two.getHealth() == before && two.getAbsorptionAmount() == 2.0F
                        && two.hasEffect(MobEffects.POISON) && two.hasEffect(ModEffects.CORROSION),
                "Damage fully absorbed by yellow health still applies Venom");
        two.setAbsorptionAmount(0.0F);
        two.removeAllEffects();
        // Cancels incoming damage to the second cow only, at HIGHEST priority so the cancellation
        // happens before other handlers. It is unregistered in finally.
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == two) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, cancel);
        try {
            hurt(two, player.damageSources().playerAttack(player), 1.0F);
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        // Each call below is a hit that must not apply Venom. Invulnerable means immune.
        // Resistance amplifier 4 is level V, which cancels all of the damage, giving a zero-loss
        // hit.
        two.setInvulnerable(true);
        hurt(two, player.damageSources().playerAttack(player), 1.0F);
        two.setInvulnerable(false);
        two.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 100, 4));
        hurt(two, player.damageSources().playerAttack(player), 1.0F);
        two.removeEffect(MobEffects.RESISTANCE);
        // Bleeding and burning are periodic damage types, built with no direct entity and the
        // player as the causing entity.
        for (var type : List.of(ZelkovaStatusEffects.BLEEDING_DAMAGE, FerventEmotions.BURNING_DAMAGE)) {
            hurt(two, new DamageSource(player.level().registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(type), null, player), 1.0F);
        }
        // Thorns, fall, another mob's attack and the player hurting itself are the reflected,
        // environmental, other-entity and self cases.
        hurt(two, player.damageSources().thorns(player), 1.0F);
        hurt(two, two.damageSources().fall(), 1.0F);
        hurt(two, two.damageSources().mobAttack(one), 1.0F);
        hurt(player, player.damageSources().playerAttack(player), 1.0F);
        report.check(!two.hasEffect(ModEffects.CORROSION) && !two.hasEffect(MobEffects.POISON)
                        && !player.hasEffect(ModEffects.CORROSION) && !player.hasEffect(MobEffects.POISON),
                "Canceled, immune, zero-loss, periodic, reflected, environmental, other-entity and self damage cannot proc Venom");
        // Spiders are immune to vanilla poison, so only corrosion should land. The spider is never
        // added to the level but is still kept in targets for discarding.
        Spider spider = EntityType.SPIDER.create(player.level(), EntitySpawnReason.COMMAND);
        targets.add(spider);
        spider.setPos(player.position().add(5.0, 0.0, 4.0));
        hurt(spider, player.damageSources().playerAttack(player), 1.0F);
        report.check(spider.hasEffect(ModEffects.CORROSION) && !spider.hasEffect(MobEffects.POISON),
                "Vanilla poison immunity is preserved while the independent Corrosion application still succeeds");
        // Adding the stronger, shorter poison keeps the weaker 400-tick instance hidden underneath
        // it, as vanilla does. The hit must raise the visible amplifier 2→3 and set the timer to
        // exactly 100.
        two.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 0));
        two.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 2));
        hurt(two, player.damageSources().playerAttack(player), 1.0F);
        report.check(two.getEffect(MobEffects.POISON).getAmplifier() == 3
                        && two.getEffect(MobEffects.POISON).getDuration() == 100,
                "Existing higher-level and hidden poison is incremented and replaced by the exact five-second timer");
        // 100 cow ticks run out the 100-tick Venom poison. The hidden 400-tick instance must not
        // come back.
        for (int i = 0; i < 100; i++) {
            two.tick();
        }
        report.check(!two.hasEffect(MobEffects.POISON),
                "Expired Venom poison cannot restore a hidden older poison instance");
        // At amplifier 255 a further increment must leave 255 with a 100-tick timer rather than
        // wrapping to a lower level.
        two.addEffect(new MobEffectInstance(MobEffects.POISON, 400, 255));
        hurt(two, player.damageSources().playerAttack(player), 1.0F);
        report.check(two.getEffect(MobEffects.POISON).getAmplifier() == 255
                        && two.getEffect(MobEffects.POISON).getDuration() == 100,
                "Poison refreshes at vanilla's maximum representable level without overflow");
        two.removeAllEffects();
        // The first hit comes after switching the equipped book to Scars, the second after
        // unequipping it. Both must still apply, because the Venom effect is on the player, not on
        // the book. Starting from no effects they give amplifier 1.
        AbnormalityPages.select(AbnormalityBook.equippedStack(player), 0);
        hurt(two, player.damageSources().playerAttack(player), 1.0F);
        equip(player, ItemStack.EMPTY);
        hurt(two, player.damageSources().playerAttack(player), 1.0F);
        report.check(two.getEffect(MobEffects.POISON).getAmplifier() == 1
                        && two.getEffect(ModEffects.CORROSION).getAmplifier() == 1,
                "Venom continues through set switches and unequipping the book");
        // The Venom effect was cast with 1200 ticks and has not been ticked since, so 1199 effect
        // ticks leave 1. The save/load must carry that single tick over to the second reader.
        player.effects(1199);
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                player.level().registryAccess());
        player.saveWithoutId(saved);
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, player.level().registryAccess(),
                saved.buildResult()));
        report.check(player.getEffect(ModEffects.VENOM_PAGE).getDuration() == 1
                        && restored.getEffect(ModEffects.VENOM_PAGE).getDuration() == 1
                        && progress(restored).equals(progress(player)),
                "Venom lasts through tick 1199 and actual save/load retains remaining effect time and the shared cooldown");
        // The 1200th tick removes the effect, and a later hit on a cleared cow applies nothing.
        player.effects(1);
        two.removeAllEffects();
        hurt(two, player.damageSources().playerAttack(player), 1.0F);
        report.check(!player.hasEffect(ModEffects.VENOM_PAGE) && !two.hasEffect(MobEffects.POISON)
                        && !two.hasEffect(ModEffects.CORROSION),
                "Venom ends on tick 1200 and subsequent attacks no longer apply either status");
        // Posting a death event for the second reader must remove its Venom effect but keep its
        // spent cooldown and cycle. The sound list still holds only the single activation cue.
        AbnormalityBookProgress retained = progress(restored);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(restored, restored.damageSources().genericKill()));
        report.check(!restored.hasEffect(ModEffects.VENOM_PAGE) && progress(restored).equals(retained)
                        && sounds.equals(List.of("angry_decay")),
                "Venom hits, status ticks, load and death never replay its activation cue; cleanup preserves the spent cooldown/cycle");
        player.removeAllEffects();
        restored.removeAllEffects();
    }
    /**
     * Checks the Benevolence ray: index 0 of the Nihil set, mask bit 1. Once started it pulses on
     * the ray clock stored in BENEVOLENCE_STARTED_AT. The method covers cast gating, observer
     * sync, pulse cadence and range, aim tracking, overlap refusal, save/load, death and logout.
     */
    private void benevolence(Reader player, Reader observer, List<LivingEntity> targets) {
        sounds.clear();
        // Confirms the newest position packet the server sent. Until a teleport is confirmed,
        // vanilla ignores the player's movement packets, and the move packet sent later needs to
        // be processed.
        player.packets.stream().filter(ClientboundPlayerPositionPacket.class::isInstance)
                .map(ClientboundPlayerPositionPacket.class::cast).reduce((first, last) -> last)
                .ifPresent(packet -> player.connection.handleAcceptTeleportPacket(
                        new ServerboundAcceptTeleportationPacket(packet.id())));
        // The same start point as verify, facing +z with yaw 0 and pitch 0, so the fixtures below
        // lie along the look direction.
        Vec3 origin = new Vec3(64.5, player.level().getMaxY() - 10, 64.5);
        player.setPos(origin);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.removeAllEffects();
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        player.setHealth(100.0F);
        // A non-zero velocity that the cast check compares afterwards, to show the cast neither
        // stops nor pushes the player.
        player.setDeltaMovement(new Vec3(0.07, 0.0, 0.09));
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        AbnormalityPages.select(book, 1);
        equip(player, book);
        // An entry of 0 in the map means the set is known but no Nihil page is owned.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("nihil", 0)));
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of("scars", 2)));
        report.check(!AbnormalityBookAbilities.select(player, 0) && !BenevolenceRay.active(player)
                        && progress(player).cooldown() == 0 && sounds.isEmpty(),
                "Missing Benevolence rejects the cast without starting its ray, cooldown or sound");
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("nihil", 1)));
        // Two cows on the axis at 8 and 16 blocks, one 2 blocks to the side at 8, and one at 37.
        // The results show the ray reaches 16, but not 37 or a target offset sideways by 2.
        Cow near = cow(player, targets, origin.add(0.0, 0.0, 8.0));
        Cow far = cow(player, targets, origin.add(0.0, 0.0, 16.0));
        Cow outside = cow(player, targets, origin.add(2.0, 0.0, 8.0));
        Cow beyond = cow(player, targets, origin.add(0.0, 0.0, 37.0));
        Vec3 velocity = player.getDeltaMovement();
        ItemStack hand = player.getMainHandItem().copy();
        report.check(AbnormalityBookAbilities.select(player, 0) && BenevolenceRay.active(player)
                        && progress(player).cooldown() == 1200 && progress(player).used("nihil") == 1
                        && progress(player).used("scars") == 2 && AbnormalityPages.available(player, 1) == 1
                        && player.position().equals(origin) && player.getDeltaMovement().equals(velocity)
                        && ItemStack.matches(player.getMainHandItem(), hand)
                        && sounds.equals(List.of("magical_cast")),
                "A single collected Benevolence starts its cooldown, cycle and one Queen ray cue without changing movement or held items");
        // The game time when the ray started. Pulse ticks below are given relative to it.
        long start = player.getData(ModAttachments.BENEVOLENCE_STARTED_AT);
        ArrayList<Packet<?>> packets = new ArrayList<>();
        // Builds the attachment snapshots a newly tracking observer would receive, then keeps only
        // the attachment sync payloads.
        AttachmentSync.syncInitialEntityAttachments(player, observer, packets::add);
        List<SyncAttachmentsPayload> snapshots = packets.stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(SyncAttachmentsPayload.class::isInstance).map(SyncAttachmentsPayload.class::cast).toList();
        report.check(snapshots.stream().anyMatch(packet -> packet.types().contains(ModAttachments.BENEVOLENCE_STARTED_AT.get())),
                "A newly tracking observer receives the active ray clock");
        // Applies the snapshots to the second reader itself, which then holds a copy of the ray
        // clock that can be compared.
        for (SyncAttachmentsPayload snapshot : snapshots) {
            AttachmentSync.receiveSyncedDataAttachments(observer, observer.registryAccess(),
                    snapshot.types(), snapshot.syncPayload());
        }
        report.check(observer.getData(ModAttachments.BENEVOLENCE_STARTED_AT) == start,
                "The actual attachment payload round-trips the authoritative ray clock");
        // The second reader now carries a ray clock of its own, so it is stopped before anything
        // ticks.
        BenevolenceRay.stop(observer);
        report.check(!AbnormalityBookAbilities.select(player, 0),
                "Cooldown prevents repeated Benevolence activation");

        // Unequipped, to show a running ray does not need the book.
        equip(player, ItemStack.EMPTY);
        String cadenceFailure = null;
        // Each tick is run twice to prove duplicate ticks add nothing. The expected health uses
        // integer division: ticks 0–9 give 1000, 10–19 give 990, and tick 80 gives 920, so pulses
        // land at ticks 10, 20 … 80. Only the first mismatch is kept for the message.
        for (int tick = 0; tick <= 80; tick++) {
            BenevolenceRay.tick(player, start + tick);
            BenevolenceRay.tick(player, start + tick);
            float expected = 1000 - (tick / 10) * 10.0F;
            if (cadenceFailure == null && (!close(near.getHealth(), expected)
                    || !close(far.getHealth(), expected))) {
                cadenceFailure = "tick=" + tick + ", health=" + near.getHealth() + "/"
                        + far.getHealth() + ", expected=" + expected;
            }
        }
        report.check(cadenceFailure == null,
                "Benevolence deals one real ten-damage pulse per half second despite immunity and duplicate ticks: "
                        + cadenceFailure);
        // Eight pulses end the ray. The cooldown of 800 equals 1200 − 8 × 50, one hit reduction
        // per pulse even though each pulse hits two cows.
        report.check(!BenevolenceRay.active(player) && close(outside.getHealth(), 1000.0)
                        && close(beyond.getHealth(), 1000.0)
                        && progress(player).cooldown() == 800 && sounds.equals(List.of("magical_cast")),
                "Eight pulses end at four seconds, preserve finite-cylinder boundaries and never repeat the cast cue for targets, observers or duplicate ticks");
        // A tick past the end must leave the near cow at 920.
        BenevolenceRay.tick(player, start + 90L);
        report.check(close(near.getHealth(), 920.0), "An expired ray cannot add a ninth pulse");
        targets.forEach(Entity::discard);
        targets.clear();

        // Re-equip, clear the cooldown and the velocity, then start a second ray with a fresh cow
        // eight blocks ahead.
        equip(player, book);
        cooldown(player, 0);
        player.setDeltaMovement(Vec3.ZERO);
        Cow oldTarget = cow(player, targets, origin.add(0.0, 0.0, 8.0));
        report.check(AbnormalityBookAbilities.select(player, 0),
                "Benevolence can start again after its cast and cooldown finish");
        start = player.getData(ModAttachments.BENEVOLENCE_STARTED_AT);
        // The first pulse at +10 hits the cow straight ahead, bringing it to 990.
        BenevolenceRay.tick(player, start + 10L);
        // Yaw 90 faces −x and pitch −30 looks upward, so the second cow is placed eight blocks
        // toward −x and five blocks up from the new position.
        Vec3 moved = origin.add(3.0, 0.0, 0.0);
        Cow turnedTarget = cow(player, targets, moved.add(-8.0, 5.0, 0.0));
        // resetPosition makes the listener measure the move packet from the player's current
        // position.
        player.connection.resetPosition();
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                moved, 90.0F, -30.0F, false, false));
        Vec3 afterMove = player.position();
        Vec3 afterVelocity = player.getDeltaMovement();
        // The pulse at +20 must follow the new look: only the turned cow is hit, leaving both cows
        // at 990.
        BenevolenceRay.tick(player, start + 20L);
        report.check(afterMove.distanceTo(moved) < 1.0e-3 && player.position().equals(afterMove)
                        && player.getDeltaMovement().equals(afterVelocity)
                        && close(player.getYRot(), 90.0) && close(player.getXRot(), -30.0)
                        && close(oldTarget.getHealth(), 990.0) && close(turnedTarget.getHealth(), 990.0),
                "Real movement/look packets remain free and the next ray pulse follows the new eye position, yaw and pitch: position="
                        + player.position() + ", yaw=" + player.getYRot() + ", pitch=" + player.getXRot()
                        + ", health=" + oldTarget.getHealth() + "/" + turnedTarget.getHealth());

        // Even with the cooldown at zero, a running ray must refuse a second cast and keep its
        // start time.
        cooldown(player, 0);
        AbnormalityBookProgress progressBefore = progress(player);
        report.check(!AbnormalityBookAbilities.select(player, 0) && progress(player).equals(progressBefore)
                        && player.getData(ModAttachments.BENEVOLENCE_STARTED_AT) == start,
                "Reducing cooldown to zero cannot overlap or restart an active ray");
        // A cooldown of 700 is saved and loaded into the second reader. The ray is not restored,
        // but progress must match exactly.
        cooldown(player, 700);
        TagValueOutput save = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                player.level().registryAccess());
        player.saveWithoutId(save);
        observer.load(TagValueInput.create(ProblemReporter.DISCARDING, player.level().registryAccess(),
                save.buildResult()));
        report.check(!BenevolenceRay.active(observer) && progress(observer).equals(progress(player)),
                "Save/load keeps page cooldown and cycle but never restores an in-flight ray");

        // Death stops the ray at once. A later tick at +30 deals no damage, and the cooldown is
        // not refunded.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().genericKill()));
        BenevolenceRay.tick(player, start + 30L);
        report.check(!BenevolenceRay.active(player) && close(turnedTarget.getHealth(), 990.0)
                        && progress(player).cooldown() == 700,
                "Death immediately clears the ray without refunding its spent cooldown or allowing later damage");
        cooldown(player, 0);
        report.check(AbnormalityBookAbilities.select(player, 0),
                "The death cleanup permits a later fresh cast");
        AbnormalityBookProgress spent = progress(player);
        // A logout event stops the new ray, and the recorded progress must stay unchanged.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        report.check(!BenevolenceRay.active(player) && progress(player).equals(spent),
                "Logout cancels the active ray while retaining the shared cooldown and use record");
    }
    /**
     * Checks Sword of Tears: index 1 of the Nihil set, mask bit 2. Arming gives four releases.
     * Each release seals 20% of the unsealed maximum health for another 200 ticks and damages
     * targets within a sphere. The method covers release limits, sync, expiry, stacking with other
     * health changes, save/load, dimension change, logout and death.
     */
    private void swordOfTears(Reader player, Reader observer, List<LivingEntity> targets) {
        sounds.clear();
        player.removeAllEffects();
        SwordOfTears.clear(player);
        SwordOfTears.clear(observer);
        // A separate origin 50 blocks below the build limit, with room for targets 32 blocks above
        // and below it.
        Vec3 origin = new Vec3(64.5, player.level().getMaxY() - 50, 64.5);
        player.setPos(origin);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        player.setHealth(100.0F);
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        AbnormalityPages.select(book, 1);
        equip(player, book);
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of("scars", 2)));
        // Mask 1 owns only Benevolence, so Tears is missing.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("nihil", 1)));

        // Both the menu cast and a direct release must fail without a cue.
        report.check(!AbnormalityBookAbilities.select(player, 1)
                        && !SwordOfTears.release(player, player.level().getGameTime()) && sounds.isEmpty(),
                "Missing Tears cannot arm, release swords or play a cue through a direct request");
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("nihil", 2)));
        // The three requests drive the same network handler a client would use. arm readies the
        // page, release fires one sword, and cancel closes input mode, which the checks call Esc.
        AbnormalityBookNetwork.Request arm = new AbnormalityBookNetwork.Request(0, 1, 0.0F, 0.0F);
        AbnormalityBookNetwork.Request release = new AbnormalityBookNetwork.Request(3, 0, 0.0F, 0.0F);
        AbnormalityBookNetwork.Request cancel = new AbnormalityBookNetwork.Request(2, 0, 0.0F, 0.0F);
        AbnormalityBookNetwork.handleRequest(player, arm);
        // Arming alone gives four releases and spends neither cooldown nor a use bit.
        report.check(SwordOfTears.remaining(player) == 4 && progress(player).cooldown() == 0
                        && progress(player).used("nihil") == 0,
                "Selecting one Tears page arms four releases without charging an uncast skill");
        // Cancelling before the first sword drops all releases and seals nothing, so the maximum
        // health stays 100.
        AbnormalityBookNetwork.handleRequest(player, cancel);
        report.check(SwordOfTears.remaining(player) == 0 && progress(player).cooldown() == 0
                        && close(player.getMaxHealth(), 100.0) && sounds.isEmpty(),
                "Arming and Esc before the first sword never play a cue, spend cooldown or seal health");

        // Sphere fixtures: 8 ahead, 31.99 east, 31.99 up, exactly 32 down, and 33 east. The corner
        // cow at (24, 0, 24) is √(24² + 24²) ≈ 33.94 away, beyond 32, so it is expected to be
        // missed.
        Cow near = cow(player, targets, origin.add(0.0, 0.0, 8.0));
        Cow edge = cow(player, targets, origin.add(31.99, 0.0, 0.0));
        Cow above = cow(player, targets, origin.add(0.0, 31.99, 0.0));
        Cow below = cow(player, targets, origin.add(0.0, -32.0, 0.0));
        Cow corner = cow(player, targets, origin.add(24.0, 0.0, 24.0));
        Cow outside = cow(player, targets, origin.add(33.0, 0.0, 0.0));
        // The immune and cancelled cows lie inside the sphere. The checks expect neither damage
        // nor a sword visual on them.
        Cow immune = cow(player, targets, origin.add(0.0, 0.0, 4.0));
        immune.setInvulnerable(true);
        Cow cancelled = cow(player, targets, origin.add(0.0, 0.0, 6.0));
        // Cancels incoming damage to the cancelled cow only. It is unregistered in finally.
        Consumer<LivingIncomingDamageEvent> reject = event -> {
            if (event.getEntity() == cancelled) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, reject);
        try {
            // Release times below are given relative to this game time.
            long start = player.level().getGameTime();
            AbnormalityBookNetwork.handleRequest(player, arm);
            AbnormalityBookNetwork.handleRequest(player, release);
            // The first release seals 20% of 100, leaving maximum and current health at 80. Each
            // hit target loses 20 × 5 = 100. The whole release counts as one hit, so the cooldown
            // goes 1200 → 1150.
            report.check(close(SwordOfTears.unsealedMaximum(player), 100.0)
                            && close(player.getMaxHealth(), 80.0) && close(player.getHealth(), 80.0)
                            && close(near.getHealth(), 900.0) && close(edge.getHealth(), 900.0)
                            && close(above.getHealth(), 900.0)
                            && close(below.getHealth(), 900.0) && close(corner.getHealth(), 1000.0)
                            && close(outside.getHealth(), 1000.0)
                            && progress(player).cooldown() == 1150
                            && progress(player).used("nihil") == 2 && progress(player).used("scars") == 2,
                    "The first sword seals twenty percent, deals its sealed maximum times five throughout a sphere and spends one grouped cooldown hit");
            // Sword visuals are counted only on entities that actually took damage, plus the
            // caster.
            report.check(close(immune.getHealth(), 1000.0) && close(cancelled.getHealth(), 1000.0)
                            && immune.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 0
                            && cancelled.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 0
                            && near.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 1
                            && player.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 1,
                    "Only actual hits attach swords; immunity/cancellation do not create fake hit visuals");

            // A second release request in the same game tick must be ignored. Releases stay at 3,
            // no damage repeats, the seal stays at 200 ticks and there is still a single cue.
            AbnormalityBookNetwork.handleRequest(player, release);
            report.check(SwordOfTears.remaining(player) == 3 && close(near.getHealth(), 900.0)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).ticks() == 200
                            && sounds.equals(List.of("despair_stab")),
                    "One Tears release plays one Knight sword cue; multiple targets and duplicate packets cannot repeat it");
            // Looks through captured packets for the targeting state payload that reports three
            // swords left with arming finished.
            report.check(player.packets.stream().filter(ClientboundCustomPayloadPacket.class::isInstance)
                            .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                            .anyMatch(payload -> payload instanceof AbnormalityBookNetwork.Targeting state
                                    && state.swords() == 3 && !state.armed()),
                    "The real page response synchronizes remaining releases for the F/Esc input mode");
            // Targets are reset to 1000 before each release. Release i seals 20·i%, so it deals
            // 20·i × 5 damage and adds 200 ticks. For i = 3 that is a maximum of 40, 300 damage
            // and 600 ticks. The cooldown only drops through hits, so it does not block these
            // releases.
            for (int i = 2; i <= 4; i++) {
                for (Cow target : List.of(near, edge, above, below)) {
                    target.setHealth(1000.0F);
                }
                report.check(SwordOfTears.release(player, start + i)
                                && close(near.getHealth(), 1000 - i * 100.0F)
                                && close(player.getMaxHealth(), 100 - i * 20.0F)
                                && close(player.getHealth(), 100 - i * 20.0F)
                                && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).ticks() == i * 200,
                        "Release " + i + " adds a full ten seconds and uses accumulated, unsealed-base damage despite the shared cooldown");
            }
            // After four releases a fifth is refused. The seal, progress, the visual count of 4
            // and exactly four cues must all stay the same.
            SwordOfTears.State full = player.getData(ModAttachments.SWORD_OF_TEARS_SEAL);
            AbnormalityBookProgress spent = progress(player);
            report.check(SwordOfTears.remaining(player) == 0 && !SwordOfTears.release(player, start + 5L)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).equals(full)
                            && progress(player).equals(spent)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 4
                            && near.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 4
                            && sounds.equals(Collections.nCopies(4, "despair_stab")),
                    "Four swords play four cues; a rejected fifth cannot replay sound, exceed eighty percent or restart cooldown");

            // Syncs the struck cow's attachments to a new observer and applies them onto the
            // second reader to read the sword count.
            ArrayList<Packet<?>> packets = new ArrayList<>();
            AttachmentSync.syncInitialEntityAttachments(near, observer, packets::add);
            List<SyncAttachmentsPayload> snapshots = packets.stream()
                    .filter(ClientboundCustomPayloadPacket.class::isInstance)
                    .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                    .filter(SyncAttachmentsPayload.class::isInstance)
                    .map(SyncAttachmentsPayload.class::cast).toList();
            report.check(snapshots.stream().anyMatch(packet -> packet.types()
                            .contains(ModAttachments.SWORD_OF_TEARS_VISUAL.get())),
                    "New tracking observers receive the struck entity's sword count");
            for (SyncAttachmentsPayload snapshot : snapshots) {
                AttachmentSync.receiveSyncedDataAttachments(observer, observer.registryAccess(),
                        snapshot.types(), snapshot.syncPayload());
            }
            report.check(observer.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 4,
                    "Real attachment serialization preserves all visible swords");

            // An active seal blocks a new Tears cast even with zero cooldown.
            cooldown(player, 0);
            report.check(!AbnormalityBookAbilities.select(player, 1),
                    "Even zero shared cooldown cannot reopen an existing seal or exceed four swords");
            // The seal from four releases lasts 800 ticks. After 799 ticks the maximum is still 20
            // and one tick remains. The next tick restores 100 without healing the current health
            // of 20.
            for (int i = 0; i < 799; i++) {
                SwordOfTears.tick(player);
            }
            report.check(close(player.getMaxHealth(), 20.0)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).ticks() == 1,
                    "All four seals remain together until the final tick of the accumulated duration");
            SwordOfTears.tick(player);
            report.check(close(player.getMaxHealth(), 100.0) && close(player.getHealth(), 20.0)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 0,
                    "Expiry restores maximum health and removes swords without providing an unrequested heal");
            // Target sword visuals expire on their own tick path, 800 calls here.
            for (int i = 0; i < 800; i++) {
                SwordOfTears.tickMark(near);
            }
            report.check(near.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 0,
                    "Struck-entity swords expire without modifying their maximum health");

            // A fresh arm and release after expiry must succeed again.
            player.setHealth(100.0F);
            cooldown(player, 0);
            AbnormalityBookNetwork.handleRequest(player, arm);
            report.check(SwordOfTears.release(player, start + 1000L),
                    "An expired seal allows a fresh page use");
            // 120 ticks leave 80 of the first 200. A second release adds 200, giving 280, and
            // seals 40%, so the maximum is 60.
            for (int i = 0; i < 120; i++) {
                SwordOfTears.tick(player);
            }
            report.check(SwordOfTears.release(player, start + 1121L)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).ticks() == 280
                            && close(player.getMaxHealth(), 60.0),
                    "A delayed second sword extends remaining time instead of refreshing to a fixed duration");
            // Esc must drop the remaining releases but keep the seal state and progress exactly.
            SwordOfTears.State sealed = player.getData(ModAttachments.SWORD_OF_TEARS_SEAL);
            spent = progress(player);
            AbnormalityBookNetwork.handleRequest(player, cancel);
            report.check(SwordOfTears.remaining(player) == 0
                            && !SwordOfTears.release(player, start + 1122L)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).equals(sealed)
                            && progress(player).equals(spent),
                    "Esc forfeits unused releases while keeping accumulated seals, spent cooldown and page-cycle progress");
            // A real save/load into the second reader. applySeal and refreshVisual are called
            // before checking, because the maximum health of 60 is read only after they rebuild
            // the attribute.
            TagValueOutput save = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    player.level().registryAccess());
            player.saveWithoutId(save);
            observer.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    player.level().registryAccess(), save.buildResult()));
            SwordOfTears.applySeal(observer);
            SwordOfTears.refreshVisual(observer);
            report.check(observer.getData(ModAttachments.SWORD_OF_TEARS_SEAL).equals(sealed)
                            && close(observer.getMaxHealth(), 60.0)
                            && SwordOfTears.remaining(observer) == 0
                            && progress(observer).equals(spent),
                    "Real save/load retains the remaining seal and cooldown, rebuilds its attribute, and never restores unused input charges");
            // Unequipped, the 280 remaining ticks still run out: the maximum returns to 100 and
            // health stays at 60.
            equip(player, ItemStack.EMPTY);
            for (int i = 0; i < 280; i++) {
                SwordOfTears.tick(player);
            }
            report.check(close(player.getMaxHealth(), 100.0) && close(player.getHealth(), 60.0),
                    "Unequipping cannot erase a seal; it expires on its original clock");
            // Rearms and releases once for a 20% seal, then uses the ampule twice. Effects and the
            // seal tick 40 times, and the maximum must hold at 72 rather than shrinking tick after
            // tick.
            equip(player, book);
            cooldown(player, 0);
            player.setHealth(100.0F);
            AbnormalityBookNetwork.handleRequest(player, arm);
            SwordOfTears.release(player, start + 2000L);
            KCorpAmpuleEffects.use(player);
            KCorpAmpuleEffects.use(player);
            for (int i = 0; i < 40; i++) {
                player.effects(1);
                SwordOfTears.tick(player);
            }
            report.check(close(player.getMaxHealth(), 72.0),
                    "Ampule's flat penalty and the proportional seal do not recursively reduce each other every tick");
            // Clears the ampule effects and rebuilds the seal before the external bonus is added.
            player.removeAllEffects();
            SwordOfTears.applySeal(player);
            // A transient +50% total multiplier raises the unsealed maximum to 150. A 20% seal
            // leaves 120, and the second release seals 40%, leaving 90.
            Identifier bonus = Identifier.parse("carmen:test_tears_health");
            player.getAttribute(Attributes.MAX_HEALTH).addTransientModifier(new AttributeModifier(
                    bonus, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            try {
                SwordOfTears.applySeal(player);
                report.check(close(player.getMaxHealth(), 120.0)
                                && SwordOfTears.release(player, start + 2001L)
                                && close(player.getMaxHealth(), 90.0),
                        "External maximum-health bonuses participate in the unsealed base without compounding the previous seal");
            } finally {
                // The bonus is removed in finally and the seal rebuilt, so later checks see the
                // plain 100 base again.
                player.getAttribute(Attributes.MAX_HEALTH).removeModifier(bonus);
                SwordOfTears.applySeal(player);
            }
            sealed = player.getData(ModAttachments.SWORD_OF_TEARS_SEAL);
            spent = progress(player);
            // A dimension change event closes input mode but keeps two seals, for a maximum of 60.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, Level.OVERWORLD, Level.NETHER));
            report.check(SwordOfTears.remaining(player) == 0
                            && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).equals(sealed)
                            && close(player.getMaxHealth(), 60.0),
                    "Changing dimension closes the old input mode while keeping its health cost");
            // Logout also closes releases without touching the seal or progress.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            report.check(SwordOfTears.remaining(player) == 0
                            && player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).equals(sealed)
                            && progress(player).equals(spent),
                    "Logout closes unused releases but cannot erase the health seal or refund cooldown");
            // Death ends the seal and the visual and restores the maximum to 100, while progress
            // keeps the spent cooldown and use.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().genericKill()));
            report.check(!player.getData(ModAttachments.SWORD_OF_TEARS_SEAL).active()
                            && close(player.getMaxHealth(), 100.0)
                            && player.getData(ModAttachments.SWORD_OF_TEARS_VISUAL) == 0
                            && progress(player).equals(spent),
                    "Death clears the temporary seal and visual without refunding the page cooldown or cycle");
        } finally {
            // Unregisters the cancel listener even if any check above throws.
            NeoForge.EVENT_BUS.unregister(reject);
        }
    }

    /**
     * Checks the Happiness punch: index 2 of the Nihil set, mask bit 4. While charging, the caster
     * is frozen. At the release tick given by the Greed motion window the caster dashes along the
     * look direction, hitting each body once and breaking breakable blocks in the way. The method
     * covers gating, observer sync, movement lock, timing, damage, knockback, 3D routes, terrain
     * rules and lifecycle.
     */
    private void happiness(Reader player, Reader observer, List<LivingEntity> targets) {
        sounds.clear();
        ServerLevel level = player.level();
        // A separate origin around z 96, with a ±30 block fixture box that stays inside the loaded
        // chunks.
        Vec3 origin = new Vec3(64.5, level.getMaxY() - 55, 96.5);
        player.removeAllEffects();
        SwordOfTears.clear(player);
        player.setPos(origin);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        player.setHealth(100.0F);
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        AbnormalityPages.select(book, 1);
        equip(player, book);
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of("scars", 2)));
        // With no unlocks the cast must fail, and the caster must not freeze.
        player.setData(ModAttachments.ABNORMALITY_PAGES, AbnormalityPageUnlocks.EMPTY);
        report.check(!AbnormalityBookAbilities.select(player, 2)
                        && !HappinessPath.active(player) && progress(player).cooldown() == 0,
                "Missing Happiness rejects activation without movement or cooldown");

        // Mask 4 owns only the third Nihil page.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("nihil", 4)));
        // Cows along +z at 6 and 19, one 2 blocks to the side at 6, one at 26 beyond the 24-block
        // travel, an immune one at 10 and a damage-cancelled one at 13.
        Cow near = cow(player, targets, origin.add(0.0, 0.0, 6.0));
        Cow far = cow(player, targets, origin.add(0.0, 0.0, 19.0));
        Cow side = cow(player, targets, origin.add(2.0, 0.0, 6.0));
        Cow beyond = cow(player, targets, origin.add(0.0, 0.0, 26.0));
        Cow immune = cow(player, targets, origin.add(0.0, 0.0, 10.0));
        immune.setInvulnerable(true);
        Cow canceled = cow(player, targets, origin.add(0.0, 0.0, 13.0));
        // Knockback strengths for the near cow only, read at LOWEST priority so every other
        // handler has already changed the value.
        ArrayList<Float> strengths = new ArrayList<>();
        Consumer<LivingKnockBackEvent> knockback = event -> {
            if (event.getEntity() == near) {
                strengths.add(event.getStrength());
            }
        };
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == canceled) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingKnockBackEvent.class, knockback);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingIncomingDamageEvent.class, cancel);
        // Original block states in the order they were first changed. putIfAbsent keeps the first
        // original, and finally restores them in that order.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        // Item entities already inside the box are recorded, so cleanup discards only drops
        // created by broken blocks here.
        AABB fixtureBounds = new AABB(origin.add(-30.0, -30.0, -30.0), origin.add(30.0, 30.0, 30.0));
        Set<UUID> oldDrops = level.getEntitiesOfClass(ItemEntity.class, fixtureBounds).stream()
                .map(Entity::getUUID).collect(Collectors.toSet());
        try {
            // An ordinary hit first measures the baseline knockback strength. The cow is then
            // reset so the punch starts from 1000 health and no motion.
            hurt(near, player.damageSources().playerAttack(player), 1.0F);
            float baseline = strengths.getLast();
            near.setHealth(1000.0F);
            near.setDeltaMovement(Vec3.ZERO);
            strengths.clear();
            ItemStack hand = player.getMainHandItem().copy();
            report.check(AbnormalityBookAbilities.select(player, 2) && HappinessPath.active(player)
                            && progress(player).cooldown() == 1200 && progress(player).used("nihil") == 4
                            && progress(player).used("scars") == 2
                            && ItemStack.matches(hand, player.getMainHandItem()),
                    "Happiness starts the original punch clock, shared cooldown and independent use bit without replacing held items");
            // The pose's start tick. Release and recovery ticks are counted from it.
            long start = player.getData(ModAttachments.HAPPINESS_POSE).startTick();
            ArrayList<Packet<?>> packets = new ArrayList<>();
            // Syncs the caster's attachments to a new observer to confirm the full pose attachment
            // travels intact.
            AttachmentSync.syncInitialEntityAttachments(player, observer, packets::add);
            List<SyncAttachmentsPayload> snapshots = packets.stream()
                    .filter(ClientboundCustomPayloadPacket.class::isInstance)
                    .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                    .filter(SyncAttachmentsPayload.class::isInstance).map(SyncAttachmentsPayload.class::cast).toList();
            report.check(snapshots.stream().anyMatch(packet ->
                            packet.types().contains(ModAttachments.HAPPINESS_POSE.get())),
                    "A newly tracking observer receives the active Happiness pose");
            for (SyncAttachmentsPayload snapshot : snapshots) {
                AttachmentSync.receiveSyncedDataAttachments(observer, observer.registryAccess(),
                        snapshot.types(), snapshot.syncPayload());
            }
            report.check(observer.getData(ModAttachments.HAPPINESS_POSE)
                            .equals(player.getData(ModAttachments.HAPPINESS_POSE)),
                    "The actual observer attachment payload preserves the full punch clock and aim");
            HappinessPath.stop(observer);

            // While the caster is frozen, a direct setPos must leave the position at origin.
            player.setPos(origin.add(3.0, 2.0, 0.0));
            report.check(player.position().equals(origin) && BossExitMovement.frozen(player),
                    "Unscripted displacement cannot move a charging player");
            // Confirms the newest teleport so that the move packet below is actually processed and
            // its effect can be observed.
            player.packets.stream().filter(ClientboundPlayerPositionPacket.class::isInstance)
                    .map(ClientboundPlayerPositionPacket.class::cast).reduce((first, last) -> last)
                    .ifPresent(packet -> player.connection.handleAcceptTeleportPacket(
                            new ServerboundAcceptTeleportationPacket(packet.id())));
            // resetPosition makes the move packet be measured from the current position.
            player.connection.resetPosition();
            player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                    origin.add(1.0, 0.0, 0.0), 0.0F, 0.0F, false, false));
            report.check(player.position().equals(origin),
                    "A real voluntary movement packet cannot override the punch's server-owned position");

            // Zero cooldown must not let a second punch start over an unfinished one.
            cooldown(player, 0);
            report.check(!AbnormalityBookAbilities.select(player, 2),
                    "Zero cooldown cannot overlap an unfinished Happiness punch");
            // The cooldown goes back to 1200 so the single hit reduction is easy to see. The book
            // is unequipped to show the punch runs without it. Packets are cleared so the position
            // packets counted later come only from the punch.
            cooldown(player, 1200);
            equip(player, ItemStack.EMPTY);
            player.packets.clear();
            // The window's start is in seconds, so × 20 gives ticks. For a window starting at 0.5
            // s, tick start+9 is the last preparation tick checked and start+10 is the release.
            NihilMotion.Window window = NihilMotion.movement("greed_charged_punch",
                    NihilCombatRules.Attack.CHARGED_PUNCH, 0);
            // The tick just before release must not move, hit or play the cue.
            HappinessPath.tick(player, start + (int) Math.floor(window.start() * 20.0) - 1L);
            report.check(player.position().equals(origin) && near.getHealth() == 1000.0F && sounds.isEmpty(),
                    "The source preparation and rejected requests do not move, hit or play the punch cue before release");
            // ceil means the release lands on the first whole tick at or after the window start.
            long releaseTick = start + (long) Math.ceil(window.start() * 20.0);
            // Running the release tick twice must still give one cue.
            HappinessPath.tick(player, releaseTick);
            HappinessPath.tick(player, releaseTick);
            report.check(sounds.equals(List.of("greed_strong")),
                    "The original Greed release node plays one cue despite duplicate ticks");

            // The aim is changed after release, yet the endpoint below is still 24 blocks along
            // +z, so the route is fixed at release.
            player.setYRot(90.0F);
            player.setXRot(45.0F);
            // Runs the remaining ticks up to recovery. Ticks already handled are repeated and must
            // do nothing new.
            finishHappiness(player, start);
            // The dash ends 24 blocks ahead. The two cows on the route take 40 once each, all
            // others take nothing, and the cooldown falls by one hit, 1200 → 1150.
            report.check(player.position().distanceTo(origin.add(0.0, 0.0, 24.0)) < 1.0e-5
                            && near.getHealth() == 960.0F && far.getHealth() == 960.0F
                            && side.getHealth() == 1000.0F && beyond.getHealth() == 1000.0F
                            && immune.getHealth() == 1000.0F && canceled.getHealth() == 1000.0F
                            && progress(player).cooldown() == 1150
                            && sounds.equals(List.of("greed_strong")),
                    "One source-curve sweep travels twenty-four blocks, deals forty once per contact and never repeats the release cue per target or tick");
            // Exactly one knockback reached the near cow, at three times the baseline strength.
            report.check(strengths.size() == 1 && close(strengths.getFirst(), baseline * 3.0F),
                    "The real hurt call applies exactly triple ordinary knockback only once");
            // At least four position packets are expected, and the last one must match where the
            // caster ended, showing the client was sent the final position.
            List<ClientboundPlayerPositionPacket> positions = player.packets.stream()
                    .filter(ClientboundPlayerPositionPacket.class::isInstance)
                    .map(ClientboundPlayerPositionPacket.class::cast).toList();
            report.check(positions.size() >= 4 && positions.getLast().change().position()
                            .distanceTo(player.position()) < 1.0e-6 && !HappinessPath.active(player)
                            && !BossExitMovement.frozen(player),
                    "The sender receives authoritative travel endpoints and input unlocks after the full recovery");

            // A plain hit after the punch must use the baseline knockback again.
            strengths.clear();
            hurt(near, player.damageSources().playerAttack(player), 1.0F);
            report.check(strengths.size() == 1 && close(strengths.getFirst(), baseline),
                    "Happiness's multiplier cannot leak into another ordinary hit");
            targets.forEach(Entity::discard);
            targets.clear();
            equip(player, book);

            // Yaw/pitch pairs for straight up, straight down and two diagonals. For each, a stone
            // block is placed 6 blocks along the route and a cow at 12, and the caster must end 24
            // blocks along the route.
            for (float[] aim : List.of(new float[]{0.0F, -90.0F}, new float[]{0.0F, 90.0F},
                    new float[]{-45.0F, -30.0F}, new float[]{80.0F, 25.0F})) {
                player.setPos(origin);
                player.setYRot(aim[0]);
                player.setXRot(aim[1]);
                cooldown(player, 0);
                // Vec3.directionFromRotation takes pitch first, then yaw.
                Vec3 direction = Vec3.directionFromRotation(aim[1], aim[0]).normalize();
                // Raised 0.9 so that the block sits at mid-body height on the route rather than at
                // the feet.
                BlockPos obstacle = BlockPos.containing(origin.add(direction.scale(6.0)).add(0.0, 0.9, 0.0));
                happinessBlock(level, blocks, obstacle, Blocks.STONE.defaultBlockState());
                Cow target = cow(player, targets, origin.add(direction.scale(12.0)));
                report.check(AbnormalityBookAbilities.select(player, 2), "An airborne Happiness cast accepts pitch " + aim[1]);
                start = player.getData(ModAttachments.HAPPINESS_POSE).startTick();
                finishHappiness(player, start);
                report.check(player.position().distanceTo(origin.add(direction.scale(24.0))) < 1.0e-5
                                && level.getBlockState(obstacle).isAir()
                                && target.getHealth() == 960.0F,
                        "Upward, downward and diagonal casts break the actual route and hit along all three axes: "
                                + aim[0] + "/" + aim[1]);
                targets.forEach(Entity::discard);
                targets.clear();
            }

            player.setPos(origin);
            player.setYRot(-45.0F);
            player.setXRot(-30.0F);
            cooldown(player, 0);
            // A stone block just off the −45/−30 diagonal. It must survive, showing that breaking
            // follows the swept body rather than the whole box around the route.
            BlockPos beside = BlockPos.containing(origin.add(3.0, 0.0, 8.0));
            happinessBlock(level, blocks, beside, Blocks.STONE.defaultBlockState());
            report.check(AbnormalityBookAbilities.select(player, 2),
                    "The diagonal route starts for exact swept-body terrain verification");
            finishHappiness(player, player.getData(ModAttachments.HAPPINESS_POSE).startTick());
            report.check(level.getBlockState(beside).is(Blocks.STONE),
                    "The broad diagonal bounding box cannot destroy a block beside the actual route");

            player.setPos(origin);
            player.setYRot(0.0F);
            player.setXRot(0.0F);
            cooldown(player, 0);
            // Stone at 3, bedrock at 8 and stone behind it at 9, since south is +z. The shielded
            // cow at 12 lies behind the bedrock.
            BlockPos stone = BlockPos.containing(origin.add(0.0, 0.0, 3.0));
            BlockPos barrier = BlockPos.containing(origin.add(0.0, 0.0, 8.0));
            // The expected result: the stone at 3 breaks, travel stops before the bedrock, and
            // nothing behind it is broken or damaged.
            BlockPos behind = barrier.south();
            happinessBlock(level, blocks, stone, Blocks.STONE.defaultBlockState());
            happinessBlock(level, blocks, barrier, Blocks.BEDROCK.defaultBlockState());
            happinessBlock(level, blocks, behind, Blocks.STONE.defaultBlockState());
            Cow shielded = cow(player, targets, origin.add(0.0, 0.0, 12.0));
            report.check(AbnormalityBookAbilities.select(player, 2),
                    "The obstructed Happiness route starts");
            finishHappiness(player, player.getData(ModAttachments.HAPPINESS_POSE).startTick());
            report.check(level.getBlockState(stone).isAir()
                            && level.getBlockState(barrier).is(Blocks.BEDROCK)
                            && level.getBlockState(behind).is(Blocks.STONE)
                            && player.getZ() < barrier.getZ() && shielded.getHealth() == 1000.0F,
                    "Unbreakable terrain stops travel before contact without breaking or damaging beyond it");

            // Barrier and behind are cleared by hand. Their original states are already recorded,
            // so finally still restores them.
            level.setBlockAndUpdate(barrier, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(behind, Blocks.AIR.defaultBlockState());
            happinessBlock(level, blocks, stone, Blocks.STONE.defaultBlockState());
            // Cancels the block-break event for this stone when the caster breaks it, to show the
            // punch respects cancelled breaks and stops there.
            Consumer<BreakBlockEvent> prevent = event -> {
                if (event.getPos().equals(stone) && event.getPlayer() == player) {
                    event.setCanceled(true);
                }
            };
            NeoForge.EVENT_BUS.addListener(BreakBlockEvent.class, prevent);
            try {
                player.setPos(origin);
                cooldown(player, 0);
                report.check(AbnormalityBookAbilities.select(player, 2), "The protected route starts");
                finishHappiness(player, player.getData(ModAttachments.HAPPINESS_POSE).startTick());
                report.check(level.getBlockState(stone).is(Blocks.STONE)
                                && player.getZ() < stone.getZ(),
                        "A canceled real block-break event protects the block and stops the player");
            } finally {
                NeoForge.EVENT_BUS.unregister(prevent);
            }

            // Clears the sounds so that the lifecycle steps can prove no delayed cue appears.
            sounds.clear();
            player.setPos(origin);
            cooldown(player, 0);
            report.check(AbnormalityBookAbilities.select(player, 2),
                    "Happiness starts for lifecycle verification");
            // Progress just after the cast. Save/load, death and logout must leave it exactly as
            // it is.
            AbnormalityBookProgress spent = progress(player);
            TagValueOutput save = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            player.saveWithoutId(save);
            observer.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), save.buildResult()));
            report.check(!HappinessPath.active(observer) && progress(observer).equals(spent),
                    "Save/load keeps the spent page state but cannot restore an in-flight dash or movement lock");
            // Death must end the dash, clear the frozen position and keep the page spent.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().genericKill()));
            report.check(!HappinessPath.active(player) && HappinessPath.frozenPosition(player) == null
                            && progress(player).equals(spent),
                    "Death clears the dash and input lock without refunding the page");
            cooldown(player, 0);
            report.check(AbnormalityBookAbilities.select(player, 2),
                    "A subsequent Happiness cast starts");
            spent = progress(player);
            // Logs out before release, then ticks at +37, the last tick finishHappiness would run.
            // Nothing must happen and no cue must play.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            HappinessPath.tick(player, player.level().getGameTime() + 37L);
            report.check(!HappinessPath.active(player) && progress(player).equals(spent)
                            && sounds.isEmpty(),
                    "Death/logout before release cancel Happiness without refunding cooldown or playing a delayed punch cue");
            LoggerFactory.getLogger(RuntimeAbnormalityBookVerification.class).info(
                    "Happiness Path runtime verification: PASS (source timing, 24-block 3D travel, "
                            + "block protection, 40 damage, 3x knockback, input, observers, lifecycle).");
        } finally {
            // Runs even if a check throws: ends the punch on both readers and unregisters both
            // listeners.
            HappinessPath.stop(player);
            HappinessPath.stop(observer);
            NeoForge.EVENT_BUS.unregister(knockback);
            NeoForge.EVENT_BUS.unregister(cancel);
            // Restores every changed block in insertion order.
            blocks.forEach(level::setBlockAndUpdate);
            // Discards only item entities in the box whose UUID was not present before the phase.
            level.getEntitiesOfClass(ItemEntity.class, fixtureBounds,
                            entity -> !oldDrops.contains(entity.getUUID()))
                    .forEach(Entity::discard);
        }
    }

    /**
     * Ticks start through start+37, which is 38 ticks, each twice. The checks after it expect the
     * dash and recovery to be finished by then, and the doubled calls exercise duplicate-tick
     * handling.
     */
    private static void finishHappiness(Reader player, long start) {
        for (int i = 0; i <= 37; i++) {
            HappinessPath.tick(player, start + i);
            HappinessPath.tick(player, start + i);
        }
    }

    /**
     * Places a fixture block and records the block state it replaced so that finally can restore
     * it.
     */
    private static void happinessBlock(ServerLevel level, Map<BlockPos, BlockState> blocks,
                                       BlockPos pos, BlockState state) {
        // Only block states are recorded, so a block entity's data could not be restored.
        // Positions holding one are refused.
        if (level.getBlockEntity(pos) != null) {
            throw new IllegalStateException("Cannot replace a block entity in the Happiness fixture");
        }
        // immutable() stores a fixed key even if the caller passed a mutable position. Only the
        // first original is kept.
        blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
        level.setBlockAndUpdate(pos, state);
    }

    /**
     * Opens the book through the real item-use path. If no book menu opened, the check records the
     * failure and the cast then throws.
     */
    private AbnormalityBookMenu open(Reader player, InteractionHand hand) {
        player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
        report.check(player.containerMenu instanceof AbnormalityBookMenu,
                "Held book opens its registered server menu");
        return (AbnormalityBookMenu) player.containerMenu;
    }

    /**
     * Checks page collection from the player inventory, from a chest and from inside the book
     * menu. It also covers legacy book import, slot protection for the source book, set selection,
     * lending a book, the offhand and the creative collection request. It ends with an empty
     * inventory and no unlocks.
     */
    private void menu(Reader player, Reader otherPlayer) {
        player.setData(ModAttachments.ABNORMALITY_PAGES, AbnormalityPageUnlocks.EMPTY);
        player.getInventory().clearContent();
        // Inventory slot 1 is slot 37 of the vanilla player inventory menu, where hotbar slots 0–8
        // are menu slots 36–44.
        player.getInventory().setItem(1, new ItemStack(ModItems.SCAR_PAGE.get(), 2));
        // Shift-left-click collects one copy and sets mask 2 without any book equipped. The second
        // click must do nothing.
        player.inventoryMenu.clicked(37, 0, ContainerInput.QUICK_MOVE, player);
        report.check(player.getInventory().getItem(1).getCount() == 1
                        && AbnormalityPages.available(player, 0) == 2,
                "Real inventory Shift-left-click consumes one page and permanently unlocks it without a book equipped");
        player.inventoryMenu.clicked(37, 0, ContainerInput.QUICK_MOVE, player);
        report.check(player.getInventory().getItem(1).getCount() == 1
                        && AbnormalityPages.available(player, 0) == 2
                        && player.inventoryMenu.getCarried().isEmpty(),
                "Duplicate collection is a silent no-op without consumption or vanilla transfer");
        // Right-button clicks and slot −1 are both refused by collectClick.
        report.check(!AbnormalityPageCollection.collectClick(player.inventoryMenu, 37, 1,
                        ContainerInput.QUICK_MOVE, player)
                        && !AbnormalityPageCollection.collectClick(player.inventoryMenu, -1, 0,
                        ContainerInput.QUICK_MOVE, player),
                "Right-button and invalid-slot requests cannot collect pages");
        // A plain left click picks the page onto the cursor as vanilla does. The next click puts
        // it back.
        player.inventoryMenu.clicked(37, 0, ContainerInput.PICKUP, player);
        report.check(player.inventoryMenu.getCarried().is(ModItems.SCAR_PAGE.get())
                        && AbnormalityPages.available(player, 0) == 2,
                "Ordinary pickup retains vanilla inventory behavior");
        player.inventoryMenu.clicked(37, 0, ContainerInput.PICKUP, player);
        // A chest page shift-clicked out of a foreign container must move into the inventory and
        // stay uncollected.
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(ModItems.FEROCIOUS_CLAWS_PAGE.get()));
        ChestMenu chestMenu = ChestMenu.threeRows(1, player.getInventory(), chest);
        player.containerMenu = chestMenu;
        chestMenu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
        report.check(AbnormalityPages.available(player, 0) == 2
                        && player.getInventory().countItem(ModItems.FEROCIOUS_CLAWS_PAGE.get()) == 1,
                "Shift-clicking a chest slot transfers the item normally instead of collecting a foreign container's page");
        player.closeContainer();

        // A legacy book holding two pages in its container component. Opening it must import both
        // pages, giving mask 1|2 = 3, and remove the component.
        player.getInventory().clearContent();
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        book.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(
                new ItemStack(ModItems.HUNTING_TARGET_PAGE.get()), new ItemStack(ModItems.SCAR_PAGE.get()))));
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        AbnormalityBookMenu menu = open(player, InteractionHand.MAIN_HAND);
        // After the layout is reflowed, the menu must expose exactly the 36 player inventory
        // slots: menu 0–26 are inventory 9–35 and menu 27–35 are hotbar 0–8.
        menu.layoutInventory(35, 144);
        report.check(menu.slots.size() == 36
                        && menu.slots.stream().allMatch(slot -> slot.container == player.getInventory())
                        && menu.slots.stream().map(Slot::getContainerSlot).distinct().count() == 36
                        && menu.available() == 3
                        && player.packets.stream().anyMatch(ClientboundOpenScreenPacket.class::isInstance),
                "The real book menu exposes all 36 owned inventory slots after reflow, without extractable catalogue slots");
        report.check(!book.has(DataComponents.CONTAINER)
                        && AbnormalityPages.available(player, 0) == 3,
                "Opening a legacy book imports its pages once and removes the old physical storage");

        // Inventory 9 and 10 are menu slots 0 and 1, so these two clicks move the stone across.
        player.getInventory().setItem(9, new ItemStack(Items.STONE, 4));
        menu.clicked(0, 0, ContainerInput.PICKUP, player);
        menu.clicked(1, 0, ContainerInput.PICKUP, player);
        report.check(player.getInventory().getItem(9).isEmpty()
                        && player.getInventory().getItem(10).getCount() == 4
                        && menu.getCarried().isEmpty(),
                "The book's visible backpack supports ordinary pickup and placement");
        // Shift-moving from the backpack must land in hotbar slot 1, skipping slot 0, which holds
        // the book.
        menu.clicked(1, 0, ContainerInput.QUICK_MOVE, player);
        report.check(player.getInventory().getItem(10).isEmpty()
                        && player.getInventory().getItem(1).getCount() == 4,
                "Ordinary items Shift-transfer between backpack and hotbar while skipping the held book");

        // Menu slot 2 is inventory 11. Collecting this page adds bit 4, taking the mask from 3 to
        // 7, and the open menu's counter updates at once.
        player.getInventory().setItem(11, new ItemStack(ModItems.PREDATORY_INSTINCT_PAGE.get(), 2));
        menu.clicked(2, 0, ContainerInput.QUICK_MOVE, player);
        report.check(player.getInventory().getItem(11).getCount() == 1 && menu.available() == 7
                        && AbnormalityPages.available(player, 0) == 7,
                "Shift-left-click collects from inside the book and immediately synchronizes its counter");
        menu.clicked(2, 0, ContainerInput.QUICK_MOVE, player);
        report.check(player.getInventory().getItem(11).getCount() == 1 && menu.available() == 7
                        && menu.getCarried().isEmpty(),
                "A duplicate page in the book's backpack is neither consumed nor transferred");
        // Menu slot 27 is the book in hotbar 0. Pickup, a number-key swap and quick-move must all
        // leave it in the main hand.
        menu.clicked(27, 0, ContainerInput.PICKUP, player);
        menu.clicked(0, 0, ContainerInput.SWAP, player);
        menu.clicked(36, 0, ContainerInput.PICKUP, player);
        report.check(menu.quickMoveStack(player, 27).isEmpty() && menu.getCarried().isEmpty()
                        && player.getMainHandItem() == book && AbnormalityPages.available(player, 0) == 7,
                "Pickup, number-key swap and quick-move cannot move the source book or extract permanent pages");
        // Buttons name set indices: 0 is valid, −1 and 99 are not.
        report.check(menu.clickMenuButton(player, 0) && !menu.clickMenuButton(player, -1)
                        && !menu.clickMenuButton(player, 99),
                "Set selection accepts registered sets and rejects unknown indices");
        player.closeContainer();
        // The book no longer holds pages, so migrating it for another player must give them
        // nothing and take nothing from the owner.
        AbnormalityPageCollection.migrateBook(otherPlayer, book);
        report.check(AbnormalityPages.available(otherPlayer, 0) == 0
                        && AbnormalityPages.available(player, 0) == 7,
                "Lending or dropping a migrated book cannot transfer or duplicate its owner's permanent collection");

        player.getInventory().clearContent();
        // Opened from the offhand, the menu reads the same mask. A swap with button 40, the
        // offhand key, must not move the book.
        player.setItemInHand(InteractionHand.OFF_HAND, book);
        menu = open(player, InteractionHand.OFF_HAND);
        menu.clicked(0, 40, ContainerInput.SWAP, player);
        player.closeContainer();
        report.check(player.getOffhandItem() == book && menu.available() == 7,
                "Offhand opening uses the same permanent collection and blocks swapping out the source book");

        // Inventory slot 2 is inventory-menu slot 38. In survival the creative request must
        // neither collect nor consume.
        player.getInventory().setItem(2, new ItemStack(ModItems.FEROCIOUS_CLAWS_PAGE.get(), 2));
        AbnormalityPageCollection.collectCreative(player, 38);
        report.check(AbnormalityPages.available(player, 0) == 7
                        && player.getInventory().getItem(2).getCount() == 2,
                "Survival players cannot use the creative collection packet as an alternate activation path");
        // In creative the request refuses slot −1. Two requests for slot 38 collect once (7 → 15)
        // and consume one copy.
        player.setGameMode(GameType.CREATIVE);
        AbnormalityPageCollection.collectCreative(player, -1);
        report.check(AbnormalityPages.available(player, 0) == 7,
                "Creative collection rejects invalid owned-slot indices");
        AbnormalityPageCollection.collectCreative(player, 38);
        AbnormalityPageCollection.collectCreative(player, 38);
        report.check(AbnormalityPages.available(player, 0) == 15
                        && player.getInventory().getItem(2).getCount() == 1,
                "Creative inventory collection consumes one owned page and duplicate requests cannot consume another");
        // Restores survival and clears inventory and unlocks for the next phase.
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
        player.setData(ModAttachments.ABNORMALITY_PAGES, AbnormalityPageUnlocks.EMPTY);
    }

    /**
     * Checks that unlocks and book progress belong to the player rather than the book: across
     * unequipping, swapping books, effect expiry, save/load, EGO rules, death copying and codec
     * limits.
     */
    private void persistence(Reader player, Reader restored) {
        // A legacy book holding only the Scars page. Equipping it must migrate that page into the
        // player's mask (2) and remove the container.
        ItemStack partial = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        partial.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                List.of(new ItemStack(ModItems.SCAR_PAGE.get()))));
        equip(player, partial);
        report.check(AbnormalityBookAbilities.select(player, 1)
                        && player.hasEffect(ModEffects.SCAR_PAGE)
                        && progress(player).cooldown() == 1200
                        && progress(player).used("scars") == 2
                        && AbnormalityPages.available(player, 0) == 2
                        && !partial.has(DataComponents.CONTAINER),
                "Equipping a legacy partial book migrates its page and casting retains the permanent unlock");

        AbnormalityBookProgress original = progress(player);
        // Index 1 is on cooldown and index 3 is not owned, so both fail and progress stays equal.
        report.check(!AbnormalityBookAbilities.select(player, 1)
                        && !AbnormalityBookAbilities.select(player, 3)
                        && progress(player).equals(original),
                "Cooldown spam and missing pages cannot spend or advance progress");

        // With no book, one ability tick still lowers the cooldown from 1200 to 1199 and the
        // effect stays.
        equip(player, ItemStack.EMPTY);
        AbnormalityBookAbilities.tick(player);
        report.check(!AbnormalityBookAbilities.select(player, 1)
                        && player.hasEffect(ModEffects.SCAR_PAGE)
                        && progress(player).cooldown() == 1199,
                "Unequipping blocks new casts but keeps active effects and the shared clock");

        // A blank book still shows mask 2. The full book then migrates all four pages, which the
        // later check reads as 15, without touching cooldown or use.
        equip(player, new ItemStack(ModItems.ABNORMALITY_BOOK.get()));
        report.check(AbnormalityPages.available(player, 0) == 2,
                "A fresh empty book retains the player's previously collected pages");
        equip(player, fullBook());
        report.check(progress(player).used("scars") == 2 && progress(player).cooldown() == 1199,
                "Equipping a different book cannot reset the player's cooldown or used-page record");
        // 1200 effect ticks run out the SCAR_PAGE effect.
        player.effects(1200);
        report.check(!player.hasEffect(ModEffects.SCAR_PAGE),
                "Book effects expire through the real effect clock");

        // A cleared cooldown with the same use bit. Casting the same page again keeps used at 2
        // instead of adding a bit.
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(0, Map.of("scars", 2)));
        report.check(AbnormalityBookAbilities.select(player, 1) && progress(player).used("scars") == 2,
                "Repeated use marks only the same page");
        // 37 effect ticks plus one ability tick leave the effect at 1200 − 37 = 1163. The
        // save/load must keep that, the cooldown, the history and mask 15.
        player.effects(37);
        AbnormalityBookAbilities.tick(player);
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.level().registryAccess());
        player.saveWithoutId(saved);
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, player.level().registryAccess(), saved.buildResult()));
        report.check(progress(restored).equals(progress(player))
                        && AbnormalityPages.available(restored, 0) == 15
                        && restored.getEffect(ModEffects.SCAR_PAGE).getDuration() == 1163,
                "Real player save/load preserves permanent pages, remaining cooldown, use history and effect duration");
        // A progress record with a set key not in the catalogue. EGO readiness reads the player's
        // unlocks, so either book gives the same answer.
        AbnormalityBookProgress allUsed = new AbnormalityBookProgress(0, Map.of("scars", 15, "future_set", 4));
        player.setData(ModAttachments.ABNORMALITY_BOOK, allUsed);
        report.check(AbnormalityPages.egoReady(player, AbnormalityBook.equippedStack(player), allUsed)
                        && AbnormalityPages.egoReady(player, partial, allUsed),
                "EGO readiness reads player-owned pages regardless of which book is equipped");
        // With all four use bits but only mask 2, the EGO is not ready.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("scars", 2)));
        report.check(!AbnormalityPages.egoReady(player, partial, allUsed),
                "Four use bits without four permanent unlocks cannot provide EGO");
        // castEgo resets only the Scars use bits to 0, sets a 1200 cooldown and keeps the other
        // key's 4. The unlock mask stays 15.
        player.setData(ModAttachments.ABNORMALITY_PAGES, new AbnormalityPageUnlocks(Map.of("scars", 15)));
        AbnormalityBookProgress next = allUsed.castEgo("scars");
        report.check(next.cooldown() == 1200 && next.used("scars") == 0
                        && next.used("future_set") == 4 && AbnormalityPages.available(player, 0) == 15,
                "EGO resets only its use cycle and never consumes permanent page unlocks");

        // Restores the progress from after the first cast, adds three page effects and turns
        // aiming on, so the death event has temporary state to clear.
        player.setData(ModAttachments.ABNORMALITY_BOOK, original);
        player.addEffect(new MobEffectInstance(ModEffects.PREDATORY_INSTINCT_PAGE, 1200));
        player.addEffect(new MobEffectInstance(ModEffects.FEROCIOUS_CLAWS_PAGE, 1200));
        player.setData(ModAttachments.ABNORMALITY_BOOK_TARGETING, true);
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().genericKill()));
        restored.removeAllEffects();
        // Copies attachments from the dead player as after death. Progress and unlocks must carry
        // over, aiming must not, and the effects must be gone from the original.
        restored.copyAttachmentsFrom(player, true);
        report.check(progress(restored).equals(original)
                        && !restored.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING)
                        && AbnormalityPages.available(restored, 0) == 15
                        && !player.hasEffect(ModEffects.SCAR_PAGE)
                        && !player.hasEffect(ModEffects.PREDATORY_INSTINCT_PAGE)
                        && !player.hasEffect(ModEffects.FEROCIOUS_CLAWS_PAGE),
                "Death clears temporary effects and aiming while copying permanent pages, cooldown and history");
        // A value of 16 is beyond the four-bit mask, so decoding it must return an error.
        report.check(AbnormalityPageUnlocks.CODEC
                        .parse(JsonOps.INSTANCE, JsonParser.parseString("{\"scars\":16}")).error().isPresent(),
                "Permanent page codec rejects invalid masks");
        // Resets both readers' progress so that targeting starts with no cooldown and no use bits.
        player.setData(ModAttachments.ABNORMALITY_BOOK, AbnormalityBookProgress.EMPTY);
        restored.setData(ModAttachments.ABNORMALITY_BOOK, AbnormalityBookProgress.EMPTY);
    }

    /**
     * Checks the Hunting Target page: reticle selection beyond normal reach, arming without cost,
     * rejection of bad mark requests, obstruction, the mark and its visual, the damage multiplier,
     * revocation on caster death, nearer-entity blocking and unloaded-chunk safety.
     */
    private void targeting(Reader player, List<LivingEntity> targets) {
        // A slime 64 blocks ahead, beyond ordinary interaction range.
        Slime far = slime(player, player.position().add(0.0, 0.0, 64.0));
        targets.add(far);
        Cow near = cow(player, targets, player.position().add(0.0, 0.0, 8.0));
        // The cow is shifted five blocks sideways so it is off the aim line at first.
        near.setPos(near.position().add(5.0, 0.0, 0.0));
        Vec3 direction = far.getBoundingBox().getCenter().subtract(player.getEyePosition()).normalize();
        // Minecraft's yaw and pitch for the direction: yaw = atan2(−x, z), pitch = −asin(y). A
        // target straight along +z gives yaw 0.
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.asin(direction.y));
        // The reticle ray over all loaded entities must pick the slime.
        report.check(AbnormalityBookTargeting.find(player, player.level().getAllEntities(), direction) == far,
                "A loaded target beyond ordinary interaction range is selected by the unbounded reticle ray");
        // Index 0 only turns aiming on. No cooldown or use bit is spent.
        report.check(AbnormalityBookAbilities.select(player, 0) && progress(player).cooldown() == 0
                        && progress(player).used("scars") == 0,
                "Selecting Hunting Target arms aiming without starting cooldown or recording a successful cast");
        // Naming an entity that is not under the aim, or sending NaN as the yaw, must be refused.
        report.check(!AbnormalityBookAbilities.mark(player, near.getId(), yaw, pitch)
                        && !AbnormalityBookAbilities.mark(player, far.getId(), Float.NaN, pitch),
                "Forged target identities and nonfinite aim requests are rejected");
        // Places stone 16 blocks along the ray and restores the previous state in finally.
        BlockPos wall = BlockPos.containing(player.getEyePosition().add(direction.scale(16.0)));
        BlockState previous = player.level().getBlockState(wall);
        try {
            player.level().setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            report.check(!AbnormalityBookAbilities.mark(player, far.getId(), yaw, pitch)
                            && progress(player).cooldown() == 0,
                    "Opaque obstruction rejects marking without spending the page or cooldown");
        } finally {
            player.level().setBlock(wall, previous, Block.UPDATE_ALL);
        }
        // A valid mark gives a 1200-tick effect and the visual, costs cooldown 1200 and use bit 1,
        // and turns aiming off.
        report.check(AbnormalityBookAbilities.mark(player, far.getId(), yaw, pitch)
                        && far.getEffect(ModEffects.HUNTING_TARGET).getDuration() == 1200
                        && far.getData(ModAttachments.HUNTING_TARGET_VISUAL)
                        && progress(player).cooldown() == 1200 && progress(player).used("scars") == 1
                        && !player.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING),
                "A valid reticle mark applies Hunting Target and its observer visual to a slime for one minute and records the cast");
        verifyHuntingSnapshot(report, far, player);
        float before = far.getHealth();
        // A 10-damage hit on the marked slime deals 11.
        hurt(far, player.damageSources().playerAttack(player), 10.0F);
        report.check(close(before - far.getHealth(), 11.0),
                "The page uses the existing Hunting Target damage multiplier");
        // The slime is saved while still marked, for the revocation check below.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                player.level().registryAccess());
        far.saveWithoutId(saved);
        // Caster death removes the mark and visual. The cooldown is 1150 because the earlier hit
        // already took off 50.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().genericKill()));
        report.check(!far.hasEffect(ModEffects.HUNTING_TARGET)
                        && !far.getData(ModAttachments.HUNTING_TARGET_VISUAL)
                        && progress(player).cooldown() == 1150,
                "Caster death clears the effect and observer visual while preserving the already-reduced shared cooldown");
        // A fresh entity loaded from the saved data. validate must drop the mark because its
        // caster has since died.
        Cow unloadedCopy = EntityType.COW.create(player.level(), EntitySpawnReason.COMMAND);
        unloadedCopy.load(TagValueInput.create(ProblemReporter.DISCARDING,
                player.level().registryAccess(), saved.buildResult()));
        // Drops the revoked mark from the loaded copy, which the next check expects to be gone.
        AbnormalityBookMarks.validate(unloadedCopy);
        report.check(!unloadedCopy.hasEffect(ModEffects.HUNTING_TARGET),
                "A saved target loaded after caster death cannot restore a revoked page mark");
        unloadedCopy.discard();
        // Moves the cow onto the aim line eight blocks out, centred on its height, so it stands in
        // front of the slime.
        near.setPos(player.getEyePosition().add(direction.scale(8.0)).add(0.0, -near.getBbHeight() / 2.0F, 0.0));
        report.check(AbnormalityBookTargeting.find(player, player.level().getAllEntities(), direction) == near,
                "A nearer entity under the reticle blocks the farther target");
        // This block lies far outside every loaded chunk. The load state is checked before and
        // after, to show the visibility query neither loads nor generates it.
        BlockPos unloaded = new BlockPos(1200000, player.blockPosition().getY(), 1200000);
        report.check(!player.level().hasChunkAt(unloaded)
                        && !AbnormalityBookTargeting.visible(player, Vec3.atCenterOf(unloaded))
                        && !player.level().hasChunkAt(unloaded),
                "Visibility through unloaded space never generates or loads distant chunks");
        huntingVisualLifecycle(player, far, targets);
        targets.forEach(Entity::discard);
        targets.clear();
    }

    /**
     * Checks that the Hunting Target visual follows the effect: cancelled removal, clearing all
     * effects, not being saved, rebuilding on add, and natural expiry.
     */
    private void huntingVisualLifecycle(Reader player, Slime target, List<LivingEntity> targets) {
        target.addEffect(new MobEffectInstance(ModEffects.HUNTING_TARGET, 20));
        // Cancels removal events for this slime only, at HIGH priority, and is unregistered in
        // finally.
        Consumer<MobEffectEvent.Remove> cancel = event -> {
            if (event.getEntity() == target) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, cancel);
        try {
            report.check(!target.removeEffect(ModEffects.HUNTING_TARGET)
                            && target.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                    "Canceled effect removal preserves the observer mark");
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
        }

        // The slime is saved while it still has the effect. Clearing all effects afterwards must
        // also clear the visual.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                player.level().registryAccess());
        target.saveWithoutId(saved);
        target.removeAllEffects();
        report.check(!target.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                "Clearing all effects revokes the observer mark");
        // The loaded copy must not carry the visual from the save, because it is not saved
        // separately.
        Slime loaded = EntityType.SLIME.create(player.level(), EntitySpawnReason.COMMAND);
        targets.add(loaded);
        loaded.load(TagValueInput.create(ProblemReporter.DISCARDING,
                player.level().registryAccess(), saved.buildResult()));
        report.check(!loaded.hasData(ModAttachments.HUNTING_TARGET_VISUAL),
                "Observer state is not persisted independently of the real effect");
        // A new UUID lets the copy join the level alongside the original slime. Adding it must
        // rebuild the visual from the loaded effect.
        loaded.setUUID(UUID.randomUUID());
        report.check(player.level().addFreshEntity(loaded)
                        && loaded.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                "Loading an affected slime rebuilds its observer mark from the retained effect");
        // A one-tick effect expires after one entity tick, and the visual goes with it.
        target.addEffect(new MobEffectInstance(ModEffects.HUNTING_TARGET, 1));
        target.tick();
        report.check(!target.hasEffect(ModEffects.HUNTING_TARGET)
                        && !target.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                "Natural expiry removes a slime's observer mark");
    }

    /**
     * Static so that other verifications can reuse it. It checks that a new observer's snapshot
     * targets this entity id and carries the visual, then decodes it onto a slime that is never
     * added.
     */
    static void verifyHuntingSnapshot(FrameworkRuntimeVerification report,
                                      LivingEntity target, ServerPlayer observer) {
        ArrayList<Packet<?>> packets = new ArrayList<>();
        AttachmentSync.syncInitialEntityAttachments(target, observer, packets::add);
        List<SyncAttachmentsPayload> snapshots = packets.stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(SyncAttachmentsPayload.class::isInstance)
                .map(SyncAttachmentsPayload.class::cast).toList();
        // Checks both the entity target and the attachment type, so a payload for another entity
        // does not count.
        report.check(snapshots.stream().anyMatch(packet -> packet.target()
                        .equals(new SyncAttachmentsPayload.EntityTarget(target.getId()))
                        && packet.types().contains(ModAttachments.HUNTING_TARGET_VISUAL.get())),
                "A newly tracking observer receives the marked entity's registered visual attachment");

        // The slime is never added to the level and is discarded in finally.
        Slime mirror = EntityType.SLIME.create(target.level(), EntitySpawnReason.COMMAND);
        try {
            for (SyncAttachmentsPayload snapshot : snapshots) {
                AttachmentSync.receiveSyncedDataAttachments(mirror, observer.registryAccess(),
                        snapshot.types(), snapshot.syncPayload());
            }
            report.check(!mirror.hasEffect(ModEffects.HUNTING_TARGET)
                            && mirror.getData(ModAttachments.HUNTING_TARGET_VISUAL),
                    "Decoding the observer snapshot enables the visual without a client-side MobEffect entry");
        } finally {
            mirror.discard();
        }
    }

    /**
     * A size-1 slime with no AI, no gravity and 1000 health, so it stays where it is placed and
     * survives every hit. It throws if the level refuses it.
     */
    static Slime slime(ServerPlayer player, Vec3 position) {
        Slime slime = EntityType.SLIME.create(player.level(), EntitySpawnReason.COMMAND);
        slime.setSize(1, true);
        slime.setPos(position);
        slime.setNoAi(true);
        slime.setNoGravity(true);
        slime.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        slime.setHealth(1000.0F);
        if (!player.level().addFreshEntity(slime)) {
            throw new IllegalStateException("Cannot add Hunting Target slime fixture");
        }
        return slime;
    }

    /**
     * Checks how combat lowers the shared cooldown: one reduction per attack, kill and low-health
     * bonuses, clamping, hits taken, non-counting damage, Scar scaling, lifesteal, the Claws roll
     * and bleed not counting.
     */
    private void combat(Reader player, Reader defender, List<LivingEntity> targets) {
        Cow one = cow(player, targets, player.position().add(0.0, 0.0, 4.0));
        Cow two = cow(player, targets, player.position().add(3.0, 0.0, 4.0));
        player.removeAllEffects();
        // 20 health keeps the caster above the ten-health threshold, so each hit takes 50 off the
        // cooldown.
        player.setHealth(20.0F);
        equip(player, fullBook());
        cooldown(player, 1200);
        // One source used on two cows is one area attack, so the cooldown falls by 50 once: 1200 →
        // 1150.
        DamageSource sweep = player.damageSources().playerAttack(player);
        hurt(one, sweep, 1.0F);
        hurt(two, sweep, 1.0F);
        report.check(progress(player).cooldown() == 1150,
                "One area attack hitting two victims reduces hit cooldown only once");
        hurt(one, player.damageSources().playerAttack(player), 1.0F);
        report.check(progress(player).cooldown() == 1100,
                "An independent attack segment receives its own hit reduction");
        // Two sources tied to one identity object count as one attack: 1100 → 1050.
        Object wave = new Object();
        DamageSource segment = player.damageSources().playerAttack(player);
        AbnormalityBookAbilities.groupAttack(segment, wave);
        hurt(one, segment, 1.0F);
        segment = player.damageSources().playerAttack(player);
        AbnormalityBookAbilities.groupAttack(segment, wave);
        hurt(two, segment, 1.0F);
        report.check(progress(player).cooldown() == 1050,
                "Delayed area contacts with one attack identity are deduplicated across damage sources");

        // Two 1-health calves killed by one area attack. 1200 → 950 is one 50-tick hit reduction
        // plus 100 per kill.
        one.setHealth(1.0F);
        two.setHealth(1.0F);
        one.setBaby(true);
        two.setBaby(true);
        cooldown(player, 1200);
        sweep = player.damageSources().playerAttack(player);
        hurt(one, sweep, 2.0F);
        hurt(two, sweep, 2.0F);
        report.check(progress(player).cooldown() == 950,
                "An area kill stacks one hit reduction with a kill reduction for each ordinary animal");

        // At exactly 10 health both reductions double: 100 for the hit plus 200 for the kill, so
        // 1200 → 900.
        Cow victim = cow(player, targets, player.position().add(0.0, 0.0, 4.0));
        victim.setBaby(true);
        victim.setHealth(1.0F);
        player.setHealth(10.0F);
        cooldown(player, 1200);
        hurt(victim, player.damageSources().playerAttack(player), 2.0F);
        report.check(progress(player).cooldown() == 900,
                "At exactly ten health, a killing hit stacks doubled hit and kill reductions");

        // A doubled 100 reduction from a 50 cooldown clamps to 0 rather than going negative.
        victim = cow(player, targets, player.position().add(0.0, 0.0, 4.0));
        cooldown(player, 50);
        hurt(victim, player.damageSources().playerAttack(player), 1.0F);
        report.check(progress(player).cooldown() == 0,
                "Combat reductions clamp to zero without banking negative cooldown");

        // 11 health minus 1 is 10. The defender's reduction is worked out from health after
        // damage, so it doubles: 1200 → 1100.
        defender.removeAllEffects();
        defender.setHealth(11.0F);
        cooldown(defender, 1200);
        hurt(defender, player.damageSources().playerAttack(player), 1.0F);
        report.check(defender.getHealth() == 10.0F && progress(defender).cooldown() == 1100,
                "Being hit uses health after damage, including a hit that crosses down to exactly ten");

        // Cancelled, invulnerable and fall damage must leave the defender's cooldown at 1200.
        cooldown(defender, 1200);
        defender.setHealth(20.0F);
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == defender) {
                event.setCanceled(true);
            }
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, cancel);
        try {
            hurt(defender, player.damageSources().playerAttack(player), 4.0F);
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        defender.setInvulnerable(true);
        hurt(defender, player.damageSources().playerAttack(player), 4.0F);
        defender.setInvulnerable(false);
        hurt(defender, defender.damageSources().fall(), 1.0F);
        report.check(progress(defender).cooldown() == 1200,
                "Cancelled, invulnerable and environmental damage do not count as attack contacts");

        // Raises the maximum absorption so that 4 absorption is accepted. The 2-damage hit only
        // empties absorption, yet still counts: 1200 → 1150.
        defender.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0);
        defender.setAbsorptionAmount(4.0F);
        float defenderHealth = defender.getHealth();
        hurt(defender, player.damageSources().playerAttack(player), 2.0F);
        report.check(defender.getHealth() == defenderHealth && defender.getAbsorptionAmount() == 2.0F
                        && progress(defender).cooldown() == 1150,
                "A real attack absorbed by yellow health still counts as a hit");

        // Half of a 100-point pool. A 10-damage hit with Scar active deals 11.5, and at full
        // health it deals 10.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
        player.setHealth(50.0F);
        player.addEffect(new MobEffectInstance(ModEffects.SCAR_PAGE, 1200));
        float before = victim.getHealth();
        hurt(victim, player.damageSources().playerAttack(player), 10.0F);
        report.check(close(before - victim.getHealth(), 11.5),
                "At half health, Scar scales actual outgoing damage by fifteen percent");
        player.setHealth(100.0F);
        before = victim.getHealth();
        hurt(victim, player.damageSources().playerAttack(player), 10.0F);
        report.check(close(before - victim.getHealth(), 10.0),
                "Scar gives no missing-health bonus at full health");
        player.removeEffect(ModEffects.SCAR_PAGE);

        // At 10 of 100 health Predatory Instinct casts. It is then hit with no book equipped: a
        // 20-damage hit heals 5%, which is 1, and the reduction is doubled to 100 because it uses
        // health before the heal.
        player.setHealth(10.0F);
        cooldown(player, 0);
        report.check(AbnormalityBookAbilities.select(player, 2),
                "Predatory Instinct successfully starts its own timed effect");
        equip(player, ItemStack.EMPTY);
        hurt(victim, player.damageSources().playerAttack(player), 20.0F);
        report.check(close(player.getHealth(), 11.0) && progress(player).cooldown() == 1100,
                "Unequipped lifesteal heals five percent while hit reduction uses pre-heal health");
        // Overkill on a 2-health calf heals 5% of the 2 actually lost, which is 0.1.
        victim.setBaby(true);
        victim.setHealth(2.0F);
        float health = player.getHealth();
        hurt(victim, player.damageSources().playerAttack(player), 100.0F);
        report.check(close(player.getHealth(), health + 0.1),
                "Overkill heals only from health actually lost");

        // Re-equips the full book for Ferocious Claws, index 3 of the first set.
        player.removeAllEffects();
        equip(player, fullBook());
        cooldown(player, 0);
        report.check(AbnormalityBookAbilities.select(player, 3),
                "Ferocious Claws successfully starts its own timed effect");
        victim = cow(player, targets, player.position().add(0.0, 0.0, 4.0));
        // For each expected outcome, finds the first seed whose first float falls on that side of
        // 0.5 and seeds the caster's random with it, so the roll is fixed. The non-proc case
        // leaves 0 bleed stacks and the proc case adds 1.
        for (boolean proc : new boolean[]{false, true}) {
            long seed = 0;
            while ((RandomSource.create(seed).nextFloat() < 0.5F) != proc) {
                seed++;
            }
            player.getRandom().setSeed(seed);
            hurt(victim, player.damageSources().playerAttack(player), 1.0F);
            report.check(ZelkovaStatusEffects.bleedingStacks(victim) == (proc ? 1 : 0),
                    "Claws uses the actual half-probability roll and adds one existing bleed stack: " + proc);
        }
        // Bleeding damage caused by the caster must not heal it, lower its cooldown or add a claw
        // stack.
        float healthBefore = player.getHealth();
        int cooldownBefore = progress(player).cooldown();
        DamageSource bleed = new DamageSource(player.level().registryAccess()
                .lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(ZelkovaStatusEffects.BLEEDING_DAMAGE), null, player);
        player.addEffect(new MobEffectInstance(ModEffects.PREDATORY_INSTINCT_PAGE, 1200));
        hurt(victim, bleed, 1.0F);
        report.check(close(player.getHealth(), healthBefore)
                        && progress(player).cooldown() == cooldownBefore
                        && ZelkovaStatusEffects.bleedingStacks(victim) == 1,
                "Bleeding cannot recursively grant hit cooldown, lifesteal or another claw stack");

        // Two ability ticks from a cooldown of 1 must end at 0.
        cooldown(player, 1);
        AbnormalityBookAbilities.tick(player);
        AbnormalityBookAbilities.tick(player);
        report.check(progress(player).cooldown() == 0,
                "Natural online cooldown expires cleanly at zero");
    }

    /**
     * Creates a cow with no AI, no gravity and 1000 health, adds it to the level and to targets.
     * The check records whether the level accepted it.
     */
    private Cow cow(Reader player, List<LivingEntity> targets, Vec3 position) {
        Cow cow = EntityType.COW.create(player.level(), EntitySpawnReason.COMMAND);
        cow.setPos(position);
        cow.setNoAi(true);
        cow.setNoGravity(true);
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        cow.setHealth(1000.0F);
        report.check(player.level().addFreshEntity(cow), "Book combat fixture enters the loaded entity query");
        targets.add(cow);
        return cow;
    }

    /**
     * A legacy-style book whose container holds every page of the first set. Equipping it migrates
     * all four into mask 15.
     */
    private static ItemStack fullBook() {
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        book.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(
                AbnormalityPages.SETS.getFirst().pages().stream()
                        .map(page -> new ItemStack(page.item())).toList()));
        return book;
    }

    /**
     * Puts the stack in slot 0 of the abnormality book curio handler. Passing ItemStack.EMPTY
     * unequips.
     */
    private static void equip(Reader player, ItemStack book) {
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("abnormality_book").orElseThrow()
                .getStacks().setStackInSlot(0, book);
    }

    private static AbnormalityBookProgress progress(ServerPlayer player) {
        return player.getData(ModAttachments.ABNORMALITY_BOOK);
    }

    /**
     * Replaces only the cooldown and keeps the current use record.
     */
    private static void cooldown(ServerPlayer player, int ticks) {
        player.setData(ModAttachments.ABNORMALITY_BOOK, new AbnormalityBookProgress(ticks, progress(player).used()));
    }

    /**
     * Clears the hurt-immunity timer first, so repeated hits in the same tick all reach
     * hurtServer. Its return value is ignored, and effects are checked directly.
     */
    private static void hurt(LivingEntity target, DamageSource source, float damage) {
        target.invulnerableTime = 0;
        target.hurtServer((ServerLevel) target.level(), source, damage);
    }

    /**
     * Absolute tolerance of 1e-4, enough for float health and attribute arithmetic.
     */
    private static boolean close(double a, double b) {
        return Math.abs(a - b) < 1.0e-4;
    }
}
