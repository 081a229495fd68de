/*
 * Renders the boss's thrown and planted Mimicry weapons as entities. extractRenderState copies the
 * weapon kind's ordinal, a planted flag, the interpolated yaw and a direction supplied by the
 * subclass into the render state. submit() passes these to MimicryFormRenderer.submitEntityForm
 * unless the entity is invisible. The Planted subclass always points straight down, while Flying
 * follows the entity's flight.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.boss.FlyingMimicryEntity;
import dev.carmen.boss.PlantedMimicryEntity;
import dev.carmen.core.boss.RedMistBossRules;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class MimicryWeaponEntityRenderer<T extends Entity>
        extends EntityRenderer<T, MimicryWeaponEntityRenderer.State> {
    public static final class State extends EntityRenderState {
        int kind;
        boolean planted;
        float yaw;
        Vec3 direction = Vec3.ZERO;
    }

    protected MimicryWeaponEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    protected abstract RedMistBossRules.PlantedWeapon kind(T entity);

    protected abstract Vec3 direction(T entity);

    protected abstract boolean planted();

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(T entity) {
        // The hitbox is grown by 9 blocks on each side, so the entity is still submitted while it
        // sits up to 9 blocks outside the view.
        return entity.getBoundingBox().inflate(9.0);
    }

    @Override
    public void extractRenderState(T entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.kind = kind(entity).ordinal();
        state.planted = planted();
        // rotLerp interpolates yaw the short way across the wrap, so moving from 350 to 10 degrees
        // at half a tick gives 0, not 180.
        state.yaw = Mth.rotLerp(partialTicks, entity.yRotO, entity.getYRot());
        state.direction = direction(entity);
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // super.submit still runs for invisible entities; only the weapon form is skipped.
        if (!state.isInvisible) {
            MimicryFormRenderer.submitEntityForm(state.kind, state.direction, state.planted,
                    state.yaw, pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY);
        }
        super.submit(state, pose, collector, camera);
    }

    public static final class Planted extends MimicryWeaponEntityRenderer<PlantedMimicryEntity> {
        public Planted(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        protected RedMistBossRules.PlantedWeapon kind(PlantedMimicryEntity entity) {
            return entity.kind();
        }

        @Override
        protected Vec3 direction(PlantedMimicryEntity entity) {
            return new Vec3(0, -1, 0);
        }

        @Override
        protected boolean planted() {
            return true;
        }
    }

    public static final class Flying extends MimicryWeaponEntityRenderer<FlyingMimicryEntity> {
        public Flying(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        protected RedMistBossRules.PlantedWeapon kind(FlyingMimicryEntity entity) {
            return entity.kind();
        }

        @Override
        protected Vec3 direction(FlyingMimicryEntity entity) {
            Vec3 direction = entity.flightDirection();
            // A flight direction shorter than 1e-4 falls back to the look angle, so a stalled
            // weapon never receives a zero direction.
            return direction.lengthSqr() < 1.0E-8 ? entity.getLookAngle() : direction;
        }

        @Override
        protected boolean planted() {
            return false;
        }
    }
}
