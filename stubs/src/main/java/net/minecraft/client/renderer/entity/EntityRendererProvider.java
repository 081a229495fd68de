// Stand-in for Minecraft's EntityRendererProvider: builds an entity renderer from the shared renderer context.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        private final ItemModelResolver itemModelResolver;
        private final Map<ModelLayerLocation, LayerDefinition> layers = new HashMap<>();

        public Context(ItemModelResolver itemModelResolver) {
            this.itemModelResolver = itemModelResolver;
            layers.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
            layers.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }

        /**
         * Only the two player layers are defined in this stub, so any other layer throws, while
         * the game's context bakes every registered model layer.
         */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            LayerDefinition definition = layers.get(layer);
            if (definition == null) throw new IllegalArgumentException("No model for layer " + layer);
            return definition.bakeRoot();
        }
    }
}
