/*
 * Keeps the local class_746 player inert. Its movement input is zeroed before each movement tick
 * while ActiveActorAccess reports movement frozen, a screen is open or method_1569 returns false.
 * Movement packets and item drops are blocked while an actor is active.
 */
package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.client.actor.ActiveActorAccess;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_746.class)
abstract class ObserverMovementIsolationMixin {
    /**
     * This injection is not cancellable, so after the fields are cleared the vanilla tickMovement
     * body still runs and reads the zeroed values.
     */
    @Inject(method = "tickMovement", at = @At("HEAD"), require = 0)
    private void flashbackActorReplay$freezeInputWithoutCancellingPhysics(CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        // Input is also cleared when a screen is open or method_1569 returns false, even if no
        // actor has frozen movement.
        boolean screenOrFocusSuspended = client.field_1755 != null || !client.method_1569();
        // In every other case the hook returns and vanilla movement runs with the real input.
        if (!ActiveActorAccess.isMovementFrozen() && !screenOrFocusSuspended) return;
        class_746 actor = (class_746) (Object) this;

        // Clearing the input lets physics and gravity keep running without any
        // player-driven propulsion.
        actor.field_3913.field_3905 = 0.0F;
        actor.field_3913.field_3907 = 0.0F;
        actor.field_3913.field_3904 = false;
        actor.field_3913.field_3903 = false;
        actor.method_6100(false);
        actor.method_5728(false);
    }

    /**
     * Gated on isActive rather than isMovementFrozen, so packets stop for any active actor even
     * when input is not frozen.
     */
    @Inject(method = "sendMovementPackets", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$suppressObserverMovementPackets(CallbackInfo callback) {
        // No movement or rotation packets are sent while an actor is active.
        if (ActiveActorAccess.isActive()) callback.cancel();
    }

    @Inject(method = "dropSelectedItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$suppressObserverDrop(boolean dropEntireStack, CallbackInfoReturnable<Boolean> callback) {
        // Item drops are blocked while an actor is active.
        if (ActiveActorAccess.isActive()) callback.setReturnValue(false);
    }
}
