package dev.david629.flashbackactorreplay.launch;

import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.config.AddonConfigStore;
import dev.david629.flashbackactorreplay.project.FarpProject;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import imgui.moulberry90.ImGuiHost;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.StreamSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The addon menu toggles the panel; in the panel an actor is selected, hidden, the change undone and
 * redone with the project buttons, then the actor deleted and brought back with Ctrl+Z on the timeline.
 */
public final class ActorPanelScenario implements Callable<Object> {
    private Path replay;

    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        replay = LaunchedGame.openReplay(400);
        boolean wasOpen = mod.ui().timelineOpen();
        String panel = "== " + mod.language().text("flashback_actor_replay.menu.open") + " ==";
        try {
            // The item in the addon's menu in Flashback's menu bar shows and hides the panel; the config keeps it.
            for (boolean open : new boolean[] {!wasOpen, wasOpen}) {
                ImGuiHost.clickItem("FlashbackActorReplay");
                LaunchedGame.ticks(1);
                ImGuiHost.clickItem("ActorPanel");
                LaunchedGame.ticks(2);
                assertEquals(open, ImGuiHost.screen().contains(panel));
                assertEquals(open, new AddonConfigStore().load().timelineOpen());
            }
            if (!wasOpen) {
                Main.press(296);
                LaunchedGame.ticks(1);
            }
            // Select the new actor in the panel, hide it, undo and redo that, show it again.
            ImGuiHost.clickItem("AddActor");
            LaunchedGame.ticks(1);
            UUID actor = saved().actors().getFirst().definition().id();
            ImGuiHost.clickItem(actor + "/Actor");
            LaunchedGame.ticks(1);
            String visible = mod.language().text("flashback_actor_replay.actor.visible");
            ImGuiHost.clickItem(visible);
            LaunchedGame.ticks(2);
            assertHidden(actor, true);
            ImGuiHost.clickItem("ProjectUndo");
            LaunchedGame.ticks(2);
            assertHidden(actor, false);
            ImGuiHost.clickItem("ProjectRedo");
            LaunchedGame.ticks(2);
            assertHidden(actor, true);
            ImGuiHost.clickItem(visible);
            LaunchedGame.ticks(2);
            assertHidden(actor, false);

            // Delete it from the panel, then Ctrl+Z in Flashback's timeline brings it back.
            ImGuiHost.clickItem(actor + "/DeleteActor");
            LaunchedGame.ticks(2);
            assertTrue(saved().actors().isEmpty());
            assertTrue(entity(actor).isEmpty());
            ImGuiHost.keyPress(90, true, false);
            LaunchedGame.ticks(2);
            assertEquals(actor, saved().actors().getFirst().definition().id());
            assertTrue(entity(actor).isPresent());
        } finally {
            if (mod.ui().timelineOpen() != wasOpen) {
                Main.press(296);
                LaunchedGame.ticks(1);
            }
            LaunchedGame.closeReplay();
        }
        return null;
    }

    private FarpProject saved() throws Exception {
        return new FarpProjectStore().loadForReplay(replay.resolveSibling("match.farp"), replay);
    }

    private static Optional<class_1297> entity(UUID actor) {
        return StreamSupport.stream(class_310.method_1551().field_1687.method_18112().spliterator(), false)
                .filter(entity -> entity.method_5667().equals(actor)).findFirst();
    }

    /** The saved project and the playback entity in the world agree that the actor is hidden or shown. */
    private void assertHidden(UUID actor, boolean hidden) throws Exception {
        assertEquals(!hidden, saved().actors().getFirst().definition().visible());
        assertEquals(hidden, entity(actor).orElseThrow().method_5767());
    }
}
