package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes files dropped onto the window to the audio import and cancels vanilla
 * handling when the import consumed them.
 */
@Mixin(class_312.class)
public abstract class MouseFileDropMixin {
    /**
     * Runs at HEAD so the import sees the paths before vanilla does.
     */
    @Inject(method = "onFilesDropped", at = @At("HEAD"), cancellable = true, require = 0)
    private void flashbackActorReplay$importDroppedAudio(long window, List<Path> paths, int stage, CallbackInfo callback) {
        // With no client instance, or when importDroppedAudio returns false, handled stays false
        // and vanilla still receives the drop.
        boolean handled = FlashbackActorReplayClient.instance()
                .map(client -> client.importDroppedAudio(paths))
                .orElse(false);
        if (handled) callback.cancel();
    }
}
