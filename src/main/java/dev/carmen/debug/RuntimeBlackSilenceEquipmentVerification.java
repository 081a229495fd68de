/*
 * Runs in-game checks of the Black Silence mask, the space gloves, the finale invitation and the
 * Argalia encounter, and sends every outcome to the shared report through check. verify drives the
 * main mask lifecycle on fake players: enchanting, the invitation, purchases against full
 * inventories, worn armor bonuses, save and load, tosses, reset and grant revocation, and death
 * and cloning. verifyCurios first runs the death-retention pass and then repeats the lifecycle for
 * a mask worn in the Curios mask slot. Shared helpers build a fixed prerequisite progress record,
 * send the Black Silence purchase action and count masks in a player's inventory. The larger
 * scenarios create their own fake players and, in finally blocks, log them out, forget their data
 * and discard them, and they restore any game rule, health or position they changed.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.combat.MeleeRange;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.BlackSilenceJump;
import dev.carmen.core.boss.ArgaliaBossRules;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.BlackSilenceMaskGrants;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.GlovesEquipment;
import dev.carmen.core.player.MaskCurios;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.core.shop.ShopManager;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.item.FinaleInvitationItem;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Holds no state besides the report, so the checks can be run in any order as long as each
 * scenario's own cleanup completes.
 */
final class RuntimeBlackSilenceEquipmentVerification {
    /**
     * Receives every result; this class only writes to it and never reads anything back.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeBlackSilenceEquipmentVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Forwards to the report so call sites stay short; what happens on a false condition is
     * decided by the report, not here.
     */
    private void check(boolean condition, String message) {
        report.check(condition, message);
    }

    /**
     * Compares the mask with a plain diamond helmet for every registered enchantment, on both the
     * book path (supportsEnchantment) and the table path (isPrimaryItem), and requires the gloves
     * and every Roland weapon to accept none. It then uses real AnvilMenu and EnchantmentMenu
     * clicks to show that the soulbound click filter lets the mask into the first input slot but
     * not into other slots.
     */
    private void verifyEnchanting(ServerLevel level) {
        var mask = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
        var helmet = new ItemStack(Items.DIAMOND_HELMET);
        var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // The mask must be enchantable yet have no durability, so enchanting cannot make it a
        // damageable item.
        check(mask.isEnchantable() && !mask.isDamageableItem(), "Mask accepts enchanting without adding durability");
        enchantments.listElements().forEach(enchantment -> {
            check(mask.supportsEnchantment(enchantment) == helmet.supportsEnchantment(enchantment),
                    "Mask matches helmet book compatibility: " + enchantment.key());
            check(enchantment.value().isPrimaryItem(mask) == enchantment.value().isPrimaryItem(helmet),
                    "Mask matches helmet table compatibility: " + enchantment.key());
            // Builds a fresh stack for the gloves and for each entry of ROLAND_WEAPONS on every
            // enchantment, so no earlier enchanting can change the result.
            check(!new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()).supportsEnchantment(enchantment)
                    && ModItems.ROLAND_WEAPONS.values().stream()
                            .noneMatch(item -> new ItemStack(item.get()).supportsEnchantment(enchantment)),
                    "Other Roland equipment remains ineligible: " + enchantment.key());
        });

        // A random UUID keeps this fake player apart from the others created in the same run.
        var user = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Mask-Enchant]"));
        var pickup = ContainerInput.PICKUP;
        // In the anvil, slot 0 is the left input, slot 1 the right input and slot 2 the result;
        // the container id only has to be unique to this menu.
        var anvil = new AnvilMenu(1, user.getInventory());
        anvil.setCarried(mask.copy());
        // Button 0 with PICKUP places the carried stack into slot 0. The check needs both the item
        // in the slot and an empty cursor, which shows the click was carried out rather than
        // intercepted.
        anvil.clicked(0, 0, pickup, user);
        check(anvil.getSlot(0).getItem().is(mask.getItem()) && anvil.getCarried().isEmpty(),
                "Bound mask can enter anvil input through actual container click");
        var protection = enchantments.getOrThrow(Enchantments.PROTECTION);
        var book = new ItemStack(Items.ENCHANTED_BOOK);
        // The Protection IV book goes straight into slot 1 without a click, and createResult
        // computes the output, so only the mask's compatibility decides whether slot 2 carries
        // level 4.
        book.enchant(protection, 4);
        anvil.getSlot(1).set(book);
        anvil.createResult();
        check(anvil.getSlot(2).getItem().getEnchantments().getLevel(protection) == 4,
                "Anvil produces a protection-enchanted mask");

        // Slot 0 of the enchanting table is the item slot; container id 2 keeps it apart from the
        // anvil.
        var table = new EnchantmentMenu(2, user.getInventory());
        table.setCarried(mask.copy());
        table.clicked(0, 0, pickup, user);
        check(table.getSlot(0).getItem().is(mask.getItem()), "Bound mask can enter enchanting table");
        // The cursor is reloaded because the first click emptied it. blocksClick returning true
        // for slot 1 means the mask can be enchanted but cannot be used up as the anvil's
        // sacrifice input.
        anvil.setCarried(mask.copy());
        check(SoulboundItems.blocksClick(anvil, 1, 0, pickup, user),
                "Mask cannot be consumed as anvil secondary input");
        // Unlike the mask, the gloves must be refused even from the table's item slot.
        table.setCarried(new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        check(SoulboundItems.blocksClick(table, 0, 0, pickup, user),
                "Gloves remain blocked from enchanting input");
    }

    /**
     * Three fake players: player goes through the whole lifecycle, other owns a separate mask and
     * later receives a revoked copy, and clone receives NBT loads and death clones. The order
     * matters, because later steps rely on the purchased snapshot, the renamed mask and the
     * externalCopy taken before reset.
     */
    void verify(ServerLevel level) {
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Mask]"));
        var other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Mask-Other]"));
        var clone = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Mask-Clone]"));
        try {
            verifyEnchanting(level);
            verifyFinaleInvitation(level);
            // Progress with 1000 light fragments, both milestones, five purchased skills and the
            // pianist defeat, which every Black Silence purchase below starts from.
            var prereqs = prerequisites();
            PlayerDataManager.set(player, prereqs);
            // The base values are read after a refresh; verifyPassive later expects the modified
            // values to be exactly 1.3 times these bases.
            AbilityManager.refresh(player);
            var baseSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED).getBaseValue();
            var baseAttackSpeed = player.getAttribute(Attributes.ATTACK_SPEED).getBaseValue();
            // The badge stays in slot 0 and a carved pumpkin on the head, then slots 1 to 35 are
            // filled with stone so the 36-slot main inventory has no free slot.
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            for (var slot = 1; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            // The first purchase must fail and leave progress, and therefore the currency balance,
            // exactly equal to prereqs.
            purchase(player);
            check(PlayerDataManager.get(player).equals(prereqs) && !BlackSilenceEquipment.hasItem(player),
                    "Full inventory rejects mask skill without spending or granting eligibility");
            // With only slot 1 free, the check still expects unchanged data and an empty slot 1,
            // so the grant is all or nothing and needs more than one free slot.
            player.getInventory().setItem(1, ItemStack.EMPTY);
            purchase(player);
            check(PlayerDataManager.get(player).equals(prereqs)
                    && player.getInventory().getItem(1).isEmpty(),
                    "One free slot cannot partially grant the mask and invitation or spend currency");
            // Freeing slot 2 as well lets the purchase succeed; the mask is expected in slot 1.
            player.getInventory().setItem(2, ItemStack.EMPTY);
            purchase(player);

            var mask = player.getInventory().getItem(1);
            // The expected balance comes from the catalog: 1000 minus the black_silence cost in
            // light_fragment, so a cost of 300 would have to leave exactly 700.
            check(mask.is(ModItems.BLACK_SILENCE_MASK.get())
                            && PlayerDataManager.get(player).hasSkill("carmen:black_silence")
                            && PlayerDataManager.get(player).balance("carmen:light_fragment")
                            == prereqs.balance("carmen:light_fragment")
                            - CatalogLoader.current().skills().get("carmen:black_silence")
                                    .cost().get("carmen:light_fragment"),
                    "Black Silence atomically grants its mask and spends the configured cost");
            // The pumpkin is still on the head, so the purchase puts the mask in the inventory and
            // never swaps out worn head equipment.
            check(player.getItemBySlot(EquipmentSlot.HEAD).is(Items.CARVED_PUMPKIN),
                    "Purchase preserves the player's existing head equipment");
            // Runs while the mask is still in the inventory, so all passive effects checked there
            // come from the learned skill alone.
            verifyPassive(player, other, baseSpeed, baseAttackSpeed);
            // Stack size 1, no durability, equippable in HEAD, and damageOnHurt false so hits
            // never wear it.
            check(mask.getMaxStackSize() == 1 && !mask.isDamageableItem()
                            && mask.get(DataComponents.EQUIPPABLE).slot() == EquipmentSlot.HEAD
                            && !mask.get(DataComponents.EQUIPPABLE).damageOnHurt(),
                    "Mask is a single non-durable head item");

            // Snapshot of the learned progress; a second purchase must leave it unchanged and the
            // inventory must still hold exactly one mask.
            var purchased = PlayerDataManager.get(player);
            purchase(player);
            check(PlayerDataManager.get(player).equals(purchased) && countMasks(player) == 1,
                    "Duplicate skill purchase cannot mint another mask");
            // Baselines taken while the pumpkin is worn; every later armor check is an exact
            // offset from these two values.
            var armor = player.getAttributeValue(Attributes.ARMOR);
            var toughness = player.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            // A mask that is only carried must not set the equipped state or the MASK_EQUIPPED
            // attachment.
            BlackSilenceEquipment.refresh(player);
            check(!BlackSilenceEquipment.isEquipped(player) && !player.getData(ModAttachments.MASK_EQUIPPED),
                    "Inventory mask grants no equipment state");
            player.getInventory().setItem(1, ItemStack.EMPTY);
            // The same stack moves to HEAD. Refreshing twice shows the modifiers are replaced
            // rather than added again, so the bonus stays at exactly +3 and not +6.
            player.setItemSlot(EquipmentSlot.HEAD, mask);
            BlackSilenceEquipment.refresh(player);
            BlackSilenceEquipment.refresh(player);
            check(BlackSilenceEquipment.isEquipped(player) && player.getData(ModAttachments.MASK_EQUIPPED)
                            && player.getAttributeValue(Attributes.ARMOR) == armor + 3.0
                            && player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == toughness + 3.0,
                    "Learned head mask supplies exactly three armor and three toughness without stacking on refresh");
            // Gloves in the offhand add their own +3 through GlovesEquipment, giving +6 armor and
            // +6 toughness in total.
            player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            GlovesEquipment.refresh(player);
            check(player.getAttributeValue(Attributes.ARMOR) == armor + 6.0
                            && player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == toughness + 6.0,
                    "The head mask and offhand space gloves combine to six armor and six toughness");
            // The gloves are removed and the progress is swapped back to the unlearned prereqs
            // while the mask stays on the head, so the armor must drop back to the baselines.
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            GlovesEquipment.refresh(player);
            PlayerDataManager.set(player, prereqs);
            BlackSilenceEquipment.refresh(player);
            check(!BlackSilenceEquipment.isEquipped(player)
                            && player.getAttributeValue(Attributes.ARMOR) == armor
                            && player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == toughness,
                    "Head slot alone cannot grant mask effects without the learned skill");
            // Learned progress is restored so the mask is equipped again before the save test.
            PlayerDataManager.set(player, purchased);
            BlackSilenceEquipment.refresh(player);

            // The custom name makes the stack easy to tell apart. externalCopy is taken now,
            // before any reset, so it keeps the grant generation that a reset later revokes.
            mask.set(DataComponents.CUSTOM_NAME, Component.literal("Retained mask"));
            var externalCopy = mask.copy();
            // The player is written into a TagValueOutput and read back into clone; DISCARDING
            // ignores problems during this round trip.
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            clone.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    saved.buildResult()));
            BlackSilenceEquipment.refresh(clone);
            check(BlackSilenceEquipment.isEquipped(clone)
                            && ItemStack.isSameItemSameComponents(mask, clone.getItemBySlot(EquipmentSlot.HEAD)),
                    "Player NBT preserves learned eligibility, equipped mask and its origin components");
            // onDroppedByPlayer returning false means the Q and Ctrl-Q drop is refused; isBound
            // confirms the soulbound marking.
            check(!mask.onDroppedByPlayer(player) && SoulboundItems.isBound(mask),
                    "Mask rejects direct Q and Ctrl-Q drops");

            // The head is emptied and slot 1 refilled with stone, so a returned mask has no slot
            // to go to. Creative mode covers a toss from the creative cursor.
            player.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
            player.getInventory().setItem(1, new ItemStack(Items.STONE, 64));
            player.setGameMode(GameType.CREATIVE);
            // Simulates a cursor toss with an ItemEntity holding a copy. The toss handler must
            // cancel the event and queue the stack in the RETURNED_GLOVES attachment, which holds
            // masks as well as gloves.
            var tossEntity = new ItemEntity(level, 0, 0, 0, mask.copy());
            var toss = new ItemTossEvent(tossEntity, player);
            NeoForge.EVENT_BUS.post(toss);
            // With the inventory still full, returnPending cannot place the mask, so it must stay
            // as the single queued entry.
            SoulboundItems.returnPending(player);
            check(toss.isCanceled() && player.getData(ModAttachments.RETURNED_GLOVES).size() == 1,
                    "Creative full-inventory cursor toss is retained in the existing return queue");
            // Once slot 1 is free the queued mask returns there with identical components and the
            // queue empties, so it is returned only once.
            player.getInventory().setItem(1, ItemStack.EMPTY);
            SoulboundItems.returnPending(player);
            check(ItemStack.isSameItemSameComponents(mask, player.getInventory().getItem(1))
                            && player.getData(ModAttachments.RETURNED_GLOVES).isEmpty(),
                    "Pending mask returns once with its name and origin unchanged");
            // The toss entity is discarded so it does not outlive the check.
            tossEntity.discard();
            player.setGameMode(GameType.SURVIVAL);

            // A mask claimed by other goes into the player's slot 2. Reset must still take it from
            // the player's inventory while the ledger leaves it valid for other.
            var foreign = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
            BlackSilenceMaskGrants.bindIfUnclaimed(other, foreign);
            player.getInventory().setItem(2, foreign);
            // Copies of the player's mask go to the ender chest, the head, the cursor and the
            // return queue (next to gloves), so reset has every storage place to deal with.
            player.getEnderChestInventory().setItem(0, mask.copy());
            player.setItemSlot(EquipmentSlot.HEAD, mask.copy());
            player.containerMenu.setCarried(mask.copy());
            player.setData(ModAttachments.RETURNED_GLOVES,
                    List.of(mask.copy(), new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get())));
            // Reset must refuse while the cursor or the return queue holds items, and progress
            // must stay equal to purchased.
            check(!PlayerDataManager.reset(player) && PlayerDataManager.get(player).equals(purchased),
                    "Reset rejects cursor and pending items without changing progress");
            // Clearing the cursor and queue and adding gloves in slot 3 gives reset what it needs
            // to succeed.
            player.containerMenu.setCarried(ItemStack.EMPTY);
            player.setData(ModAttachments.RETURNED_GLOVES, List.of());
            player.getInventory().setItem(3, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            check(PlayerDataManager.reset(player), "A learned mask skill can be reset normally");
            // Speed must be back within 1e-6 of the base, and the extra jump must no longer work.
            check(!player.hasEffect(ModEffects.BLACK_SILENCE)
                            && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0e-6
                            && !BlackSilenceJump.jump(player),
                    "Reset removes the combined passive, speed bonus and extra jump");
            check(player.getInventory().getItem(1).isEmpty()
                            && player.getInventory().getItem(3).isEmpty(),
                    "Reset reclaims both masks and gloves");
            // Covers the worn, cursor, ender chest and queue copies together with the synced flag
            // and both armor bonuses, all right after the reset call.
            check(player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                            && player.containerMenu.getCarried().isEmpty()
                            && player.getEnderChestInventory().getItem(0).isEmpty()
                            && player.getData(ModAttachments.RETURNED_GLOVES).stream()
                            .noneMatch(s -> s.is(ModItems.BLACK_SILENCE_MASK.get()))
                            && !player.getData(ModAttachments.MASK_EQUIPPED)
                            && player.getAttributeValue(Attributes.ARMOR) == armor
                            && player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == toughness,
                    "Reset immediately clears owned head, cursor, ender storage and queue masks plus both equipment bonuses");
            check(player.getInventory().getItem(2).isEmpty(),
                    "Reset also reclaims legacy transferred exclusive items in personal inventory");
            // The grant ledger is encoded to JSON and parsed back, so the generation data must
            // survive the round trip. The restored copy revokes externalCopy but not other's
            // foreign mask.
            var ledger = BlackSilenceMaskGrants.get(level.getServer());
            var encoded = BlackSilenceMaskGrants.CODEC.encodeStart(JsonOps.INSTANCE, ledger).getOrThrow();
            var restored = BlackSilenceMaskGrants.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
            check(restored.isRevoked(externalCopy) && !restored.isRevoked(foreign),
                    "Persisted grant generations revoke only the reset player's old masks");
            // The old copy in another player's slot 0 is removed on that player's refresh, so
            // revocation follows the stack whoever holds it.
            other.getInventory().setItem(0, externalCopy.copy());
            BlackSilenceEquipment.refresh(other);
            check(other.getInventory().getItem(0).isEmpty(),
                    "Previously stored or transferred old mask disappears when returned to any player's inventory");
            // After clearing both slots and going back to prereqs, relearning mints a new mask.
            // The live ledger accepts it while still revoking externalCopy.
            player.getInventory().setItem(2, ItemStack.EMPTY);
            player.getInventory().setItem(1, ItemStack.EMPTY);
            PlayerDataManager.set(player, prereqs);
            purchase(player);
            var replacement = player.getInventory().getItem(1);
            check(replacement.is(ModItems.BLACK_SILENCE_MASK.get())
                            && !ledger.isRevoked(replacement)
                            && ledger.isRevoked(externalCopy),
                    "Relearning grants a current mask without reactivating an old mask kept in storage");

            // Both inventories are cleared before a death is simulated, so the one mask the player
            // holds afterwards can only come from the drop handling. The LivingDropsEvent carries
            // the replacement as the only drop.
            player.getInventory().clearContent();
            clone.getInventory().clearContent();
            var deathEntity = new ItemEntity(level, 0, 0, 0, replacement.copy());
            var drops = new ArrayList<ItemEntity>();
            drops.add(deathEntity);
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(
                    player, player.damageSources().generic(), drops, false));
            // Attachments are copied first and then the Clone event with wasDeath true is posted;
            // the clone must end with exactly one mask in slot 0 with the replacement's grant
            // components.
            clone.copyAttachmentsFrom(player, true);
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, player, true));
            check(drops.isEmpty() && countMasks(player) == 1 && countMasks(clone) == 1
                            && ItemStack.isSameItemSameComponents(
                            replacement, clone.getInventory().getItem(0)),
                    "Death filtering and clone restore preserve exactly one mask and its grant components");
            // The drop entity was created only for the event and is discarded here.
            deathEntity.discard();
        } finally {
            // Runs even after a failure: drops ability and player-data state for each fake player,
            // then removes the entity.
            for (var p : List.of(player, other, clone)) {
                AbilityManager.logout(p);
                PlayerDataManager.forget(p);
                p.discard();
            }
        }
    }

    /**
     * Runs the death-retention pass first, then uses a real Curios menu on a fresh fake player.
     * clone shares the player's GameProfile, so ownership and grant checks treat it as the same
     * person.
     */
    void verifyCurios(ServerLevel level) {
        verifyVanishingRetention(level);
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Mask-Curio]"));
        var clone = new FakePlayer(level, player.getGameProfile());
        try {
            // loadDatapacks applies the slot definitions, so the mask slot type must exist with
            // exactly one slot.
            var inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            inventory.loadDatapacks();
            var handler = inventory.getStacksHandler("mask").orElseThrow();
            var stacks = handler.getStacks();
            check(stacks.getSlots() == 1, "Player data defines one mask accessory slot");
            // Prerequisites only, so Black Silence is not learned at first; the badge goes in slot
            // 0 as in the other scenarios.
            PlayerDataManager.set(player, prerequisites());
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // The candidate carries Protection IV, Curse of Binding, Curse of Vanishing and a
            // name, so each later comparison of components checks that none of them is lost.
            var candidate = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
            var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            var protection = enchantments.getOrThrow(Enchantments.PROTECTION);
            candidate.enchant(protection, 4);
            candidate.enchant(enchantments.getOrThrow(Enchantments.BINDING_CURSE), 1);
            candidate.enchant(enchantments.getOrThrow(Enchantments.VANISHING_CURSE), 1);
            candidate.set(DataComponents.CUSTOM_NAME, Component.literal("Accessory mask"));
            // Opens the Curios container by registry id with container id 7 and makes it the
            // player's containerMenu, so clicks go through that menu.
            var menu = BuiltInRegistries.MENU.getValue(Identifier.parse("curios:curios_container"))
                    .create(7, player.getInventory());
            player.containerMenu = menu;
            // Looks up the menu index of the slot that MaskCurios treats as this player's personal
            // mask slot for the candidate.
            var maskSlot = menu.slots.stream()
                    .filter(slot -> MaskCurios.personalMaskSlot(slot, player, candidate))
                    .findFirst().orElseThrow().index;
            // A PICKUP click places the carried candidate; an empty cursor and matching components
            // in handler slot 0 show it went in unchanged.
            menu.setCarried(candidate.copy());
            menu.clicked(maskSlot, 0, ContainerInput.PICKUP, player);
            check(menu.getCarried().isEmpty()
                            && ItemStack.isSameItemSameComponents(candidate, stacks.getStackInSlot(0)),
                    "Real Curios menu accepts the bound enchanted mask without changing its components");
            check(!stacks.isItemValid(0, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get())),
                    "The mask slot does not accept space gloves");
            // Wearing the mask as an accessory gives nothing until the skill is learned.
            BlackSilenceEquipment.refresh(player);
            check(!BlackSilenceEquipment.isEquipped(player),
                    "Accessory wearing still requires Black Silence");

            // Purchasing with the mask already worn must not add another one to the inventory
            // (count 0) and must claim the worn mask for this player.
            purchase(player);
            var learned = PlayerDataManager.get(player);
            var mask = stacks.getStackInSlot(0).copy();
            check(learned.hasSkill("carmen:black_silence") && countMasks(player) == 0
                            && BlackSilenceMaskGrants.belongsToOrUnclaimed(player, mask),
                    "Learning reuses and claims the accessory mask instead of granting another one");
            // As an accessory the mask turns on the equipped state and synced flag, but armor,
            // toughness and enchantment protection stay at 0, so its Protection IV counts for
            // nothing here.
            BlackSilenceEquipment.refresh(player);
            check(BlackSilenceEquipment.isEquipped(player)
                            && player.getData(ModAttachments.MASK_EQUIPPED)
                            && player.getAttributeValue(Attributes.ARMOR) == 0.0
                            && player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == 0.0
                            && EnchantmentHelper.getDamageProtection(
                            level, player, player.damageSources().generic()) == 0.0F,
                    "Accessory mask enables special effects and synced state without armor, toughness or Protection");
            // A separate helmet with Protection II must give exactly 2.0, so only the helmet's own
            // enchantment counts while the mask sits in the accessory slot.
            var helmet = new ItemStack(Items.DIAMOND_HELMET);
            helmet.enchant(protection, 2);
            player.setItemSlot(EquipmentSlot.HEAD, helmet);
            check(EnchantmentHelper.getDamageProtection(
                            level, player, player.damageSources().generic()) == 2.0F,
                    "An independently worn helmet retains its own enchantment without adding the accessory enchantment");
            // Turning the slot inactive removes the effects; it is turned active again before the
            // next check.
            inventory.setSlotActive("mask", 0, false);
            BlackSilenceEquipment.refresh(player);
            check(!BlackSilenceEquipment.isEquipped(player),
                    "Inactive accessory slots grant no mask effects");
            inventory.setSlotActive("mask", 0, true);
            // Hiding the render only affects the model; the effects stay, and the render flag is
            // turned back on afterwards.
            handler.getRenders().set(0, false);
            BlackSilenceEquipment.refresh(player);
            check(BlackSilenceEquipment.isEquipped(player),
                    "Hiding the accessory model does not disable its special effects");
            handler.getRenders().set(0, true);

            // Clicking the slot again moves the mask to the cursor even though it has Curse of
            // Binding.
            menu.clicked(maskSlot, 0, ContainerInput.PICKUP, player);
            check(stacks.getStackInSlot(0).isEmpty()
                            && ItemStack.isSameItemSameComponents(mask, menu.getCarried()),
                    "Accessory mask can be removed even with Curse of Binding");
            menu.setCarried(ItemStack.EMPTY);
            // The same mask worn in HEAD gives 3 armor and 3 toughness plus its Protection IV, so
            // the protection is 4.0 and the helmet is no longer worn.
            player.setItemSlot(EquipmentSlot.HEAD, mask.copy());
            BlackSilenceEquipment.refresh(player);
            check(player.getAttributeValue(Attributes.ARMOR) == 3.0
                            && player.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == 3.0
                            && EnchantmentHelper.getDamageProtection(
                            level, player, player.damageSources().generic()) == 4.0F,
                    "Moving the same mask back to HEAD restores its armor and original enchantment effects");

            // The helmet goes back on the head and a copy of the mask goes to main inventory index
            // 9; the search finds the menu slot backed by that index.
            player.setItemSlot(EquipmentSlot.HEAD, helmet);
            player.getInventory().setItem(9, mask.copy());
            var personalSlot = menu.slots.stream()
                    .filter(slot -> slot.container == player.getInventory()
                            && slot.getSlotIndex() == 9)
                    .findFirst().orElseThrow().index;
            // QUICK_MOVE from the personal slot must send the mask to the accessory slot, because
            // the head is taken.
            menu.clicked(personalSlot, 0, ContainerInput.QUICK_MOVE, player);
            check(player.getInventory().getItem(9).isEmpty()
                            && stacks.getStackInSlot(0).is(mask.getItem()),
                    "Shift-click equips the accessory mask when the head slot is occupied");
            // The refresh must delete both named modifiers, not just set them to zero, once the
            // mask leaves HEAD.
            BlackSilenceEquipment.refresh(player);
            check(player.getAttribute(Attributes.ARMOR).getModifier(
                            Identifier.parse("carmen:black_silence_mask.armor")) == null
                            && player.getAttribute(Attributes.ARMOR_TOUGHNESS).getModifier(
                            Identifier.parse("carmen:black_silence_mask.toughness")) == null,
                    "Moving from HEAD to accessory removes both old mask attribute modifiers");

            // Save and load into clone must keep the mask in the accessory slot with identical
            // components, and the clone must count as equipped.
            var saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            clone.load(TagValueInput.create(
                    ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
            BlackSilenceEquipment.refresh(clone);
            check(BlackSilenceEquipment.isEquipped(clone)
                            && MaskCurios.contains(clone, stack ->
                            ItemStack.isSameItemSameComponents(mask, stack)),
                    "Save/load retains accessory position, enchantments, custom name and grant provenance");

            // Posts a death for the player with an empty drop list; with the mask held in Curios
            // it must stay empty.
            var drops = new ArrayList<ItemEntity>();
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(
                    player, player.damageSources().generic(), drops, false));
            clone.copyAttachmentsFrom(player, true);
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, player, true));
            // Reads the mask handler of the clone after the Clone event; it must hold the mask
            // while the clone's inventory holds none.
            var restored = CuriosApi.getCuriosInventory(clone).orElseThrow()
                    .getStacksHandler("mask").orElseThrow().getStacks();
            check(drops.isEmpty() && ItemStack.isSameItemSameComponents(mask, restored.getStackInSlot(0))
                            && countMasks(clone) == 0,
                    "Curios death retention keeps exactly one accessory mask even with Curse of Vanishing");
            // Gloves in slot 0 complete what reset requires; the message includes
            // missingForReset's text for diagnosis.
            clone.getInventory().setItem(0, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            check(SoulboundItems.missingForReset(clone).getString().isEmpty(),
                    "Accessory reset fixture carries all required items: "
                            + SoulboundItems.missingForReset(clone).getString());
            // Reset on the clone must succeed with the mask only in the accessory slot, empty that
            // slot and end the equipped state.
            check(PlayerDataManager.reset(clone) && restored.getStackInSlot(0).isEmpty()
                            && !BlackSilenceEquipment.isEquipped(clone),
                    "Reset accepts a mask worn as an accessory and recalls it with its effects");
            // The original player object still holds a copy in its own accessory slot; after the
            // reset that copy is revoked and removed on refresh.
            BlackSilenceEquipment.refresh(player);
            check(stacks.getStackInSlot(0).isEmpty()
                            && !BlackSilenceEquipment.isEquipped(player),
                    "Revoked grant copies are also removed from another accessory inventory");
        } finally {
            for (var p : List.of(player, clone)) {
                AbilityManager.logout(p);
                PlayerDataManager.forget(p);
                p.discard();
            }
        }
    }

    /**
     * Turns keepInventory off so the real death-loot path runs, then checks four mask locations
     * one after another. The original rule value is restored in the outer finally.
     */
    private void verifyVanishingRetention(ServerLevel level) {
        var rule = GameRules.KEEP_INVENTORY;
        var keepInventory = level.getGameRules().get(rule);
        var enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        var vanishing = enchantments.getOrThrow(Enchantments.VANISHING_CURSE);
        try {
            level.getGameRules().set(rule, false, level.getServer());
            for (var location : List.of("inventory", "mainhand", "offhand", "head")) {
                // DeathPlayer gives access to the real dropAllDeathLoot; clone shares its profile.
                var player = new DeathPlayer(level);
                var clone = new FakePlayer(level, player.getGameProfile());
                var drops = new ArrayList<ItemEntity>();
                // Registered at LOWEST priority, so it collects only drops left after the other
                // handlers, and only for this player. It is registered per location and removed in
                // the inner finally.
                Consumer<LivingDropsEvent> observe = event -> {
                    if (event.getEntity() == player) drops.addAll(event.getDrops());
                };
                NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, observe);
                try {
                    // Learns Black Silence straight through SkillManager on the prerequisite data,
                    // without a network action or an inventory check.
                    PlayerDataManager.set(player,
                            SkillManager.purchase(CatalogLoader.current(), prerequisites(),
                            "carmen:black_silence").data());
                    // The mask combines Vanishing, Protection IV, Binding and a location-specific
                    // name, and is bound to this player before it is placed.
                    var mask = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
                    mask.enchant(vanishing, 1);
                    mask.enchant(enchantments.getOrThrow(Enchantments.PROTECTION), 4);
                    mask.enchant(enchantments.getOrThrow(Enchantments.BINDING_CURSE), 1);
                    mask.set(DataComponents.CUSTOM_NAME, Component.literal("Retained mask: " + location));
                    BlackSilenceMaskGrants.bindIfUnclaimed(player, mask);
                    // Anything but the three equipment names, here only "inventory", puts the mask
                    // in main inventory slot 9.
                    switch (location) {
                        case "mainhand" -> player.setItemSlot(EquipmentSlot.MAINHAND, mask.copy());
                        case "offhand" -> player.setItemSlot(EquipmentSlot.OFFHAND, mask.copy());
                        case "head" -> player.setItemSlot(EquipmentSlot.HEAD, mask.copy());
                        default -> player.getInventory().setItem(9, mask.copy());
                    }
                    // Gloves go in slot 1, and a vanishing-cursed diamond helmet in slot 2 serves
                    // as the control item that must disappear.
                    player.getInventory().setItem(1,
                            new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
                    var helmet = new ItemStack(Items.DIAMOND_HELMET);
                    helmet.enchant(vanishing, 1);
                    player.getInventory().setItem(2, helmet);

                    // After the death no drops may reach the observer, one mask must remain and
                    // the cursed helmet must be gone.
                    player.deathDrops();
                    check(drops.isEmpty() && countMasks(player) == 1
                                    && !player.getInventory().contains(
                                    stack -> stack.is(Items.DIAMOND_HELMET)),
                            "Real death loot retains the cursed mask while ordinary cursed equipment vanishes: "
                                    + location);
                    // Attachments and the Clone event carry the mask to the clone with the same
                    // components and an empty return queue.
                    clone.copyAttachmentsFrom(player, true);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, player, true));
                    check(countMasks(clone) == 1
                                    && clone.getInventory().contains(stack ->
                                    ItemStack.isSameItemSameComponents(mask, stack))
                                    && clone.getData(ModAttachments.RETURNED_GLOVES).isEmpty(),
                            "Respawn retains exactly one mask, its curses, protection, name and grant: "
                                    + location);
                    // missingForReset must report nothing, and reset must then succeed and leave
                    // no mask.
                    check(SoulboundItems.missingForReset(clone).getString().isEmpty()
                                    && PlayerDataManager.reset(clone) && countMasks(clone) == 0,
                            "A player can reset and recall the cursed mask after dying: " + location);
                } finally {
                    // Unregisters the observer, discards any collected drop entities and cleans up
                    // both players, even after a failed check.
                    NeoForge.EVENT_BUS.unregister(observe);
                    drops.forEach(Entity::discard);
                    for (var p : List.of(player, clone)) {
                        AbilityManager.logout(p);
                        PlayerDataManager.forget(p);
                        p.discard();
                    }
                }
            }
        } finally {
            level.getGameRules().set(rule, keepInventory, level.getServer());
        }
    }

    /**
     * Fake player that exposes the protected dropAllDeathLoot, so the vanilla death-drop path can
     * run without a real death.
     */
    private static final class DeathPlayer extends FakePlayer {
        DeathPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Mask-Death]"));
        }

        void deathDrops() {
            dropAllDeathLoot(level(), damageSources().generic());
        }
    }

    /**
     * speed and attackSpeed are the base values read before purchase; the checks use them as exact
     * reference points.
     */
    private void verifyPassive(FakePlayer player, FakePlayer other,
                               double speed, double attackSpeed) {
        var combined = ModEffects.BLACK_SILENCE;
        // Learning Black Silence must apply the combined effect and remove all three separate
        // enhancement effects, without the mask being worn.
        AbilityManager.refresh(player);
        check(player.hasEffect(combined)
                        && !player.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT)
                        && !player.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT)
                        && !player.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT),
                "T3 replaces all three T1 buffs immediately without wearing the mask");
        // A second refresh must not stack; with a base speed of 0.1 the value must be 0.13 within
        // 1e-6, and attack speed likewise.
        AbilityManager.refresh(player);
        check(Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed * 1.3) < 1.0e-6
                        && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed * 1.3) < 1.0e-6,
                "Combined passive grants exactly thirty percent movement and attack speed without stacking");

        // The other player takes a 10-point attack from the holder; incomingDamage must raise it
        // to 13.
        var melee = new LivingIncomingDamageEvent(other,
                new DamageContainer(player.damageSources().playerAttack(player), 10));
        ModEffects.incomingDamage(melee);
        check(Math.abs(melee.getAmount() - 13.0F) < 1.0e-5f,
                "Combined passive multiplies direct melee damage by 1.3");

        // After clearing dodge state the player must be eligible for an active dodge.
        ActiveDodge.clear(player);
        check(ActiveDodge.eligible(player),
                "Combined passive retains active dodge without wearing the mask");
        // 200 incoming 5-point hits while no dodge window is open; any cancel or changed amount
        // makes untouched false, so a random dodge is very likely to show up.
        var untouched = true;
        for (var i = 0; i < 200; i++) {
            var hit = new LivingIncomingDamageEvent(player,
                    new DamageContainer(other.damageSources().playerAttack(other), 5));
            ModEffects.incomingDamage(hit);
            untouched &= !hit.isCanceled() && hit.getAmount() == 5.0F;
        }
        check(untouched,
                "Combined passive no longer randomly dodges attacks without an active window");

        // Fall damage has no attacker and must pass through unchanged at 5.
        var fall = new LivingIncomingDamageEvent(player,
                new DamageContainer(player.damageSources().fall(), 5));
        ModEffects.incomingDamage(fall);
        check(!fall.isCanceled() && fall.getAmount() == 5.0F,
                "Combined passive does not dodge environmental fall damage");

        // An update while on the ground sets the jump state, and a request on the ground must
        // fail.
        player.setOnGround(true);
        BlackSilenceJump.update(player);
        check(!BlackSilenceJump.jump(player), "Extra jump request cannot run on the ground");
        // Airborne with a downward speed of 0.2, one request must turn the vertical speed
        // positive, and a second one must fail.
        player.setOnGround(false);
        player.setDeltaMovement(0.0, -0.2, 0.0);
        check(BlackSilenceJump.jump(player) && player.getDeltaMovement().y > 0.0
                        && !BlackSilenceJump.jump(player),
                "One airborne request produces upward movement and repeated requests cannot grant a third jump");
        // Clearing all effects, as milk does, and refreshing brings back the combined effect but
        // not the spent airborne jump.
        player.removeAllEffects();
        AbilityManager.refresh(player);
        check(player.hasEffect(combined) && !BlackSilenceJump.jump(player),
                "Milk-like refresh restores only the combined buff without refilling an airborne charge");
        // Touching the ground during an update restores the jump; vertical motion is then cleared
        // so later scenarios start still.
        player.setOnGround(true);
        BlackSilenceJump.update(player);
        player.setOnGround(false);
        check(BlackSilenceJump.jump(player), "Landing restores the extra jump");
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Uses a VisitPlayer so teleports can be made to fail on demand. Covers buying and using the
     * invitation, the Argalia encounter in two game modes, return and refund handling, reset, and
     * the one-time legacy grant.
     */
    private void verifyFinaleInvitation(ServerLevel level) {
        var player = new VisitPlayer(level);
        var clone = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Finale-Clone]"));
        var item = ModItems.FINALE_INVITATION.get();
        var flag = ModAttachments.FINALE_INVITATION_GRANTED;
        try {
            var prereqs = prerequisites();
            PlayerDataManager.set(player, prereqs);
            // Badge in slot 0 and gloves in the offhand; each shop action below is preceded by
            // advancing tickCount by 5, as purchase does.
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            var before = PlayerDataManager.get(player);
            player.tickCount += 5;
            // A shop action without the skill must leave progress unchanged and must not set the
            // grant flag.
            PlayerDataManager.handle(player, new NetworkHandler.Action(
                    "shop", "carmen:finale_invitation", CatalogLoader.revision()));
            check(PlayerDataManager.get(player).equals(before) && !player.getData(flag),
                    "Unlearned Black Silence rejects invitation purchase without payment");
            // Three transferred invitations are selected in slot 4; checkUse must return the
            // requirement key, use must FAIL and the stack must stay at 3.
            player.getInventory().setItem(4, new ItemStack(item, 3));
            player.getInventory().setSelectedSlot(4);
            check(FinaleInvitationItem.checkUse(player).equals(
                            "message.carmen.finale_invitation_requires_black_silence")
                            && item.use(level, player, InteractionHand.MAIN_HAND)
                            == InteractionResult.FAIL
                            && player.getMainHandItem().getCount() == 3,
                    "Transferred invitation cannot bypass the learned skill requirement");
            // Learning adds exactly one invitation to the existing stack (3 to 4), sets the flag,
            // and grants one mask.
            purchase(player);
            check(PlayerDataManager.get(player).hasSkill("carmen:black_silence")
                            && player.getInventory().getItem(4).getCount() == 4
                            && player.getData(flag) && countMasks(player) == 1,
                    "Learning grants one invitation even when a transferred stack already exists");

            // A shop purchase now adds one invitation (4 to 5) and takes exactly 10 fragments from
            // the balance read just before.
            var balance = PlayerDataManager.get(player).balance("carmen:light_fragment");
            player.tickCount += 5;
            PlayerDataManager.handle(player, new NetworkHandler.Action(
                    "shop", "carmen:finale_invitation", CatalogLoader.revision()));
            check(player.getInventory().getItem(4).getCount() == 5
                            && PlayerDataManager.get(player).balance("carmen:light_fragment")
                            == balance - 10L,
                    "Learned Black Silence buys one invitation for ten fragments");
            // Furioso must still report "requirements" before Argalia is defeated.
            check(SkillManager.check(CatalogLoader.current(), PlayerDataManager.get(player),
                            "carmen:furioso").equals("requirements"),
                    "Furioso remains locked before personally defeating Argalia");

            // Repeats the whole encounter in survival and creative; each pass uses one invitation
            // from the selected stack and must return to the recorded origin.
            for (var mode : List.of(GameType.SURVIVAL, GameType.CREATIVE)) {
                player.setGameMode(mode);
                var origin = player.position();
                var count = player.getMainHandItem().getCount();
                check(item.use(player.level(), player, InteractionHand.MAIN_HAND)
                                == InteractionResult.SUCCESS
                                && player.level().dimension().equals(ModWorldgen.ARGALIA_ARENA)
                                && player.getMainHandItem().getCount() == count - 1
                                && player.getData(ModAttachments.BOSS_RETURN).isPresent(),
                        "Finale invitation spends one item and enters the Argalia encounter in " + mode);
                // Advances 141 frames (0 to 140 inclusive) so the encounter can spawn its actor.
                for (var tick = 0; tick <= 140L; tick++) {
                    BossChallengeManager.advanceFrame(level.getServer());
                }
                var actor = BossChallengeManager.actor(player.getUUID());
                check(actor instanceof ArgaliaBossEntity
                                && actor.getMaxHealth() == 1000.0F
                                && actor.getHealth() == 1000.0F
                                && actor.getAttributeValue(Attributes.ARMOR) == 15.0,
                        "Argalia spawns at full 1000 health with 15 armor");
                // The arena center comes from the slot stored in the BOSS_RETURN record; Argalia
                // must stand on it facing yaw 90.
                var center = BossArenaLayout.centerForSlot(player.getData(ModAttachments.BOSS_RETURN)
                        .orElseThrow().slot());
                check(actor != null && actor.getX() == center.x()
                                && actor.getZ() == center.z()
                                && actor.getYRot() == 90.0F,
                        "Argalia stands at the bridge center facing the player's western spawn");
                // The edge-hook check runs only in the survival pass.
                if (mode == GameType.SURVIVAL
                        && actor instanceof ArgaliaBossEntity argalia) {
                    verifyArgaliaEdgeHook(player, argalia, center.x(), center.z());
                }
                // A player-attack source from the clone must be refused entirely.
                check(actor != null && !actor.hurtServer(player.level(),
                                player.damageSources().playerAttack(clone), 20.0F),
                        "Another player cannot damage the owned Argalia actor");
                // The owner's 10-point hit must land yet cost less than 10 health, which shows the
                // 15 armor applied.
                check(actor != null && actor.hurtServer(player.level(),
                                player.damageSources().playerAttack(player), 10.0F)
                                && actor.getHealth() < 1000.0F && actor.getHealth() > 990.0F,
                        "The owner's ordinary attack passes through Argalia's actual armor");

                // defeatArgalia drives both phases; one more frame lets the encounter record the
                // win before Furioso is checked.
                if (actor instanceof ArgaliaBossEntity argalia) {
                    defeatArgalia(player, argalia);
                }
                BossChallengeManager.advanceFrame(level.getServer());
                check(PlayerDataManager.get(player).hasDefeatedBoss("carmen:argalia")
                                && SkillManager.check(CatalogLoader.current(),
                                PlayerDataManager.get(player), "carmen:furioso")
                                .equals("success"),
                        "Defeating the real Argalia actor unlocks Furioso purchasing");
                // The victory must survive a save and load into clone.
                var savedVictory = TagValueOutput.createWithContext(
                        ProblemReporter.DISCARDING, level.registryAccess());
                player.saveWithoutId(savedVictory);
                clone.load(TagValueInput.create(ProblemReporter.DISCARDING,
                        level.registryAccess(), savedVictory.buildResult()));
                check(PlayerDataManager.get(clone).hasDefeatedBoss("carmen:argalia"),
                        "Argalia victory survives player NBT");
                // Searches 4 blocks around the actor's box for disc drops and requires exactly one
                // entity holding one disc.
                var discs = player.level().getEntitiesOfClass(
                        ItemEntity.class, actor.getBoundingBox().inflate(4),
                        drop -> drop.getItem().is(ModItems.ARGALIA_DISC.get()));
                check(discs.size() == 1 && discs.getFirst().getItem().getCount() == 1,
                        "Argalia victory drops exactly one playable BGM disc at the bridge center");
                // With refuse set, 201 frames pass with the return teleport failing, and the
                // return record must remain.
                player.refuse = true;
                for (var tick = 0; tick <= 200L; tick++) {
                    BossChallengeManager.advanceFrame(level.getServer());
                }
                check(player.getData(ModAttachments.BOSS_RETURN).isPresent(),
                        "Refused return preserves the encounter return address");
                // Once teleports are allowed again, one frame must return the player to the
                // origin, end the session and remove the actor.
                player.refuse = false;
                BossChallengeManager.advanceFrame(level.getServer());
                check(player.level() == level && player.position().equals(origin)
                                && BossChallengeManager.session(player.getUUID()) == null
                                && actor.isRemoved(),
                        "Victory returns to the original position and removes the actor");
            }
            // Five invitations and a refused teleport: the sum over all 36 main slots must still
            // be 5, so the used item is refunded exactly once.
            player.getInventory().setItem(4, new ItemStack(item, 5));
            player.refuse = true;
            item.use(player.level(), player, InteractionHand.MAIN_HAND);
            check(IntStream.range(0, 36)
                            .map(index -> player.getInventory().getItem(index).is(item)
                                    ? player.getInventory().getItem(index).getCount() : 0)
                            .sum() == 5,
                    "Failed Argalia transport refunds the invitation exactly once");
            // Two frames let the failed admission settle, ending the session and clearing the
            // return record.
            player.refuse = false;
            for (var tick = 0; tick < 2; tick++) {
                BossChallengeManager.advanceFrame(level.getServer());
            }
            check(BossChallengeManager.session(player.getUUID()) == null
                            && player.getData(ModAttachments.BOSS_RETURN).isEmpty(),
                    "Failed admission settles its protected return and releases the slot");

            // Removes every invitation stack, then puts 5 back in the selected slot 4 so the main
            // hand holds them.
            for (var slot = 0; slot < 36; slot++) {
                if (player.getInventory().getItem(slot).is(item)) {
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
            }
            player.getInventory().setItem(4, new ItemStack(item, 5));
            // Invitations are not soulbound and can be dropped normally.
            check(!SoulboundItems.isBound(player.getMainHandItem())
                            && player.getMainHandItem().onDroppedByPlayer(player),
                    "Finale invitation is an ordinary transferable consumable");

            // Snapshot of the learned progress used later for the legacy case; the grant flag must
            // survive both NBT and a death clone.
            var learned = PlayerDataManager.get(player);
            var saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            clone.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), saved.buildResult()));
            check(clone.getData(flag), "Invitation grant record survives player NBT");
            clone.copyAttachmentsFrom(player, true);
            check(clone.getData(flag), "Invitation grant record survives death cloning");
            // Reset keeps the 5 unused invitations and clears the flag, so buying and using are
            // refused again.
            check(PlayerDataManager.reset(player)
                            && player.getInventory().getItem(4).getCount() == 5
                            && !player.getData(flag),
                    "Reset keeps unused invitations and clears the learning-cycle grant record");
            check(!ShopManager.check(CatalogLoader.current(), PlayerDataManager.get(player),
                            "carmen:finale_invitation").equals("success")
                            && FinaleInvitationItem.checkUse(player).equals(
                            "message.carmen.finale_invitation_requires_black_silence"),
                    "Reset immediately revokes invitation purchase and use eligibility");

            // Relearning from prereqs adds one more invitation, 5 to 6, and sets the flag again.
            PlayerDataManager.set(player, prereqs);
            purchase(player);
            check(player.getInventory().getItem(4).getCount() == 6
                            && player.getData(flag),
                    "Relearning grants another invitation while preserving the retained stack");
            // With the flag set, refresh must never replace an emptied stack.
            player.getInventory().setItem(4, ItemStack.EMPTY);
            AbilityManager.refresh(player);
            check(player.getInventory().getItem(4).isEmpty(),
                    "Spent or lost invitations never regenerate after refresh");

            // Learned progress with the flag cleared stands for a legacy save. With all 36 slots
            // full of stone, refresh must hold the grant back.
            player.setData(flag, false);
            PlayerDataManager.set(player, learned);
            for (var slot = 0; slot < 36; slot++) {
                player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            AbilityManager.refresh(player);
            check(!player.getData(flag), "Legacy learning reward waits for personal inventory space");
            // Freeing slot 7 and refreshing twice must give exactly one invitation there; the
            // second refresh shows the flag blocks a repeat.
            player.getInventory().setItem(7, ItemStack.EMPTY);
            AbilityManager.refresh(player);
            AbilityManager.refresh(player);
            check(player.getInventory().getItem(7).is(item)
                            && player.getInventory().getItem(7).getCount() == 1
                            && player.getData(flag),
                    "Legacy Black Silence save receives its invitation exactly once when space becomes available");

            // A full stack of 64 in slot 7 and the badge in slot 0 leave no room, so a shop
            // purchase must change neither progress nor the stack.
            player.getInventory().setItem(7, new ItemStack(item, 64));
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            var full = PlayerDataManager.get(player);
            player.tickCount += 5;
            PlayerDataManager.handle(player, new NetworkHandler.Action(
                    "shop", "carmen:finale_invitation", CatalogLoader.revision()));
            check(PlayerDataManager.get(player).equals(full)
                            && player.getInventory().getItem(7).getCount() == 64,
                    "Full inventory refuses invitation shop payment without dropping items");
        } finally {
            // Logs out of the encounter, advances a frame and recovers before the usual per-player
            // cleanup, so no session is left behind.
            BossChallengeManager.logout(player);
            BossChallengeManager.advanceFrame(level.getServer());
            BossChallengeManager.recover(player);
            for (var p : List.of(player, clone)) {
                AbilityManager.logout(p);
                PlayerDataManager.forget(p);
                p.discard();
            }
        }
    }

    /**
     * Raises the player to 1000 health in survival and lands lethal 10000-point hits. The first
     * stops at a 500 floor, and battle ticks run until the first eruption lowers the floor to 200.
     * The second hit stops at 200 until a second eruption drops the floor to 0, and the third
     * kills. Health, game mode and position are restored in finally.
     */
    private void defeatArgalia(VisitPlayer player, ArgaliaBossEntity boss) {
        var playerStart = player.position();
        var health = player.getHealth();
        var maxHealth = player.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
        var admissionMode = player.gameMode.getGameModeForPlayer();
        try {
            player.setGameMode(GameType.SURVIVAL);
            // The raised maximum health keeps the player alive through the eruptions while battle
            // ticks are forced.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            player.setHealth(1000.0F);
            boss.setTarget(player);
            check(boss.ownerPlayer() == player,
                    "The admitted fixture is a live combat target before advancing phase clocks");
            // Places the player 2 blocks west of the boss, at the starting height, before each
            // hit.
            player.setPos(boss.getX() - 2.0, playerStart.y, boss.getZ());
            // Clears invulnerability frames so the hit is not ignored because of the previous one.
            boss.invulnerableTime = 0;
            check(boss.hurtServer(player.level(), player.damageSources().playerAttack(player), 10000)
                            && boss.isAlive() && boss.getHealth() == 500.0F
                            && boss.healthFloor() == 500.0F,
                    "A lethal first-phase hit stops at five hundred health without awarding victory");
            // Battle time starts at the later of the game time and the current action's end, and
            // is pre-incremented, so every step advances by one tick.
            var tick = Math.max(player.level().getGameTime(), boss.actionEndsAt());
            // Stops once the floor leaves 500, or after 400 ticks; the message below prints the
            // state of the battle in case the transition never happens.
            for (var elapsed = 0;
                 elapsed < 400 && boss.healthFloor() == 500.0F; elapsed++) {
                boss.advanceBattle(++tick);
                player.effectsTick();
            }
            check(boss.phaseTwo() && boss.getHealth() == 500.0F
                            && boss.healthFloor() == 200.0F
                            && boss.motion() == ArgaliaBossEntity.Motion.ERUPTION_RECOVERY,
                    "The real transition and first eruption release the five-hundred lock only after its fire: "
                            + "phaseTwo=" + boss.phaseTwo()
                            + ", health=" + boss.getHealth()
                            + ", floor=" + boss.healthFloor()
                            + ", motion=" + boss.motion()
                            + ", start=" + boss.actionStartedAt()
                            + ", end=" + boss.actionEndsAt()
                            + ", tick=" + tick
                            + ", creative=" + player.isCreative()
                            + ", playerAlive=" + player.isAlive()
                            + ", owner=" + (boss.ownerPlayer() == player)
                            + ", playerHealth=" + player.getHealth()
                            + ", playerPos=" + player.position()
                            + ", bossPos=" + boss.position()
                            + ", session=" + BossChallengeManager.session(player.getUUID()).phase());
            // The first eruption time is stored so the second phase can prove that a later
            // eruption fired.
            var firstFire = boss.eruptionFiredAt();
            player.setPos(boss.getX() - 2.0, playerStart.y, boss.getZ());
            player.setDeltaMovement(Vec3.ZERO);
            boss.invulnerableTime = 0;
            check(boss.hurtServer(player.level(), player.damageSources().playerAttack(player), 10000)
                            && boss.isAlive() && boss.getHealth() == 200.0F
                            && boss.healthFloor() == 200.0F,
                    "A lethal second-phase hit stops at two hundred until the second fixed eruption fires");
            // Same loop as in phase one, waiting for the floor to drop from 200.
            for (var elapsed = 0;
                 elapsed < 400 && boss.healthFloor() == 200.0F; elapsed++) {
                boss.advanceBattle(++tick);
                player.effectsTick();
            }
            check(boss.getHealth() == 200.0F && boss.healthFloor() == 0.0F
                            && boss.eruptionFiredAt() > firstFire
                            && BossChallengeManager.session(player.getUUID()).phase()
                            == BossChallengeSession.Phase.FIGHTING,
                    "Both fixed eruptions finish before the owned encounter permits the final lethal hit");
            // With the floor at 0 the same lethal hit must now kill the boss.
            player.setPos(boss.getX() - 2.0, playerStart.y, boss.getZ());
            boss.invulnerableTime = 0;
            check(boss.hurtServer(player.level(), player.damageSources().playerAttack(player), 10000)
                            && !boss.isAlive(),
                    "The owner defeats Argalia through real damage after both health locks are released");
        } finally {
            // Restores the admission game mode, maximum health, health, position and motion, even
            // after a failed check.
            player.setGameMode(admissionMode);
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
            player.setHealth(health);
            player.setPos(playerStart);
            player.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Puts the boss 10.5 blocks and the player 11.7 blocks along +Z from the bridge center, next
     * to a ledge at 12.5. It checks which forced positions the encounter allows, then forces a
     * reach hook and follows the pull tick by tick. Positions, rotations and health are restored
     * in finally.
     */
    private void verifyArgaliaEdgeHook(VisitPlayer player, ArgaliaBossEntity boss,
                                       double centerX, double centerZ) {
        var playerStart = player.position();
        var bossStart = boss.position();
        var playerYaw = player.getYRot();
        var playerPitch = player.getXRot();
        var bossYaw = boss.getYRot();
        var health = player.getHealth();
        var maxHealth = player.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
        try {
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            player.setHealth(1000.0F);
            boss.setPos(centerX, bossStart.y, centerZ + 10.5);
            player.setPos(centerX, bossStart.y, centerZ + 11.7);
            boss.setTarget(player);
            var ledge = new Vec3(centerX, bossStart.y, centerZ + 12.5);
            // Moves the player's box to the ledge: it must be free there, but hit something 0.08
            // below, which means the ledge supports the player.
            var ledgeBox = player.getBoundingBox().move(ledge.subtract(player.position()));
            check(player.level().noCollision(player, ledgeBox)
                            && !player.level().noCollision(player, ledgeBox.move(0, -0.08, 0))
                            && BossChallengeManager.allowsForcedPosition(player, ledge),
                    "The supported, empty side ledge is a legal hook destination within the full library");
            // A point 56 blocks east of the center must be refused as a forced position.
            var outside = new Vec3(centerX + 56.0, bossStart.y, centerZ);
            check(!BossChallengeManager.allowsForcedPosition(player, outside),
                    "The library's excluded outer boundary cannot be a hook destination");

            // Advancing at the current game time must start an ordinary attack against the
            // in-bounds player.
            boss.advanceBattle(player.level().getGameTime());
            check(boss.motion() == ArgaliaBossEntity.Motion.ATTACKING
                            && boss.attack().ordinary(),
                    "An in-bounds bridge-edge challenger starts an ordinary attack");
            // Five unblocked hits, then advancing to the action end, must schedule a REACH_HOOK
            // with no hook still pending.
            for (var hit = 0; hit < 5; hit++) boss.onUnblockedHit(player);
            boss.advanceBattle(boss.actionEndsAt());
            check(boss.attack() == ArgaliaBossRules.Attack.REACH_HOOK
                            && !boss.hookPending(),
                    "Five echoes schedule one complete hook at the bridge edge");

            // The pull tick is the action start plus the hit time in ticks at 20 per second,
            // rounded up; a hit time of 0.63 seconds gives 12.6, rounded up to 13.
            var pull = boss.actionStartedAt()
                    + (long) Math.ceil(boss.attack().hitSeconds() * 20.0);
            var inside = true;
            var collisionFree = true;
            // Ten consecutive ticks; each must keep the session FIGHTING, keep the player at an
            // allowed position and leave the player's box free of collisions.
            for (var step = 0; step < 10; step++) {
                if (step > 0) player.effectsTick();
                boss.advanceBattle(pull + step);
                BossChallengeManager.advanceFrame(player.level().getServer());
                var session = BossChallengeManager.session(player.getUUID());
                inside &= session != null
                        && session.phase() == BossChallengeSession.Phase.FIGHTING
                        && BossChallengeManager.allowsForcedPosition(player, player.position());
                collisionFree &= player.level().noCollision(player, player.getBoundingBox());
            }
            // The pull must end within 0.1 blocks (squared distance under 0.01) of the point 2
            // blocks ahead of the boss's facing, resting on a solid surface.
            var forward = MeleeRange.forward(boss.getYRot());
            var expected = boss.position().add(forward.scale(2.0));
            check(inside && collisionFree
                            && player.position().distanceToSqr(expected) < 0.01
                            && !player.level().noCollision(player,
                            player.getBoundingBox().move(0, -0.08, 0)),
                    "All ten hook moves stay in the live encounter and reach a supported, collision-free position two blocks in front");
        } finally {
            // Forty effect ticks let any effects from the hits run down before health, positions
            // and rotations are restored and the boss is stopped.
            for (var step = 0; step < 40; step++) player.effectsTick();
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(maxHealth);
            player.setHealth(health);
            player.snapTo(playerStart.x, playerStart.y, playerStart.z, playerYaw, playerPitch);
            boss.snapTo(bossStart.x, bossStart.y, bossStart.z, bossYaw, 0.0F);
            boss.getNavigation().stop();
            boss.setDeltaMovement(Vec3.ZERO);
        }
    }

    /**
     * Fake player used for the encounter, with a switch that makes teleports fail and direct
     * access to effect ticks.
     */
    private static final class VisitPlayer extends FakePlayer {
        /**
         * Read by teleportTo; the tests set it to true to simulate a failed transport and back to
         * false afterwards.
         */
        boolean refuse;

        VisitPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Finale]"));
        }

        /**
         * Exposes the protected tickEffects so tests can advance effects without a full entity
         * tick.
         */
        void effectsTick() {
            tickEffects();
        }

        // Moves directly to the destination, or fails the teleport while refuse is set.
        @Override public boolean teleportTo(ServerLevel destination, double x, double y, double z,
                                            Set<Relative> relatives,
                                            float yaw, float pitch, boolean resetCamera) {
            if (refuse) return false;
            // Switches the level and then places the player with snapTo, with none of the other
            // steps of a normal teleport.
            setServerLevel(destination);
            snapTo(x, y, z, yaw, pitch);
            return true;
        }
    }

    /**
     * Builds fixed progress: both milestones, 1000 light fragments, five skills bought one after
     * another from the current catalog, each on the result of the previous one, and the pianist
     * defeat.
     */
    private static CallOfCarmenPlayerData prerequisites() {
        var progress = CurrencyManager.add(
                CallOfCarmenPlayerData.empty().withMilestones(true, true),
                "carmen:light_fragment", 1000L);
        for (var skill : List.of("basic_physical_enhancement", "basic_agility_enhancement",
                "perception_enhancement", "weapon_master", "fire_suppression")) {
            progress = SkillManager.purchase(CatalogLoader.current(), progress, "carmen:" + skill).data();
        }
        return progress.withDefeatedBoss("carmen:pianist");
    }

    /**
     * Advances tickCount by 5 and sends the Black Silence skill action with the current catalog
     * revision, through the same handler that network actions use.
     */
    private static void purchase(FakePlayer player) {
        player.tickCount += 5;
        PlayerDataManager.handle(player, new NetworkHandler.Action(
                "skill", "carmen:black_silence", CatalogLoader.revision()));
    }

    /**
     * Sums the stack counts of every mask in the player's inventory container; Curios slots, the
     * ender chest, the cursor and the return queue are not counted.
     */
    private static int countMasks(FakePlayer player) {
        var count = 0;
        for (var slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            var stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.BLACK_SILENCE_MASK.get())) count += stack.getCount();
        }
        return count;
    }
}
