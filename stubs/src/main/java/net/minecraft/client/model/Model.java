// Stand-in for Minecraft's Model: a root part posed from a render state and written into a buffer.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    public Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    public final ModelPart root() {
        return root;
    }

    public void setupAnim(S state) {
        resetPose();
    }

    public final void resetPose() {
        resetPose(root);
    }

    private static void resetPose(ModelPart part) {
        part.resetPose();
        part.children().values().forEach(Model::resetPose);
    }

    public final void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
