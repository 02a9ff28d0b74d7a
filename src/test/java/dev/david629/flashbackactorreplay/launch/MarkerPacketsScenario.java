/*
 * Opens a 600-tick replay, opens the panel if it is closed, and adds an actor so that a project
 * file exists. It then pauses at tick 150 and feeds three packets straight to the network handler.
 * Next it reloads the saved project to check for one marker of each type at tick 150, and reads
 * the panel's screen text for the death line. Finally it puts the panel back as it was and closes
 * the replay.
 */
package dev.david629.flashbackactorreplay.launch;

import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.marker.AutomaticMarker;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import dev.david629.flashbackactorreplay.ui.ActorReplayUi;
import imgui.moulberry90.ImGuiHost;
import net.minecraft.class_1259;
import net.minecraft.class_2561;
import net.minecraft.class_2629;
import net.minecraft.class_2663;
import net.minecraft.class_2664;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Packets reaching the network handler add markers to the open project: a player death, also listed in
 * the panel, a boss bar added (through the mixin's anonymous class) and an explosion out of
 * the player's reach.
 */
public final class MarkerPacketsScenario implements Callable<Object> {
    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        // This is read before the replay opens, so the finally block restores the user's own panel
        // state.
        boolean panelWasOpen = mod.ui().timelineOpen();
        Path replay = LaunchedGame.openReplay(600);
        try {
            if (!panelWasOpen) Main.press(296);
            Main.press(297); // an added actor is the first edit, which makes the project
            // The replay stays paused at 150 while the packets arrive, so each marker is expected
            // to carry that tick.
            LaunchedGame.pauseAt(150);
            class_310 client = class_310.method_1551();
            client.method_1562().method_11148(new class_2663(client.field_1724, (byte) 3));
            client.method_1562().method_11078(class_2629.add(UUID.randomUUID(), class_2561.method_43470("Wither"), 1F,
                    class_1259.class_1260.PURPLE, class_1259.class_1261.PROGRESS, true, false, false));
            client.method_1562().method_11124(new class_2664(100, 64, 100, 4F));
            // One tick runs after the packets, and only then are the saved file and the screen
            // read.
            LaunchedGame.ticks(1);
            List<AutomaticMarker> markers = new FarpProjectStore().loadForReplay(replay.resolveSibling("match.farp"), replay).markers();
            // sorted() uses the enum's declaration order, so the expected list follows
            // AutomaticMarkerType rather than the order the packets arrived in.
            assertEquals(List.of(AutomaticMarkerType.PLAYER_DEATH, AutomaticMarkerType.EXPLOSION, AutomaticMarkerType.BOSS_EVENT),
                    markers.stream().map(AutomaticMarker::type).sorted().toList());
            assertTrue(markers.stream().allMatch(marker -> marker.officialReplayTick() == 150));
            // The expected line is the grey tag, the timecode of tick 150, two spaces and the
            // death label; lines are compared after stripping, and a failure prints the whole
            // screen.
            String line = "[grey] " + ActorReplayUi.timecode(150) + "  " + mod.language().text("flashback_actor_replay.marker.player_death");
            assertTrue(ImGuiHost.screen().stream().anyMatch(shown -> shown.strip().equals(line)), String.join("\n", ImGuiHost.screen()));
        } finally {
            // The panel is toggled back only if it changed, and a tick runs before the replay
            // closes.
            if (mod.ui().timelineOpen() != panelWasOpen) Main.press(296);
            LaunchedGame.ticks(1);
            LaunchedGame.closeReplay();
        }
        return null;
    }
}
