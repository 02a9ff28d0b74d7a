/*
 * At the end of every replay server tick, this records a heartbeat and asks OfficialSeekCompletion
 * whether a seek request is armed for this server. If one is, it passes the request id with the
 * jump target tick, the current replay tick and the client rendering flag, so the bridge can judge
 * whether the seek has finished.
 */
package dev.david629.flashbackactorreplay.mixin.official;

import com.moulberry.flashback.playback.ReplayServer;

import dev.david629.flashbackactorreplay.bridge.OfficialSeekCompletion;
import dev.david629.flashbackactorreplay.client.HookHeartbeat;

import java.util.function.BooleanSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ReplayServer.class, remap = false)
public abstract class OfficialReplaySeekCompletionMixin {

    @Shadow(remap = false)
    public abstract int jumpToTick();

    @Shadow(remap = false)
    public abstract int getReplayTick();

    @Shadow(remap = false)
    public abstract boolean doClientRendering();

    /**
     * TAIL runs after the tick's own work, so the three shadowed values reflect the state this
     * tick left behind.
     */
    @Inject(
            method = "tick(Ljava/util/function/BooleanSupplier;)V",
            at = @At("TAIL"),
            require = 0,
            remap = false
    )
    private void flashbackActorReplay$seekReplayTickFinished(
            BooleanSupplier timeBudget,
            CallbackInfo callbackInfo
    ) {
        HookHeartbeat.mark(
                HookHeartbeat.Point.SEEK_COMPLETION
        );

        long requestId = OfficialSeekCompletion.observeArmedRequest(
                this
        );

        // Ticks without an armed request return here before reading any server state.
        if (requestId == OfficialSeekCompletion.NO_REQUEST) {
            return;
        }

        OfficialSeekCompletion.completeAfterReplayTick(
                this,
                requestId,
                jumpToTick(),
                getReplayTick(),
                doClientRendering()
        );
    }
}
