package dev.david629.flashbackactorreplay.launch;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.exporting.ExportJob;
import com.moulberry.flashback.exporting.ExportSettings;
import com.moulberry.flashback.playback.ReplayServer;
import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingState;
import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.client.actor.ActiveActorAccess;
import dev.david629.flashbackactorreplay.client.inventory.ActorCreativeInventoryScreen;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import imgui.moulberry90.ImGuiHost;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_898;
import net.minecraft.client.main.Main;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One take recorded under control through the panel and the keys (F6, 5 s countdown, forward held,
 * B): the panel edit made under control survives the save, the frames are sampled from the walked
 * player, control enters and leaves, the take plays back in the world, and the cursor box is drawn
 * except during export. Escape closes the actor inventory, and a countdown cancelled before the take
 * leaves the user's replay speed in force.
 */
public final class ActorTakeScenario implements Callable<Object> {
    private static final class_3675.class_306 FORWARD = class_3675.class_307.field_1668.method_1447(87);

    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        class_310 client = class_310.method_1551();
        Path replay = LaunchedGame.openReplay(400);
        try {
            if (!mod.ui().timelineOpen()) Main.press(296);
            Main.press(297);
            LaunchedGame.ticks(2);
            ActorDefinition added = mod.projectSession().actors().getFirst().definition();
            UUID id = added.id();
            class_1934 observerMode = client.field_1761.method_2920();
            String observerPos = client.field_1724.method_19538().toString();
            ReplayServer server = Flashback.getReplayServer();
            server.setDesiredTickRate(40F, true); // the user's own speed, playing
            // The panel's Control button puts the local player on the actor, in creative mode.
            ImGuiHost.clickItem(added.name());
            ImGuiHost.clickItem(mod.language().text("flashback_actor_replay.actor.control"));
            LaunchedGame.ticks(2);
            assertEquals(id, ActiveActorAccess.actorId(client.field_1724).orElseThrow());
            assertEquals(class_1934.field_9220, client.field_1761.method_2920());
            assertTrue(Main.worldVerticesLastFrame > 0); // the cursor box of the actor under control
            // An edit to the actor under control.
            ImGuiHost.clickItem(mod.language().text("flashback_actor_replay.actor.export"));
            LaunchedGame.ticks(2);
            // E opens the actor inventory; Escape closes it, and an E pressed inside does not reopen it.
            Main.press(69);
            LaunchedGame.ticks(1);
            assertInstanceOf(ActorCreativeInventoryScreen.class, client.field_1755);
            Main.press(69);
            Main.press(256);
            LaunchedGame.ticks(1);
            assertNull(client.field_1755);

            // B in the countdown cancels it, and the replay plays on at the user's speed.
            Main.press(295);
            for (int i = 0; i < 100 && mod.actorRecording().state() != ActorRecordingState.COUNTDOWN; i++) Main.run(1);
            Main.press(66);
            LaunchedGame.ticks(1);
            assertEquals(ActorRecordingState.CONTROL_PREVIEW, mod.actorRecording().state());
            assertFalse(server.replayPaused);
            // F6: reset, 5 s countdown in real time, then record while walking forward; B saves.
            Main.press(295);
            for (int i = 0; i < 300 && mod.actorRecording().state() != ActorRecordingState.RECORDING; i++) Main.run(1);
            int packets = client.field_1724.movementPacketsSent;
            Map<Long, class_243> walked = new HashMap<>();
            class_304.method_1416(FORWARD, true);
            for (int i = 0; i < 20; i++) {
                Main.run(1);
                walked.put((long) Flashback.getReplayServer().getReplayTick(), client.field_1724.method_19538());
            }
            class_304.method_1416(FORWARD, false);
            assertEquals(packets, client.field_1724.movementPacketsSent); // no movement packets
            Main.press(66);
            for (int i = 0; i < 40 && mod.actorRecording().state() != ActorRecordingState.INACTIVE; i++) Main.run(1);
            assertEquals(ActorRecordingState.INACTIVE, mod.actorRecording().state());
            assertEquals(observerMode, client.field_1761.method_2920());
            assertEquals(observerPos, client.field_1724.method_19538().toString());
            assertFalse(server.replayPaused); // after that cancel, the take still ends at the user's speed
            assertEquals(40F, server.getDesiredTickRate(true));
            server.setDesiredTickRate(20F, true);

            ActorDefinition saved = new FarpProjectStore().loadForReplay(replay.resolveSibling("match.farp"), replay)
                    .actors().getFirst().definition();
            assertFalse(saved.includedInExport());
            ActorActionClip take = saved.actionClips().getFirst();
            List<ActorFrame> frames = take.frames();
            long start = take.range().startInclusive();
            // One frame per replay tick, each sampled from the player as it walked.
            assertEquals(take.range().endExclusive() - start, frames.size());
            for (int i = 0; i < frames.size(); i++) assertEquals(start + i, frames.get(i).tick());
            assertEquals(20, walked.size());
            walked.forEach((tick, player) -> assertEquals(player.field_1350, frames.get((int) (tick - start)).position().z(), 1e-9));
            assertTrue(frames.getLast().position().z() - frames.getFirst().position().z() > 3);

            // Played over the take's ticks, the playback entity is drawn at the recorded positions.
            server.goToReplayTick((int) start);
            for (ActorFrame frame : frames) {
                LaunchedGame.ticks(1);
                assertEquals(frame.tick(), server.getReplayTick());
                class_243 camera = client.field_1773.method_19418().method_19326();
                class_898.Rendered drawn = client.method_1561().lastFrame().stream()
                        .filter(rendered -> rendered.entity().method_5667().equals(id)).findFirst().orElseThrow();
                assertEquals(frame.position().z(), drawn.z() + camera.field_1350, 0.05);
            }

            // The selected actor's cursor box is drawn, but not in exported frames.
            assertTrue(Main.worldVerticesLastFrame > 0);
            new ExportJob(new ExportSettings(0, 10, replay.resolveSibling("take.mp4"), false)).run();
            assertEquals(0, Main.worldVerticesLastFrame);
            return null;
        } finally {
            LaunchedGame.closeReplay();
        }
    }
}
