// Stand-in for Minecraft's PlayerModel: the humanoid model with the player skin's outer layers and slim arms.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    public final ModelPart jacket;

    /**
     * slim is not kept here; Minecraft stores it so that placing a held item shifts a slim arm by
     * half a pixel.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.leftSleeve = leftArm.getChild("left_sleeve");
        this.rightSleeve = rightArm.getChild("right_sleeve");
        this.leftPants = leftLeg.getChild("left_pants");
        this.rightPants = rightLeg.getChild("right_pants");
        this.jacket = body.getChild("jacket");
    }

    /** The 64x64 player skin layout; slim arms are three pixels wide. */
    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.getRoot();
        float arm = slim ? 3 : 4;
        CubeDeformation outer = grow.extend(0.25F);
        PartDefinition rightArm = root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16)
                .addBox(slim ? -2 : -3, -2, -2, arm, 12, 4, grow), PartPose.offset(-5, slim ? 2.5F : 2, 0));
        rightArm.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32)
                .addBox(slim ? -2 : -3, -2, -2, arm, 12, 4, outer), PartPose.ZERO);
        PartDefinition leftArm = root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48)
                .addBox(-1, -2, -2, arm, 12, 4, grow), PartPose.offset(5, slim ? 2.5F : 2, 0));
        leftArm.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48)
                .addBox(-1, -2, -2, arm, 12, 4, outer), PartPose.ZERO);
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(16, 48)
                .addBox(-2, 0, -2, 4, 12, 4, grow), PartPose.offset(1.9F, 12, 0));
        leftLeg.addOrReplaceChild("left_pants", CubeListBuilder.create().texOffs(0, 48)
                .addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
        PartDefinition rightLeg = root.getChild("right_leg");
        rightLeg.addOrReplaceChild("right_pants", CubeListBuilder.create().texOffs(0, 32)
                .addBox(-2, 0, -2, 4, 12, 4, outer), PartPose.ZERO);
        root.getChild("body").addOrReplaceChild("jacket", CubeListBuilder.create().texOffs(16, 32)
                .addBox(-4, 0, -2, 8, 12, 4, outer), PartPose.ZERO);
        return mesh;
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state);
        // Only the outer layers' visibility is set here; Minecraft also sets the hat's from the
        // state and hides the body and limbs for a spectator.
        leftSleeve.visible = state.showLeftSleeve;
        rightSleeve.visible = state.showRightSleeve;
        leftPants.visible = state.showLeftPants;
        rightPants.visible = state.showRightPants;
        jacket.visible = state.showJacket;
    }
}
