/*
 * Appends the addon's menu content each time the official main menu bar finishes rendering its own
 * contents, after recording a menu heartbeat.
 */
package dev.david629.flashbackactorreplay.mixin.official;

import com.moulberry.flashback.editor.ui.windows.MainMenuBar;

import dev.david629.flashbackactorreplay.client.AddonHooks;
import dev.david629.flashbackactorreplay.client.HookHeartbeat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MainMenuBar.class, remap = false)
public abstract class OfficialMainMenuBarMixin {

    /**
     * The handler is static to match the static renderInner, and RETURN places addon items after
     * all the official ones.
     */
    @Inject(method = "renderInner()V", at = @At("RETURN"), require = 0, remap = false)
    private static void flashbackActorReplay$appendMenu(
            CallbackInfo callbackInfo
    ) {
        HookHeartbeat.mark(
                HookHeartbeat.Point.MENU
        );

        AddonHooks.renderMenu();
    }
}
