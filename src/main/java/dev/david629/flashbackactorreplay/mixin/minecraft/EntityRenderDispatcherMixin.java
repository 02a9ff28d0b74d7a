/*
 * Cancels the dispatcher's render call at its start for any class_742 entity that
 * ActiveActorAccess.suppressFirstPersonBody flags, so that entity is not drawn by this call. The
 * first such suppression is logged.
 */
package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.client.actor.ActiveActorAccess;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips rendering a player's body when {@link ActiveActorAccess#suppressFirstPersonBody}
 * says it should be hidden; the first suppression is logged once.
 */
@Mixin(class_898.class)
public abstract class EntityRenderDispatcherMixin {
	/**
	 * Static, so every dispatcher shares it; once set it is never cleared, so at most one log line
	 * is written while the class is loaded.
	 */
	private static final AtomicBoolean flashbackActorReplay$loggedSuppression = new AtomicBoolean();

	@Inject(method = "render(Lnet/minecraft/entity/Entity;DDDFFLnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;I)V", at = @At("HEAD"), cancellable = true, require = 0)
	private <E extends class_1297> void flashbackActorReplay$suppressFirstPersonActorProjection(E entity, double cameraX, double cameraY, double cameraZ, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, CallbackInfo callback) {
		if (entity instanceof class_742 player && ActiveActorAccess.suppressFirstPersonBody(player)) {
			// compareAndSet changes false to true only once, so only the first suppression is
			// logged, even when calls run concurrently.
			if (flashbackActorReplay$loggedSuppression.compareAndSet(false, true)) {
				FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/actor render] firstPersonProjectionSuppressed=true actorUuid={} entityId={}", player.method_5667(), player.method_5628());
			}
			// Cancelling at HEAD skips every step of the vanilla render for this entity in this
			// call.
			callback.cancel();
		}
	}
}
