/*
 * While an actor is active, stops the official keyframe handler from moving the camera. Each
 * camera write is handed to ActiveActorAccess, and the original applyCameraPosition body is
 * skipped. With no active actor, the original method runs unchanged.
 */
package dev.david629.flashbackactorreplay.mixin.official;

import com.moulberry.flashback.keyframe.handler.MinecraftKeyframeHandler;

import dev.david629.flashbackactorreplay.client.actor.ActiveActorAccess;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MinecraftKeyframeHandler.class, remap = false)
public abstract class OfficialMinecraftKeyframeHandlerMixin {

    @Inject(
            method = "applyCameraPosition(Lorg/joml/Vector3d;DDD)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void flashbackActorReplay$keepActorPlayerAuthoritative(
            Vector3d position,
            double yaw,
            double pitch,
            double roll,
            CallbackInfo callbackInfo
    ) {
        // This is checked first, so ordinary playback pays only this test and keeps the official
        // camera behaviour.
        if (!ActiveActorAccess.isActive()) {
            return;
        }

        ActiveActorAccess.noteSuppressedCameraWrite(
                position,
                yaw,
                pitch,
                roll
        );

        // Cancelling at HEAD drops the whole original write, so the values survive only through
        // the note above.
        callbackInfo.cancel();
    }
}
