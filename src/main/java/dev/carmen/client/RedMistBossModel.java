package dev.carmen.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * The Red Mist boss body on the player mesh. Authored action poses reach it through setupAnim
 * like any humanoid model.
 */
public final class RedMistBossModel extends HumanoidModel<RedMistBossRenderer.State> {
    public RedMistBossModel(ModelPart root) {
        super(root);
    }
}
