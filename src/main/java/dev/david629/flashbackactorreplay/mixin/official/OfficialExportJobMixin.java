/*
 * Hooks the start and normal end of ExportJob.run() so the addon learns when an export begins and
 * ends, handing the running job itself to both hooks. Because require = 0 is set, loading goes on
 * without these hooks if run() cannot be found.
 */
package dev.david629.flashbackactorreplay.mixin.official;

import com.moulberry.flashback.exporting.ExportJob;

import dev.david629.flashbackactorreplay.client.AddonHooks;
import dev.david629.flashbackactorreplay.client.HookHeartbeat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ExportJob.class, remap = false)
public abstract class OfficialExportJobMixin {

    @Inject(method = "run()V", at = @At("HEAD"), require = 0, remap = false)
    private void flashbackActorReplay$exportStarting(
            CallbackInfo callbackInfo
    ) {
        HookHeartbeat.mark(
                HookHeartbeat.Point.EXPORT
        );

        AddonHooks.exportStarting(
                this
        );
    }

    /**
     * RETURN fires only on a normal return, so a run that throws never reaches exportFinished.
     */
    @Inject(method = "run()V", at = @At("RETURN"), require = 0, remap = false)
    private void flashbackActorReplay$exportFinished(
            CallbackInfo callbackInfo
    ) {
        AddonHooks.exportFinished(
                this
        );
    }
}
