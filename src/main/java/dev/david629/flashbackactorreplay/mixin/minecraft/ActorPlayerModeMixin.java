/*
 * Forces two mode queries on class_742 while ActiveActorAccess reports the local class_746 player
 * as active: the spectator check answers false and the creative check answers true. Both hooks
 * answer at method start, so the vanilla body is skipped.
 */
package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.client.actor.ActiveActorAccess;

import net.minecraft.class_742;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While an actor is active, the local player reports itself as a non-spectator
 * in creative mode.
 */
@Mixin(class_742.class)
abstract class ActorPlayerModeMixin {
    @Inject(method = "isSpectator", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$keepActorPhysical(CallbackInfoReturnable<Boolean> callback) {
        // Other class_742 instances, and the local player while inactive, fall through to vanilla.
        if ((Object) this instanceof class_746 player && ActiveActorAccess.isActive(player)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "isCreative", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$keepActorCreativeInventory(CallbackInfoReturnable<Boolean> callback) {
        // Uses the same gate as the spectator override, so both answers switch together.
        if ((Object) this instanceof class_746 player && ActiveActorAccess.isActive(player)) {
            callback.setReturnValue(true);
        }
    }
}
