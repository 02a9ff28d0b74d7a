/*
 * Gates two class_312 mouse handlers on the shadowed client's field_1755 being null, which the
 * type comment treats as no screen open. Scroll input is first offered to
 * ActiveActorAccess.scrollHotbar, and cursor unlocking is refused while an actor is active.
 */
package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.client.actor.ActiveActorAccess;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With no screen open, scrolling is routed to the actor's hotbar and the cursor
 * stays captured while an actor is active.
 */
@Mixin(value = class_312.class, priority = 2000)
abstract class MouseInputMixin {
    @Shadow
    @Final
    private class_310 field_1779;

    @Inject(method = "onMouseScroll", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$routeScroll(long window, double horizontalOffset, double verticalOffset, CallbackInfo ci) {
        // scrollHotbar is only called when no screen is open; when it returns false, vanilla
        // scrolling still runs.
        if (field_1779.field_1755 == null && ActiveActorAccess.scrollHotbar(verticalOffset)) {
            ci.cancel();
        }
    }

    @Inject(method = "unlockCursor", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$keepActorMouseCaptured(CallbackInfo ci) {
        // With a screen open the unlock goes ahead, so the cursor is freed for menus even while an
        // actor is active.
        if (field_1779.field_1755 == null && ActiveActorAccess.isActive()) {
            ci.cancel();
        }
    }
}
