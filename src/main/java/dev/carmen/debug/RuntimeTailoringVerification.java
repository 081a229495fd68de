/*
 * Runs a scripted check of the tailoring station against a real server level and records each
 * expectation in the shared verification report. verify loads the chunk around a fixed overworld
 * position. verifyLoaded then places the station, makes two fake players that capture their
 * packets, and drives the menu mostly through the same button-click packet handler a client would
 * reach. After each step it checks slot contents, costs, refusals and synced menu data.
 * verifySkillOutfits and verifyCapeSelection run on the menu that is already open and swap the
 * player's progress data to test skill-gated character outfits. Finally blocks restore the block,
 * discard new item drops and the fake players, and release the chunk ticket.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.inventory.TailoringMenu;
import dev.carmen.item.LibraryOutfitItem;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModMenus;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class RuntimeTailoringVerification {
    /**
     * Receives every check made here; each call passes a boolean condition and a message
     * describing the expected behavior.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeTailoringVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Server player whose connection appends outgoing packets to a list instead of writing them to
     * a network channel, so checks can inspect menu-open and data-sync packets. The disconnected
     * flag backs hasDisconnected, which the last scenario sets to take the disconnected close
     * path.
     */
    private static final class Tailor extends ServerPlayer {
        final List<Packet<?>> packets = new ArrayList<>();
        boolean disconnected;

        Tailor(ServerLevel level) {
            // A fresh random UUID per instance keeps the two fake players distinct from each other
            // and from real players.
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), "[Tailoring-Test]"),
                    ClientInformation.createDefault());
            // The listener wraps a Connection that has no channel; both send overloads only append
            // to packets, and hasChannel answers false for every channel.
            connection = new ServerGamePacketListenerImpl(level.getServer(),
                    new Connection(PacketFlow.SERVERBOUND), this, CommonListenerCookie.createInitial(
                    getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                    packets.add(packet);
                }

                public void send(Packet<?> packet, ChannelFutureListener listener) {
                    packets.add(packet);
                }

                public boolean hasChannel(Identifier channel) {
                    return false;
                }
            };
            // The button handler acts on this player as a loaded client; survival is the baseline
            // mode that the creative and spectator checks switch away from and then back to.
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
        }

        @Override
        public boolean hasDisconnected() {
            return disconnected;
        }
    }

    /**
     * Adds a radius-1 loading ticket around the test position, waits for the chunks and their
     * entities, runs the checks, and removes the ticket even if a check throws. The position is
     * always taken in the overworld, whatever level is passed in.
     */
    void verify(ServerLevel source) {
        ServerLevel level = source.getServer().overworld();
        BlockPos pos = new BlockPos(42, level.getMaxY() - 6, 42);
        ChunkPos chunk = ChunkPos.containing(pos);
        TicketType ticket = TicketType.PLAYER_LOADING;
        try {
            CompletableFuture<?> loaded =
                    level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 1);
            // managedBlock keeps running queued server tasks until the future completes, so the
            // load can progress on this thread; join then rethrows any load failure.
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            // Waiting for entities means item drops already lying near the position are loaded
            // before verifyLoaded records them as pre-existing.
            level.waitForEntities(chunk, 1);
            verifyLoaded(level, pos);
        } finally {
            level.getChunkSource().removeTicketWithRadius(ticket, chunk, 1);
        }
    }

    /**
     * Long scripted scenario on one station block. The order of steps matters, because each step
     * leaves specific counts in the work slots or output that the next check expects; inserting or
     * reordering steps changes those numbers.
     */
    private void verifyLoaded(ServerLevel level, BlockPos pos) {
        // Saved so the finally block can put back whatever stood at the position.
        BlockState original = level.getBlockState(pos);
        // The station overwrites this block, and restoring only the saved state afterwards would
        // not bring back a block entity's data.
        report.check(level.getBlockEntity(pos) == null,
                "Tailoring test position must not contain a block entity");
        // Records the UUIDs of drops within six blocks before the test. Later drop counts and the
        // cleanup filter against this list, so they only count or discard items the test itself
        // spilled.
        AABB dropsArea = new AABB(pos).inflate(6.0D);
        List<UUID> existingDrops = level.getEntitiesOfClass(ItemEntity.class, dropsArea).stream()
                .map(Entity::getUUID).toList();
        Tailor player = new Tailor(level);
        // Second viewer for the check that two players can share one block.
        Tailor other = new Tailor(level);
        try {
            level.setBlock(pos, ModBlocks.NUOVO_TAILORING_STATION.get().defaultBlockState(),
                    3);
            player.setPos(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D);
            other.setPos(player.position());

            // 39 slots are the three work slots plus the 36 player inventory slots, and an
            // open-screen packet must be among the captured packets.
            TailoringMenu menu = open(player, pos);
            report.check(menu.getType() == ModMenus.TAILORING.get() && menu.slots.size() == 39
                            && player.packets.stream().anyMatch(ClientboundOpenScreenPacket.class::isInstance),
                    "Station opens its registered menu with three work slots and all 36 inventory slots");
            // With no outfit selected, the craft button (64) must return false.
            report.check(menu.preview().isEmpty() && !menu.canCraft()
                            && !menu.clickMenuButton(player, 64),
                    "No selected outfit yields neither a result nor a craft");

            // Selects outfit 0. The preview is only readable through menu.preview(), and slot 2
            // stays empty until a paid craft.
            button(player, 0);
            report.check(!menu.preview().isEmpty() && !menu.getSlot(2).hasItem(),
                    "Selecting an outfit creates only a detached preview");
            // Clicking the empty output must leave nothing on the cursor, and shift-moving slot 2
            // must return empty.
            menu.clicked(2, 0, ContainerInput.PICKUP, player);
            report.check(menu.getCarried().isEmpty()
                            && menu.quickMoveStack(player, 2).isEmpty(),
                    "Preview cannot be picked up or shift-collected");
            // Probes each gap around the valid ranges: below zero, one past the last outfit, just
            // below the part range, one past the last part, just past the craft id, and the
            // largest int.
            for (int invalid : new int[]{-1, TailoringMenu.OUTFITS.size(),
                    31,
                    32 + TailoringMenu.Part.values().length,
                    65, Integer.MAX_VALUE}) {
                report.check(!menu.clickMenuButton(player, invalid),
                        "Unknown menu button is rejected: " + invalid);
            }

            // Outfit 0 has no HEAD part, so the request is refused and the selected part stays
            // JACKET.
            report.check(!menu.hasPart(TailoringMenu.Part.HEAD)
                            && !menu.clickMenuButton(player, 32)
                            && menu.part() == TailoringMenu.Part.JACKET,
                    "Missing head part is unavailable on the server as well as the screen");
            // Stone is not a material, wool is not special fabric, and the output slot accepts
            // nothing, not even a copy of its own preview.
            report.check(!menu.getSlot(0).mayPlace(new ItemStack(Items.STONE))
                            && !menu.getSlot(1).mayPlace(new ItemStack(Items.WHITE_WOOL))
                            && !menu.getSlot(2).mayPlace(menu.preview()),
                    "Material filters and output insertion protect all three work slots");

            // Inventory indices 9 and 10 are the first main-inventory slots. The shift-moves on
            // menu slots 3 and 4 below are expected to take them, putting 8 wool into slot 0 and 4
            // fabric into slot 1.
            player.getInventory().setItem(9, new ItemStack(Items.RED_WOOL, 8));
            player.getInventory().setItem(10, fabric(4));
            // The materials sit only in the backpack here, so the craft must fail.
            report.check(!menu.clickMenuButton(player, 64),
                    "Crafting never silently consumes materials from the backpack");
            menu.quickMoveStack(player, 3);
            menu.quickMoveStack(player, 4);
            report.check(menu.getSlot(0).getItem().getCount() == 8
                            && menu.getSlot(1).getItem().getCount() == 4,
                    "Shift-insertion routes ordinary material and special fabric to their own slots");
            // Shoes need leather, so the red wool stays inserted but no craft is possible.
            button(player, 32 + TailoringMenu.Part.SHOES.ordinal());
            report.check(!menu.canCraft()
                            && menu.getSlot(0).getItem().is(Items.RED_WOOL)
                            && !menu.clickMenuButton(player, 64),
                    "Switching to shoes keeps the inserted wool but refuses to use it as leather");
            // A jacket costs 6 material and 3 fabric. 5 wool is one short while 4 fabric is
            // enough, and the fabric must still count 4 after the refused craft.
            button(player, 32 + TailoringMenu.Part.JACKET.ordinal());
            menu.getSlot(0).set(new ItemStack(Items.RED_WOOL, 5));
            report.check(!menu.canCraft() && !menu.hasIngredient(0)
                            && menu.hasIngredient(1)
                            && !menu.clickMenuButton(player, 64)
                            && menu.getSlot(1).getItem().getCount() == 4,
                    "One short ingredient rejects the whole craft without charging the other");
            // Slot.set skips mayPlace, so paper lands in the fabric slot; the craft must still
            // refuse and leave the 6 wool untouched.
            menu.getSlot(0).set(new ItemStack(Items.RED_WOOL, 6));
            menu.getSlot(1).set(new ItemStack(Items.PAPER, 3));
            report.check(!menu.clickMenuButton(player, 64)
                            && menu.getSlot(0).getItem().getCount() == 6,
                    "Craft rechecks ingredient identity even if invalid contents bypass a slot's insertion filter");

            // Crafts every library style as jacket, trousers and shoes. Fabric cost is 3, 2 or 1
            // and material cost is twice that. Each slot gets one more than needed, so exactly one
            // of each should remain. Example: a jacket takes 7 wool and 4 fabric in and leaves 1
            // and 1.
            for (LibraryOutfitItem.Style style : LibraryOutfitItem.Style.values()) {
                for (TailoringMenu.Part part : List.of(TailoringMenu.Part.JACKET,
                        TailoringMenu.Part.TROUSERS, TailoringMenu.Part.SHOES)) {
                    button(player, style.ordinal());
                    button(player, 32 + part.ordinal());
                    int fabricCost = switch (part) {
                        case JACKET -> 3;
                        case TROUSERS -> 2;
                        case SHOES -> 1;
                        default -> throw new AssertionError();
                    };
                    // Shoes use leather; the other parts alternate blue and black wool by style
                    // ordinal, so both wool colors must pass the material check during the run.
                    Item normal = part == TailoringMenu.Part.SHOES ? Items.LEATHER
                            : style.ordinal() % 2 == 0 ? Items.BLUE_WOOL : Items.BLACK_WOOL;
                    menu.getSlot(0).set(
                            new ItemStack(normal, fabricCost * 2 + 1));
                    menu.getSlot(1).set(fabric(fabricCost + 1));
                    // The expected garment is registered under the style id, an underscore and the
                    // part id.
                    Item expected = ModItems.LIBRARY_OUTFITS.get(style.id() + "_"
                            + part.id()).get();
                    report.check(menu.preview().is(expected)
                                    && menu.requiredCount(0) == fabricCost * 2
                                    && menu.requiredCount(1) == fabricCost,
                            "Recipe preview and corner costs match " + style + "/" + part);
                    button(player, 64);
                    report.check(menu.getSlot(2).getItem().is(expected)
                                    && menu.getSlot(2).getItem().getCount() == 1
                                    && menu.getSlot(0).getItem().getCount() == 1
                                    && menu.getSlot(1).getItem().getCount() == 1,
                            "Actual button crafts one " + style + "/" + part
                                    + " for the exact material cost");
                    // A copy is kept so the later comparison is against the stack as it was, not
                    // the live slot stack.
                    ItemStack produced = menu.getSlot(2).getItem().copy();
                    report.check(!menu.clickMenuButton(player, 64)
                                    && ItemStack.matches(produced, menu.getSlot(2).getItem())
                                    && menu.getSlot(1).getItem().getCount() == 1,
                            "Repeated craft cannot replace an unclaimed result or charge again");
                    // Picking up the result empties slot 2. Clearing the cursor afterwards means
                    // the next iteration does not start with a carried stack.
                    menu.clicked(2, 0, ContainerInput.PICKUP, player);
                    report.check(menu.getCarried().is(expected)
                                    && !menu.getSlot(2).hasItem(),
                            "Only the paid item can be collected");
                    menu.setCarried(ItemStack.EMPTY);
                }
            }
            // Selections made by button packets must be reported back through container set-data
            // packets.
            report.check(player.packets.stream().anyMatch(ClientboundContainerSetDataPacket.class::isInstance),
                    "Outfit and part selection use the native server-to-client menu data channel");

            // The last loop iteration leaves shoes selected with slot 2 empty, so this crafts
            // shoes. 4 leather minus 2 and 2 fabric minus 1 leaves 2 and 1, even in creative mode.
            menu.getSlot(0).set(new ItemStack(Items.LEATHER, 4));
            menu.getSlot(1).set(fabric(2));
            player.setGameMode(GameType.CREATIVE);
            button(player, 64);
            report.check(menu.getSlot(0).getItem().getCount() == 2
                            && menu.getSlot(1).getItem().getCount() == 1,
                    "Creative crafting still uses the specified inserted materials");
            player.setGameMode(GameType.SURVIVAL);

            // The output still holds the creative-crafted shoes, and reselecting outfit 0's jacket
            // must not swap them.
            Item paidShoes = menu.getSlot(2).getItem().getItem();
            button(player, 0);
            button(player, 32 + TailoringMenu.Part.JACKET.ordinal());
            report.check(menu.getSlot(2).getItem().is(paidShoes)
                            && menu.preview().is(ModItems.LIBRARY_OUTFITS
                            .get("malkuth_jacket").get()),
                    "Changing the selection never changes an already-paid output");
            // Shift-collect must return a non-empty stack and put exactly one pair of those shoes
            // in the inventory.
            report.check(!menu.quickMoveStack(player, 2).isEmpty()
                            && count(player, paidShoes) == 1,
                    "Shift-collect moves the paid result to the player inventory");

            // Uses the same open menu. On return the work slots are empty, outfit 0 and the jacket
            // are selected, and the player's original data is back.
            verifySkillOutfits(player, menu);

            // The second player opens its own menu on the same block and picks outfit 2. Its work
            // slots must be empty, the first menu must keep outfit 0, and other cannot craft
            // through the first player's menu.
            TailoringMenu second = open(other, pos);
            button(other, 2);
            report.check(second.getSlot(0).getItem().isEmpty()
                            && second.getSlot(1).getItem().isEmpty()
                            && menu.styleIndex() == 0 && !menu.clickMenuButton(other, 64),
                    "Two viewers at one block have separate materials, choices and ownership");
            // Closing the second menu here keeps other out of the remaining checks.
            second.removed(other);

            // 12 wool and 6 fabric cover two jackets; each refused attempt below must leave the
            // fabric at 6.
            menu.getSlot(0).set(new ItemStack(Items.WHITE_WOOL, 12));
            menu.getSlot(1).set(fabric(6));
            // Sends the craft packet with a window id one above the open menu's, bypassing
            // button(), which always uses the current id.
            player.connection.handleContainerButtonClick(
                    new ServerboundContainerButtonClickPacket(menu.containerId + 1,
                            64));
            report.check(!menu.getSlot(2).hasItem()
                            && menu.getSlot(1).getItem().getCount() == 6,
                    "Stale window ID cannot craft");

            player.setGameMode(GameType.SPECTATOR);
            button(player, 64);
            report.check(!menu.getSlot(2).hasItem(),
                    "Spectator craft packet is ignored");
            player.setGameMode(GameType.SURVIVAL);

            // Forty blocks along x puts the player outside the menu's reach.
            player.setPos(pos.getX() + 40.0D, pos.getY() + 1.0D, pos.getZ());
            button(player, 64);
            report.check(!menu.stillValid(player)
                            && !menu.getSlot(2).hasItem(),
                    "Out-of-reach station rejects the network craft request");
            player.setPos(pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D);
            // Removing the station makes stillValid false, and the unchanged fabric count shows
            // nothing was charged.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            button(player, 64);
            report.check(!menu.stillValid(player)
                            && menu.getSlot(1).getItem().getCount() == 6,
                    "Broken station rejects craft before charging");
            // After the block is placed again, this menu crafts once more: one jacket takes 6 wool
            // and 3 fabric and leaves 6 and 3, enough for a second jacket.
            level.setBlock(pos, ModBlocks.NUOVO_TAILORING_STATION.get().defaultBlockState(),
                    3);
            button(player, 64);
            Item paidJacket = menu.getSlot(2).getItem().getItem();
            report.check(menu.hasIngredient(0)
                            && menu.hasIngredient(1)
                            && !menu.clickMenuButton(player, 64)
                            && menu.getSlot(1).getItem().getCount() == 3,
                    "Occupied output blocks repeated payment even when enough ingredients remain for another craft");

            // Closing moves the leftovers and the jacket into the inventory. The counts can be
            // exact because the earlier shift-moves emptied indices 9 and 10.
            player.closeContainer();
            report.check(count(player, Items.WHITE_WOOL) == 6
                            && count(player, ModItems.SPECIAL_FABRIC.get()) == 3
                            && count(player, paidJacket) == 1,
                    "Closing returns both leftover inputs and the unclaimed paid item");
            // Calling removed again on the closed menu must not hand out a second jacket, and the
            // detached menu must refuse crafts.
            menu.removed(player);
            report.check(count(player, paidJacket) == 1
                            && !menu.clickMenuButton(player, 64),
                    "Repeated close and stale menu reference cannot refund or craft twice");
            player.getInventory().clearContent();

            // Fresh menu with an empty inventory: style 0 shoes made from 4 leather and 2 fabric
            // leave 2 leather, 1 fabric and one pair of shoes.
            menu = open(player, pos);
            button(player, 0);
            button(player, 32 + TailoringMenu.Part.SHOES.ordinal());
            menu.getSlot(0).set(new ItemStack(Items.LEATHER, 4));
            menu.getSlot(1).set(fabric(2));
            button(player, 64);
            Item fullPackResult = menu.getSlot(2).getItem().getItem();
            // Fills all 36 inventory slots with full stone stacks so nothing can be moved in.
            for (int i = 0; i < 36; i++) {
                player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            }
            report.check(menu.quickMoveStack(player, 2).isEmpty()
                            && menu.getSlot(2).getItem().is(fullPackResult),
                    "A full backpack leaves the paid result in the output slot");
            // With no room, closing must drop the result and the leftovers as item entities, and
            // only drops absent from existingDrops are counted.
            player.closeContainer();
            List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, dropsArea,
                    drop -> !existingDrops.contains(drop.getUUID()));
            report.check(droppedCount(dropped, fullPackResult) == 1
                            && droppedCount(dropped, Items.LEATHER) == 2
                            && droppedCount(dropped, ModItems.SPECIAL_FABRIC.get()) == 1,
                    "Full-backpack close drops exactly the paid item and unused ingredients: "
                            + dropped.stream().map(ItemEntity::getItem).toList());
            // Discarded now so the next scenario's drop query sees only its own items.
            for (ItemEntity entity : dropped) {
                entity.discard();
            }
            player.getInventory().clearContent();

            // Last scenario: inputs but no craft, and the player flagged as disconnected so
            // hasDisconnected reports true during close. Both stacks are expected back as drops.
            menu = open(player, pos);
            menu.getSlot(0).set(new ItemStack(Items.RED_WOOL, 3));
            menu.getSlot(1).set(fabric(2));
            player.disconnected = true;
            player.closeContainer();
            dropped = level.getEntitiesOfClass(ItemEntity.class, dropsArea,
                    drop -> !existingDrops.contains(drop.getUUID()));
            report.check(droppedCount(dropped, Items.RED_WOOL) == 3
                            && droppedCount(dropped, ModItems.SPECIAL_FABRIC.get()) == 2,
                    "Disconnected owner follows vanilla close/drop behavior without losing inserted materials");
        } finally {
            // Runs even after an exception. Closing comes first so any open menu can return its
            // items. Then the fake players' data is forgotten and the entities are removed, any
            // new drops are discarded, and the original block state is restored.
            for (Tailor p : List.of(player, other)) {
                p.closeContainer();
                PlayerDataManager.forget(p);
                p.discard();
            }
            for (ItemEntity entity : level.getEntitiesOfClass(ItemEntity.class, dropsArea,
                    drop -> !existingDrops.contains(drop.getUUID()))) {
                entity.discard();
            }
            level.setBlock(pos, original, 3);
        }
    }

    /**
     * One character outfit under test: its OUTFITS id, the skill that unlocks it, the skills
     * bought before that skill, the factor applied to each part's base fabric cost, the garment
     * for each part it has, and the menu data slot expected to report the skill.
     */
    private record SkillOutfit(String id, String skill, List<String> prerequisites,
                               int multiplier, Map<TailoringMenu.Part, Item> pieces,
                               int dataSlot) {
    }

    /**
     * Checks the four character outfits through the already-open menu. For each outfit it first
     * buys real skills through SkillManager to build two progress snapshots: one with only the
     * prerequisites and one that also has the required skill. It then swaps these into the
     * player's data to show that crafting depends on exactly that skill and on no other route's.
     * The saved data is restored before returning.
     */
    private void verifySkillOutfits(Tailor player, TailoringMenu menu) {
        // Restored near the end so the later checks in verifyLoaded see the player's own progress.
        CallOfCarmenPlayerData before = PlayerDataManager.get(player);
        List<SkillOutfit> recipes = List.of(
                new SkillOutfit("roland", "carmen:black_silence",
                        List.of("basic_physical_enhancement", "basic_agility_enhancement",
                                "perception_enhancement", "weapon_master", "fire_suppression"),
                        2, Map.of(TailoringMenu.Part.JACKET, ModItems.BLACK_SUIT.get(),
                        TailoringMenu.Part.TROUSERS, ModItems.BLACK_TROUSERS.get(),
                        TailoringMenu.Part.SHOES, ModItems.BLACK_SHOES.get()), 2),
                new SkillOutfit("kali", "carmen:red_mist",
                        List.of("basic_physical_enhancement", "basic_agility_enhancement",
                                "perception_enhancement", "kali", "into_the_fray"),
                        2, Map.of(TailoringMenu.Part.JACKET, ModItems.KALI_JACKET.get(),
                        TailoringMenu.Part.TROUSERS, ModItems.KALI_TROUSERS.get(),
                        TailoringMenu.Part.SHOES, ModItems.KALI_SHOES.get()), 3),
                new SkillOutfit("xiao", "carmen:fervent_emotions",
                        List.of("basic_physical_enhancement", "basic_agility_enhancement",
                                "perception_enhancement", "liu_association"),
                        2, Map.of(TailoringMenu.Part.JACKET, ModItems.XIAO_JACKET.get(),
                        TailoringMenu.Part.TROUSERS, ModItems.XIAO_TROUSERS.get(),
                        TailoringMenu.Part.SHOES, ModItems.XIAO_SHOES.get(),
                        TailoringMenu.Part.CAPE, ModItems.LIU_ASSOCIATION_COAT.get()), 4),
                new SkillOutfit("yang", "carmen:yang_bismok", List.of("index"), 1,
                        Map.of(TailoringMenu.Part.JACKET, ModItems.YANG_JACKET.get(),
                                TailoringMenu.Part.TROUSERS, ModItems.YANG_TROUSERS.get(),
                                TailoringMenu.Part.SHOES, ModItems.YANG_SHOES.get()), 5));

        HashMap<String, CallOfCarmenPlayerData> prerequisite = new HashMap<>();
        HashMap<String, CallOfCarmenPlayerData> learned = new HashMap<>();
        report.check(TailoringMenu.OUTFITS.size() == 13,
                "Tailoring includes nine librarians, Roland, Kali, Xiao and Yan");
        for (SkillOutfit recipe : recipes) {
            // Each route starts from empty data with 1000 light fragments to pay for purchases.
            // The second milestone flag is true only for roland and kali.
            CallOfCarmenPlayerData progress = CurrencyManager.add(CallOfCarmenPlayerData.empty()
                            .withMilestones(true, recipe.id().equals("roland") || recipe.id().equals("kali")),
                    "carmen:light_fragment", 1000L);
            if (recipe.id().equals("roland")) {
                // Roland's progress also records the pianist as defeated before any purchase.
                progress = progress.withDefeatedBoss("carmen:pianist");
            }
            // Purchases are chained: each result's data feeds the next purchase, so later skills
            // see the earlier ones and the currency already spent.
            for (String skill : recipe.prerequisites()) {
                SkillManager.Result purchase = SkillManager.purchase(CatalogLoader.current(),
                        progress, "carmen:" + skill);
                report.check(purchase.success(),
                        "Tailoring fixture learns the real prerequisite: " + skill);
                progress = purchase.data();
            }
            // This snapshot, taken before the required skill is bought, later proves that the
            // prerequisites alone are not enough.
            prerequisite.put(recipe.id(), progress);
            SkillManager.Result purchase = SkillManager.purchase(CatalogLoader.current(),
                    progress, recipe.skill());
            report.check(purchase.success(),
                    "Tailoring fixture learns the exact required skill: " + recipe.skill());
            learned.put(recipe.id(), purchase.data());
        }

        for (SkillOutfit recipe : recipes) {
            // Finds the outfit's button id by its id rather than assuming a position in OUTFITS;
            // orElseThrow stops the run if the outfit is missing.
            int index = IntStream.range(0, TailoringMenu.OUTFITS.size())
                    .filter(i -> TailoringMenu.OUTFITS.get(i).id()
                            .equals(recipe.id()))
                    .findFirst().orElseThrow();
            button(player, index);
            // Walks every Part, including those the outfit lacks, so availability and rejection
            // are both checked.
            for (TailoringMenu.Part part : TailoringMenu.Part.values()) {
                report.check(menu.hasPart(part) == recipe.pieces().containsKey(part),
                        "Only the character outfit's actual parts are available: "
                                + recipe.id() + "/" + part);
                if (!recipe.pieces().containsKey(part)) {
                    report.check(!menu.clickMenuButton(player,
                                    32 + part.ordinal()),
                            "Missing character part requests are rejected: "
                                    + recipe.id() + "/" + part);
                    continue;
                }
                button(player, 32 + part.ordinal());
                // Base fabric cost times the multiplier, with material at twice that. For roland's
                // jacket, 3 × 2 = 6 fabric and 12 red wool, so the slots are loaded with 13 and 7.
                int fabricCost = switch (part) {
                    case JACKET, CAPE -> 3;
                    case TROUSERS -> 2;
                    case SHOES -> 1;
                    default -> throw new AssertionError();
                } * recipe.multiplier();
                Item normal = part == TailoringMenu.Part.SHOES ? Items.LEATHER : Items.RED_WOOL;
                Item expected = recipe.pieces().get(part);
                menu.getSlot(0).set(new ItemStack(normal, fabricCost * 2 + 1));
                menu.getSlot(1).set(fabric(fabricCost + 1));
                report.check(menu.preview().is(expected)
                                && menu.requiredCount(0) == fabricCost * 2
                                && menu.requiredCount(1) == fabricCost
                                && menu.requiredSkill().equals(recipe.skill()),
                        "Character selection has the correct garment, skill and costs: "
                                + recipe.id() + "/" + part);
                // With only the prerequisites, crafting must fail in survival and creative alike,
                // and both slots must keep their loaded counts.
                PlayerDataManager.set(player, prerequisite.get(recipe.id()));
                menu.broadcastChanges();
                for (GameType mode : List.of(GameType.SURVIVAL, GameType.CREATIVE)) {
                    player.setGameMode(mode);
                    button(player, 64);
                    report.check(!menu.meetsRequirements() && !menu.canCraft()
                                    && !menu.getSlot(2).hasItem()
                                    && menu.getSlot(0).getItem().getCount()
                                    == fabricCost * 2 + 1
                                    && menu.getSlot(1).getItem().getCount()
                                    == fabricCost + 1,
                            "Earlier route skills cannot craft or charge for "
                                    + recipe.id() + "/" + part + "/" + mode);
                }
                player.setGameMode(GameType.SURVIVAL);
                PlayerDataManager.set(player, learned.get(recipe.id()));
                // Packets are cleared before broadcasting so the data-slot check only sees updates
                // caused by the newly learned skill.
                player.packets.clear();
                menu.broadcastChanges();
                report.check(menu.meetsRequirements() && menu.canCraft()
                                && skillPacket(player, recipe.dataSlot(), 1),
                        "Learning the required skill updates its own native menu data slot: "
                                + recipe.id());
                // Shorts one slot at a time to one below its requirement while the other slot
                // still holds one extra. After the refused craft both counts must be unchanged,
                // and the short slot is refilled before the next pass.
                for (int slot : List.of(0, 1)) {
                    menu.getSlot(slot).getItem().setCount(menu.requiredCount(slot) - 1);
                    button(player, 64);
                    report.check(!menu.getSlot(2).hasItem()
                                    && menu.getSlot(slot).getItem().getCount()
                                    == menu.requiredCount(slot) - 1
                                    && menu.getSlot(1 - slot).getItem().getCount()
                                    == menu.requiredCount(1 - slot) + 1,
                            "Either missing ingredient rejects the whole craft: "
                                    + recipe.id() + "/" + part + "/" + slot);
                    menu.getSlot(slot).set(slot == 0
                            ? new ItemStack(normal, fabricCost * 2 + 1) : fabric(fabricCost + 1));
                }
                // Shoes and cape are crafted in creative to show that creative still consumes
                // materials. The unchanged player data afterwards shows no currency or progress
                // was charged.
                if (part == TailoringMenu.Part.SHOES || part == TailoringMenu.Part.CAPE) {
                    player.setGameMode(GameType.CREATIVE);
                }
                button(player, 64);
                report.check(menu.getSlot(2).getItem().is(expected)
                                && menu.getSlot(2).getItem().getCount() == 1
                                && menu.getSlot(0).getItem().getCount() == 1
                                && menu.getSlot(1).getItem().getCount() == 1
                                && PlayerDataManager.get(player).equals(learned.get(recipe.id())),
                        "One garment consumes exactly the required materials without currency payment: "
                                + recipe.id() + "/" + part);
                // For the same parts the skill is reset before collecting, to show a garment
                // already paid for stays collectible.
                if (part == TailoringMenu.Part.SHOES || part == TailoringMenu.Part.CAPE) {
                    PlayerDataManager.set(player, SkillManager.reset(learned.get(recipe.id()), 50));
                }
                menu.clicked(2, 0, ContainerInput.PICKUP, player);
                report.check(menu.getCarried().is(expected),
                        "Paid garments remain collectible, including after losing the skill: "
                                + recipe.id() + "/" + part);
                menu.setCarried(ItemStack.EMPTY);
            }
            // Last per-outfit scenario: exact shoe materials and eligibility synced as learned,
            // then the skill removed without a broadcast, so only the craft's own recheck can
            // refuse it.
            player.setGameMode(GameType.SURVIVAL);
            button(player, 32 + TailoringMenu.Part.SHOES.ordinal());
            menu.getSlot(0).set(new ItemStack(Items.LEATHER, recipe.multiplier() * 2));
            menu.getSlot(1).set(fabric(recipe.multiplier()));
            PlayerDataManager.set(player, learned.get(recipe.id()));
            menu.broadcastChanges();
            player.packets.clear();
            PlayerDataManager.set(player, SkillManager.reset(learned.get(recipe.id()), 50));
            button(player, 64);
            report.check(!menu.getSlot(2).hasItem()
                            && menu.getSlot(0).getItem().getCount()
                            == recipe.multiplier() * 2
                            && menu.getSlot(1).getItem().getCount()
                            == recipe.multiplier() && !menu.meetsRequirements(),
                    "An open menu rechecks lost skill eligibility without charging: "
                            + recipe.id());
            // This broadcast must now send the skill's data slot with value 0.
            menu.broadcastChanges();
            report.check(skillPacket(player, recipe.dataSlot(), 0),
                    "The lost skill synchronizes independently: " + recipe.id());
            // Each other route's learned data, loaded in turn, must not satisfy this outfit's
            // requirement or consume the exact materials.
            for (SkillOutfit other : recipes) {
                if (other != recipe) {
                    PlayerDataManager.set(player, learned.get(other.id()));
                    button(player, 64);
                    report.check(!menu.meetsRequirements()
                                    && !menu.getSlot(2).hasItem()
                                    && menu.getSlot(0).getItem().getCount()
                                    == recipe.multiplier() * 2
                                    && menu.getSlot(1).getItem().getCount()
                                    == recipe.multiplier(),
                            "Another route's skill cannot substitute for the selected requirement: "
                                    + other.id() + " -> " + recipe.id());
                }
            }
        }

        // Uses xiao's learned data because Xiao is the outfit with a cape.
        verifyCapeSelection(player, menu, learned.get("xiao"));
        PlayerDataManager.set(player, before);
        // Librarian outfit 0's jacket with exactly 6 wool and 3 fabric: no required skill, and
        // craftable with the player's original data.
        button(player, 0);
        button(player, 32 + TailoringMenu.Part.JACKET.ordinal());
        menu.getSlot(0).set(new ItemStack(Items.WHITE_WOOL, 6));
        menu.getSlot(1).set(fabric(3));
        report.check(menu.requiredSkill().isEmpty() && menu.meetsRequirements() && menu.canCraft(),
                "Returning to librarian clothing restores its original cost and unrestricted crafting");
        // Emptied so these stacks are not handed back when the menu later closes in verifyLoaded.
        menu.getSlot(0).set(ItemStack.EMPTY);
        menu.getSlot(1).set(ItemStack.EMPTY);
    }

    /**
     * Crafts Xiao's cape, then switches to every other outfit in turn. None of them has a cape, so
     * the part must fall back to JACKET and the cape button must be refused. The paid coat and the
     * one leftover of each material must stay in place. Xiao and the cape are selected again after
     * each switch, so every iteration starts from the cape.
     */
    private void verifyCapeSelection(Tailor player, TailoringMenu menu,
                                     CallOfCarmenPlayerData learned) {
        int xiao = IntStream.range(0, TailoringMenu.OUTFITS.size())
                .filter(i -> TailoringMenu.OUTFITS.get(i).id().equals("xiao"))
                .findFirst().orElseThrow();
        PlayerDataManager.set(player, learned);
        button(player, xiao);
        button(player, 32 + TailoringMenu.Part.CAPE.ordinal());
        // The cape costs 3 × 2 = 6 fabric and 12 wool, so loading 13 and 7 leaves 1 and 1 after
        // the craft.
        menu.getSlot(0).set(new ItemStack(Items.RED_WOOL, 13));
        menu.getSlot(1).set(fabric(7));
        button(player, 64);
        for (int style = 0; style < TailoringMenu.OUTFITS.size(); style++) {
            if (style == xiao) {
                continue;
            }
            button(player, style);
            report.check(!menu.hasPart(TailoringMenu.Part.CAPE)
                            && menu.part() == TailoringMenu.Part.JACKET
                            && !menu.clickMenuButton(player,
                            32 + TailoringMenu.Part.CAPE.ordinal())
                            && menu.getSlot(2).getItem()
                            .is(ModItems.LIU_ASSOCIATION_COAT.get())
                            && menu.getSlot(0).getItem().getCount() == 1
                            && menu.getSlot(1).getItem().getCount() == 1,
                    "Leaving Xiao's cape selects an existing part and preserves materials and the paid coat: "
                            + TailoringMenu.OUTFITS.get(style).id());
            button(player, xiao);
            button(player, 32 + TailoringMenu.Part.CAPE.ordinal());
        }
        // After all the switching, the coat must still be collectible.
        menu.clicked(2, 0, ContainerInput.PICKUP, player);
        report.check(menu.getCarried().is(ModItems.LIU_ASSOCIATION_COAT.get()),
                "Cape remains collectible after outfit switching");
        menu.setCarried(ItemStack.EMPTY);
    }

    /**
     * True if any captured packet is a set-data packet for the given data slot with the given
     * value; callers clear packets first when only new updates should count.
     */
    private static boolean skillPacket(Tailor player, int slot, int value) {
        return player.packets.stream().anyMatch(packet ->
                packet instanceof ClientboundContainerSetDataPacket data
                        && data.getId() == slot && data.getValue() == value);
    }

    /**
     * Opens through the block state's menu provider, as an interaction with the block would, and
     * returns the player's resulting container menu.
     */
    private TailoringMenu open(Tailor player, BlockPos pos) {
        player.openMenu(player.level().getBlockState(pos)
                .getMenuProvider(player.level(), pos));
        report.check(player.containerMenu instanceof TailoringMenu,
                "Station menu provider opens the tailoring menu");
        return (TailoringMenu) player.containerMenu;
    }

    // Button ids: outfits start at 0, parts at 32, and 64 crafts. Slots 0-2 are material, fabric and result.
    private static void button(Tailor player, int id) {
        // Goes through the listener's packet handler instead of calling clickMenuButton directly,
        // so the packet path's window-id and player checks apply. The id sent is always that of
        // the currently open menu.
        player.connection.handleContainerButtonClick(
                new ServerboundContainerButtonClickPacket(player.containerMenu.containerId, id));
    }

    private static ItemStack fabric(int count) {
        return new ItemStack(ModItems.SPECIAL_FABRIC.get(), count);
    }

    /**
     * Sums matching stacks over inventory indices 0 to 35, the same 36 slots the menu shows.
     */
    private static int count(Tailor player, Item item) {
        int count = 0;
        for (int i = 0; i < 36; i++) {
            if (player.getInventory().getItem(i).is(item)) {
                count += player.getInventory().getItem(i).getCount();
            }
        }
        return count;
    }

    /**
     * Totals the given item across all drops, so a stack split over several entities still counts
     * in full.
     */
    private static int droppedCount(List<ItemEntity> drops, Item item) {
        return drops.stream().map(ItemEntity::getItem).filter(stack -> stack.is(item))
                .mapToInt(ItemStack::getCount).sum();
    }
}
