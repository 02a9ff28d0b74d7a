package dev.david629.flashbackactorreplay.mixin.official;

import com.moulberry.flashback.Flashback;

import dev.david629.flashbackactorreplay.bridge.OfficialReplayPathCapture;
import dev.david629.flashbackactorreplay.client.AddonHooks;
import dev.david629.flashbackactorreplay.client.HookHeartbeat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.nio.file.Path;

@Mixin(value = Flashback.class, remap = false)
public abstract class OfficialReplayOpenMixin {

    /**
     * Runs at HEAD, before Flashback replaces its replay server, so the previous session is
     * released and the new path is known when polling first sees the new server.
     */
    @Inject(method = "openReplayWorld(Ljava/nio/file/Path;)V", at = @At("HEAD"), require = 0, remap = false)
    private static void flashbackActorReplay$replayOpening(
            Path path,
            CallbackInfo callbackInfo
    ) {
        OfficialReplayPathCapture.capture(
                path
        );

        HookHeartbeat.mark(
                HookHeartbeat.Point.REPLAY_OPEN
        );

        AddonHooks.replayOpening(
                path
        );
    }
}
