package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

/**
 * The carmen:static_wig item renderer: draws the item meshes of a wig parts descriptor
 * (wigs/*.parts.json, the "item_mesh" of each part) as a rigid item.
 */
public final class StaticWigItemRenderer {
	private final List<WigMeshes.Batch> batches;

	StaticWigItemRenderer(List<WigMeshes.Batch> batches) {
		this.batches = batches;
	}

	public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, int overlay, boolean foil) {
		WigMeshes.submit(batches, pose, nodes, light, overlay, foil, false);
	}

	/** The item model's "parts" names the descriptor, e.g. carmen:wigs/kali_wig.parts.json. */
	public record Unbaked(Identifier parts) {
		public static final MapCodec<Unbaked> CODEC = Identifier.CODEC.fieldOf("parts").xmap(Unbaked::new, Unbaked::parts);

		public StaticWigItemRenderer bake() {
			try {
				return new StaticWigItemRenderer(WigMeshes.read(Minecraft.getInstance().getResourceManager(), parts, false));
			} catch (IOException error) {
				throw new IllegalStateException("Cannot load static wig " + parts, error);
			}
		}
	}
}
