// Stand-in for the GeckoLib mod's own client setup, which the loader runs: its animation reload listener.
package com.geckolib;

import com.geckolib.cache.GeckoLibResources;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

public final class GeckoLib {
    public GeckoLib(IEventBus modBus) {
        modBus.addListener((AddClientReloadListenersEvent event) -> event.addListener(
                Identifier.fromNamespaceAndPath("geckolib", "animations"), new SimplePreparableReloadListener<Void>() {
                    @Override
                    protected Void prepare(ResourceManager manager, ProfilerFiller profiler) {
                        GeckoLibResources.reload(manager);
                        return null;
                    }

                    @Override
                    protected void apply(Void value, ResourceManager manager, ProfilerFiller profiler) {
                    }
                }));
    }
}
