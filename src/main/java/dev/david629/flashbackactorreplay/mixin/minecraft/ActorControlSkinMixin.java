/*
 * Overrides the skin lookup on class_742 at its start, so that for the local class_746 player the
 * skin from ActiveActorAccess.actorSkin replaces the vanilla result.
 */
package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.client.actor.ActiveActorAccess;

import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Returns the active actor's skin textures for the local player when one is available.
 */
@Mixin(class_742.class)
abstract class ActorControlSkinMixin {
    /**
     * With require = 0, a missing target method leaves this hook unapplied instead of failing the
     * mixin.
     */
    @Inject(method = "getSkinTextures", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$actorSkin(CallbackInfoReturnable<class_8685> callback) {
        if ((Object) this instanceof class_746 player) {
            class_8685 skin = ActiveActorAccess.actorSkin(player);
            // A null skin lets the vanilla method run and return its own textures.
            if (skin != null) callback.setReturnValue(skin);
        }
    }
}
