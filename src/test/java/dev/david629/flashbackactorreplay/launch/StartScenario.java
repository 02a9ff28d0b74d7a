package dev.david629.flashbackactorreplay.launch;

import dev.david629.flashbackactorreplay.bridge.CompatibilityStatus;
import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.client.HookHeartbeat;
import dev.david629.flashbackactorreplay.mixin.minecraft.LimbAnimatorAccessor;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The mod starts with every mixin applied, and Flashback's replay-opening hook binds the replay; a key
 * pressed before it opens does nothing.
 */
public final class StartScenario implements Callable<Object> {
    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        assertEquals(CompatibilityStatus.AVAILABLE, mod.bridge().status());
        Main.press(297); // F8 with no replay open: opening one drops the press
        Path replay = LaunchedGame.openReplay(200);
        assertTrue(mod.projectSession().actors().isEmpty());
        assertTrue(HookHeartbeat.seenThisReplay(HookHeartbeat.Point.REPLAY_OPEN));
        assertTrue(HookHeartbeat.seen(HookHeartbeat.Point.MENU));
        assertTrue(HookHeartbeat.seen(HookHeartbeat.Point.EDITOR_FRAME));
        assertEquals(replay.resolveSibling("match.farp"), mod.projectSession().projectPath().orElseThrow());
        // The accessor mixin on the limb animator is applied: the cast and the write reach the field.
        var limbs = class_310.method_1551().field_1724.field_42108;
        ((LimbAnimatorAccessor) limbs).flashbackActorReplay$setPosition(2.5F);
        assertEquals(2.5F, limbs.method_48572(1.0F));
        LaunchedGame.closeReplay();
        return null;
    }
}
