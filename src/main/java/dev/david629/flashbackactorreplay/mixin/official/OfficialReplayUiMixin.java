/*
 * Gives the addon a per-frame drawing slot inside the replay editor overlay, placed directly after
 * the official export-done window renders, with a heartbeat recorded first.
 */
package dev.david629.flashbackactorreplay.mixin.official;

import com.moulberry.flashback.editor.ui.ReplayUI;

import dev.david629.flashbackactorreplay.client.AddonHooks;
import dev.david629.flashbackactorreplay.client.HookHeartbeat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ReplayUI.class, remap = false)
public abstract class OfficialReplayUiMixin {

    /**
     * Shift AFTER puts the hook just past the ExportDoneWindow.render() call, so addon windows
     * draw later in the same overlay pass. If that call is absent, require = 0 leaves the hook
     * uninjected and nothing is drawn.
     */
    @Inject(
            method = "drawOverlayInternal()V",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/moulberry/flashback/editor/ui/windows/ExportDoneWindow;render()V",
                    shift = At.Shift.AFTER
            ),
            require = 0,
            remap = false
    )
    private static void flashbackActorReplay$renderWindow(
            CallbackInfo callbackInfo
    ) {
        HookHeartbeat.mark(
                HookHeartbeat.Point.EDITOR_FRAME
        );

        AddonHooks.renderEditorFrame();
    }
}
