// Stand-in for the Curios mod's own setup, which the loader runs: its synced inventory attachment and menu, its data reload, its death and respawn handling, its player render layer.
package top.theillusivec4.curios;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import top.theillusivec4.curios.client.CuriosLayer;
import top.theillusivec4.curios.common.CuriosInventory;
import top.theillusivec4.curios.common.CuriosMenu;
import top.theillusivec4.curios.common.CuriosSlots;

public final class Curios {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "curios");
    /** Saved with the entity and synced to clients in its saved form; a respawned player gets its curios through the clone handler below. */
    public static final Supplier<AttachmentType<CuriosInventory>> INVENTORY = ATTACHMENTS.register("inventory",
            () -> AttachmentType.builder(CuriosInventory::new).serialize(CuriosInventory.CODEC)
                    .sync((holder, to) -> true, ByteBufCodecs.fromCodec(CuriosInventory.CODEC.codec())).build());

    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "curios");
    public static final Supplier<MenuType<CuriosMenu>> MENU = MENUS.register("curios_container",
            () -> new MenuType<>(CuriosMenu::new, FeatureFlags.VANILLA_SET));

    public Curios(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        MENUS.register(modBus);
        NeoForge.EVENT_BUS.addListener((AddServerReloadListenersEvent event) -> event.addListener(
                Identifier.fromNamespaceAndPath("curios", "slots"), new SimplePreparableReloadListener<Void>() {
                    @Override
                    protected Void prepare(ResourceManager manager, ProfilerFiller profiler) {
                        CuriosSlots.reload(manager);
                        return null;
                    }

                    @Override
                    protected void apply(Void value, ResourceManager manager, ProfilerFiller profiler) {
                    }
                }));
        NeoForge.EVENT_BUS.addListener((LivingDropsEvent event) -> {
            if (event.getEntity().hasData(INVENTORY)) inventory(event.getEntity()).drop(event);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.Clone event) -> {
            if (event.getOriginal().hasData(INVENTORY)) inventory(event.getEntity()).copyFrom(inventory(event.getOriginal()));
        });
        modBus.addListener((EntityRenderersEvent.AddLayers event) -> event.getSkins().forEach(skin ->
                event.getPlayerRenderer(skin).addLayer(new CuriosLayer(event.getPlayerRenderer(skin)))));
    }

    /** The entity's inventory, brought in line with slot definitions loaded since it was last read. */
    public static CuriosInventory inventory(LivingEntity entity) {
        return entity.getData(INVENTORY).bind(entity);
    }
}
