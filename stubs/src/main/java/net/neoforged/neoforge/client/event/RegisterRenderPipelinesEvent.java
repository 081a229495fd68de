// Stand-in for NeoForge's client mod-bus event in which custom render pipelines are registered.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.neoforged.bus.api.Event;

public class RegisterRenderPipelinesEvent extends Event {
    private final List<RenderPipeline> pipelines = new ArrayList<>();

    public void registerPipeline(RenderPipeline pipeline) {
        pipelines.add(pipeline);
    }

    public List<RenderPipeline> getPipelines() {
        return pipelines;
    }
}
