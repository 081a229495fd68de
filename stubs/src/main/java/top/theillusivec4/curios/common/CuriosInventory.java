// Stand-in for Curios' curio inventory of one entity: its slot types by id, with stacks, render toggles and active flags in plain lists.
package top.theillusivec4.curios.common;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import top.theillusivec4.curios.Curios;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.common.DropRule;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosInventory implements ICuriosItemHandler {
    /** Saved form: per slot type, its worn and cosmetic stacks by index, its render toggles and active flags. */
    private static final Codec<Map<String, Saved>> SAVED_MAP = Codec.unboundedMap(Codec.STRING, Saved.CODEC);
    public static final MapCodec<CuriosInventory> CODEC = SAVED_MAP.xmap(CuriosInventory::new, CuriosInventory::save).fieldOf("curios");
    private final Map<String, Handler> curios = new LinkedHashMap<>();
    private final Map<String, ICurioStacksHandler> view = Collections.unmodifiableMap(curios);
    private LivingEntity entity;
    private int generation = -1;

    public CuriosInventory() {
    }

    private CuriosInventory(Map<String, Saved> saved) {
        load(saved);
    }

    /** Puts the saved slot types' contents and flags in place, without change events (as loading does). */
    private void load(Map<String, Saved> saved) {
        saved.forEach((id, slots) -> {
            Handler handler = curios.computeIfAbsent(id, Handler::new).grow(slots.renders().size());
            for (int i = 0; i < handler.getSlots(); i++) {
                handler.stacks.load(i, ItemStack.EMPTY);
                handler.cosmetic.load(i, ItemStack.EMPTY);
            }
            for (int i = 0; i < slots.renders().size(); i++) {
                handler.renders.set(i, slots.renders().get(i));
                handler.active.set(i, slots.active().get(i));
            }
            for (Stack stack : slots.stacks()) (stack.cosmetic() ? handler.cosmetic : handler.stacks).load(stack.slot(), stack.stack());
        });
    }

    private Map<String, Saved> save() {
        Map<String, Saved> saved = new LinkedHashMap<>();
        curios.forEach((id, handler) -> {
            List<Stack> stacks = new ArrayList<>();
            for (Handler.Stacks storage : List.of(handler.stacks, handler.cosmetic)) {
                for (int i = 0; i < storage.getSlots(); i++) {
                    if (!storage.getStackInSlot(i).isEmpty()) stacks.add(new Stack(i, storage.cosmetic, storage.getStackInSlot(i)));
                }
            }
            saved.put(id, new Saved(stacks, List.copyOf(handler.renders), List.copyOf(handler.active)));
        });
        return saved;
    }

    private record Stack(int slot, boolean cosmetic, ItemStack stack) {
        static final Codec<Stack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("slot").forGetter(Stack::slot),
                Codec.BOOL.fieldOf("cosmetic").forGetter(Stack::cosmetic),
                ItemStack.CODEC.fieldOf("item").forGetter(Stack::stack)).apply(i, Stack::new));
    }

    private record Saved(List<Stack> stacks, List<Boolean> renders, List<Boolean> active) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Stack.CODEC.listOf().fieldOf("stacks").forGetter(Saved::stacks),
                Codec.BOOL.listOf().fieldOf("renders").forGetter(Saved::renders),
                Codec.BOOL.listOf().fieldOf("active").forGetter(Saved::active)).apply(i, Saved::new));
    }

    /** One compound per slot type; with clear, the stacks are emptied afterwards. */
    @Override
    public ListTag saveInventory(boolean clear) {
        ListTag list = new ListTag();
        save().forEach((id, saved) -> list.add(SAVED_MAP.encodeStart(NbtOps.INSTANCE, Map.of(id, saved)).getOrThrow()));
        if (clear) {
            for (Handler handler : curios.values()) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    handler.stacks.setStackInSlot(i, ItemStack.EMPTY);
                    handler.cosmetic.setStackInSlot(i, ItemStack.EMPTY);
                }
            }
        }
        return list;
    }

    @Override
    public void loadInventory(ListTag data) {
        for (Tag tag : data) load(SAVED_MAP.parse(NbtOps.INSTANCE, tag).getOrThrow());
    }

    /** Ties the inventory to its wearer (a loaded one learns it here) and adds slot types defined since it was last read. */
    public CuriosInventory bind(LivingEntity entity) {
        this.entity = entity;
        if (generation != CuriosSlots.generation()) loadDatapacks();
        return this;
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return view;
    }

    @Override
    public Optional<ICurioStacksHandler> getStacksHandler(String identifier) {
        return Optional.ofNullable(curios.get(identifier));
    }

    @Override
    public boolean isSlotActive(String identifier, int index) {
        Handler handler = curios.get(identifier);
        return handler != null && index >= 0 && index < handler.active.size() && handler.active.get(index);
    }

    @Override
    public void setSlotActive(String identifier, int index, boolean active) {
        Handler handler = curios.get(identifier);
        if (handler != null && index >= 0 && index < handler.active.size()) handler.active.set(index, active);
    }

    /** Adds the slot types defined for this entity's type and grows smaller ones; worn items are never removed here. */
    @Override
    public void loadDatapacks() {
        generation = CuriosSlots.generation();
        // Slot types that are no longer defined, and slots beyond a smaller new size, are kept
        // here with their stacks, unlike Curios, which takes such slots away and drops or returns
        // the items they held.
        CuriosSlots.slotsFor(entity).forEach((id, size) -> curios.computeIfAbsent(id, Handler::new).grow(size));
    }

    /** Copies every slot type with its contents and flags (a respawned or returning player keeps its curios). */
    public void copyFrom(CuriosInventory other) {
        other.curios.forEach((id, source) -> {
            Handler handler = curios.computeIfAbsent(id, Handler::new);
            handler.grow(source.getSlots());
            for (int i = 0; i < source.getSlots(); i++) {
                handler.stacks.load(i, source.stacks.items.get(i).copy());
                handler.cosmetic.load(i, source.cosmetic.items.get(i).copy());
                handler.renders.set(i, source.renders.get(i));
                handler.active.set(i, source.active.get(i));
            }
        });
    }

    /**
     * Applies each worn stack's drop rule: kept, destroyed, or taken out and added to the drops. By
     * default a stack is kept under keepInventory, destroyed with Curse of Vanishing, dropped otherwise.
     */
    public void drop(LivingDropsEvent event) {
        boolean keep = entity.level().getGameRules().get(GameRules.KEEP_INVENTORY);
        for (Handler handler : curios.values()) {
            for (Handler.Stacks stacks : List.of(handler.stacks, handler.cosmetic)) {
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack stack = stacks.getStackInSlot(i);
                    if (stack.isEmpty()) continue;
                    SlotContext context = stacks.context(i);
                    DropRule rule = stack.getItem() instanceof ICurioItem curio
                            ? curio.getDropRule(context, event.getSource(), event.isRecentlyHit(), stack) : DropRule.DEFAULT;
                    if (rule == DropRule.DEFAULT) rule = keep ? DropRule.ALWAYS_KEEP
                            : hasEnchantment(entity, Enchantments.VANISHING_CURSE, stack) ? DropRule.DESTROY : DropRule.ALWAYS_DROP;
                    if (rule == DropRule.ALWAYS_KEEP) continue;
                    stacks.setStackInSlot(i, ItemStack.EMPTY);
                    if (rule != DropRule.DESTROY) event.getDrops().add(new ItemEntity(entity.level(), entity.getX(), entity.getY(), entity.getZ(), stack));
                }
            }
        }
    }

    static boolean hasEnchantment(LivingEntity entity, ResourceKey<Enchantment> enchantment, ItemStack stack) {
        return EnchantmentHelper.getItemEnchantmentLevel(
                entity.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(enchantment), stack) > 0;
    }

    final class Handler implements ICurioStacksHandler {
        final String id;
        final Stacks stacks = new Stacks(false);
        final Stacks cosmetic = new Stacks(true);
        final List<Boolean> renders = new ArrayList<>();
        final List<Boolean> active = new ArrayList<>();

        Handler(String id) {
            this.id = id;
        }

        Handler grow(int size) {
            while (stacks.items.size() < size) {
                for (Stacks storage : List.of(stacks, cosmetic)) {
                    storage.items.add(ItemStack.EMPTY);
                    storage.seen.add(ItemStack.EMPTY);
                }
                renders.add(true);
                active.add(true);
            }
            return this;
        }

        @Override
        public IDynamicStackHandler getStacks() {
            return stacks;
        }

        @Override
        public IDynamicStackHandler getCosmeticStacks() {
            return cosmetic;
        }

        @Override
        public List<Boolean> getRenders() {
            return renders;
        }

        @Override
        public int getSlots() {
            return stacks.items.size();
        }

        /** The stacks, also a Container for menu slots; a change is told as a CurioChangeEvent from the last stack seen there, and synced. */
        final class Stacks implements IDynamicStackHandler, Container {
            final boolean cosmetic;
            final List<ItemStack> items = new ArrayList<>();
            private final List<ItemStack> seen = new ArrayList<>();

            Stacks(boolean cosmetic) {
                this.cosmetic = cosmetic;
            }

            SlotContext context(int slot) {
                return new SlotContext(id, entity, slot, cosmetic, renders.get(slot));
            }

            void load(int slot, ItemStack stack) {
                items.set(slot, stack);
                seen.set(slot, stack.copy());
            }

            private void changed(int slot) {
                ItemStack before = seen.get(slot), now = items.get(slot);
                if (ItemStack.isSameItemSameComponents(before, now) && before.getCount() == now.getCount()) return;
                seen.set(slot, now.copy());
                if (entity == null) return;
                if (!cosmetic) {
                    // The wearer loses what the old stack gave in this slot and gains what the new one gives.
                    CuriosApi.getAttributeModifiers(context(slot), before).forEach((attribute, modifier) -> {
                        if (entity.getAttribute(attribute) != null) entity.getAttribute(attribute).removeModifier(modifier.id());
                    });
                    CuriosApi.getAttributeModifiers(context(slot), now).forEach((attribute, modifier) -> {
                        if (entity.getAttribute(attribute) != null) entity.getAttribute(attribute).addOrUpdateTransientModifier(modifier);
                    });
                }
                NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(entity, context(slot), before, now));
                // The wearer's curios are sent again to the clients that see it (itself included).
                if (!entity.level().isClientSide()) entity.setData(Curios.INVENTORY.get(), CuriosInventory.this);
            }

            @Override
            public int getSlots() {
                return items.size();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return items.get(slot);
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                items.set(slot, stack);
                changed(slot);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return CuriosApi.isStackValid(context(slot), stack);
            }

            @Override
            public int getContainerSize() {
                return items.size();
            }

            @Override
            public boolean isEmpty() {
                return items.stream().allMatch(ItemStack::isEmpty);
            }

            @Override
            public ItemStack getItem(int slot) {
                return items.get(slot);
            }

            @Override
            public ItemStack removeItem(int slot, int count) {
                ItemStack taken = items.get(slot).split(count);
                changed(slot);
                return taken;
            }

            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                ItemStack taken = items.set(slot, ItemStack.EMPTY);
                changed(slot);
                return taken;
            }

            @Override
            public void setItem(int slot, ItemStack stack) {
                setStackInSlot(slot, stack);
            }

            @Override
            public void setChanged() {
                for (int slot = 0; slot < items.size(); slot++) changed(slot);
            }

            @Override
            public void clearContent() {
                for (int slot = 0; slot < items.size(); slot++) setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }
}
