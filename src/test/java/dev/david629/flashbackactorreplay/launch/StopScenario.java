/*
 * Opens a 200-tick replay and adds an actor, which puts the project session in READY. It then
 * stops the game and checks that the session holds no project and that the mod's static instance
 * is empty.
 */
package dev.david629.flashbackactorreplay.launch;

import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import net.minecraft.client.main.Main;

import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stopping the game closes the open replay session and the mod. */
public final class StopScenario implements Callable<Object> {
    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        LaunchedGame.openReplay(200);
        mod.addActor();
        assertEquals(ProjectSession.Status.READY, mod.projectSession().status());
        // The READY check just before this call gives the two empty checks after it their meaning:
        // they show that stopping cleared a session that was really open.
        Main.stop();
        assertTrue(mod.projectSession().project().isEmpty());
        assertTrue(FlashbackActorReplayClient.instance().isEmpty());
        return null;
    }
}
