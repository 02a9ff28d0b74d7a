/*
 * Rewrites the arguments of the entity-render call inside renderEntity for entities that implement
 * ActorRenderStateAccess and hold a non-null ActorRenderState. The state's position, made relative
 * to the camera, and its alpha replace the vanilla coordinates and tick delta. The applied values
 * are then reported through recordRenderApplication.
 */
package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorRenderState;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorRenderStateAccess;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Substitutes position, yaw and tick delta for entities that carry an actor render
 * state; every other entity keeps the vanilla values.
 */
@Mixin(class_761.class)
public abstract class WorldRendererActorInterpolationMixin {
    @ModifyArgs(
            method = "renderEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/entity/EntityRenderDispatcher;render(Lnet/minecraft/entity/Entity;DDDFFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V"),
            require = 0)
    private void flashbackActorReplay$useOfficialActorRenderTime(Args args) {
        // Argument slots follow the target descriptor: 0 is the entity, 1 to 3 the coordinates, 4
        // the yaw and 5 the tick delta.
        class_1297 entity = args.get(0);
        if (!(entity instanceof ActorRenderStateAccess access)) return;
        ActorRenderState state = access.flashbackActorReplay$getRenderState();
        // Returning early leaves every argument as vanilla computed it.
        if (state == null) return;

        class_243 cameraPosition = class_310.method_1551().field_1773.method_19418().method_19326();
        ActorVec3 position = state.renderPosition();
        float alpha = state.alpha();

        // The dispatcher takes offsets from the camera: a render position of (10.5, 64, -3) with
        // the camera at (8, 65, 0) gives (2.5, -1, -3).
        args.set(1, position.x() - cameraPosition.field_1352);
        args.set(2, position.y() - cameraPosition.field_1351);
        args.set(3, position.z() - cameraPosition.field_1350);
        args.set(4, class_3532.method_16439(alpha, entity.field_5982, entity.method_36454()));
        // alpha also replaces the frame's tick delta, so the entity's renderer interpolates with
        // the actor's own fraction.
        args.set(5, alpha);
        access.flashbackActorReplay$recordRenderApplication(state.logicalTick(), alpha,
                position.x(), position.y(), position.z());
    }
}
