package dev.david629.flashbackactorreplay.launch;

import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.marker.AutomaticMarker;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import dev.david629.flashbackactorreplay.ui.ActorReplayUi;
import imgui.moulberry90.ImGuiHost;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A player-death packet reaching the network handler adds a marker to the open project and its panel (issue 7). */
public final class PlayerDeathMarkerScenario implements Callable<Object> {
    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        boolean panelWasOpen = mod.ui().timelineOpen();
        Path replay = LaunchedGame.openReplay(600);
        try {
            if (!panelWasOpen) Main.press(296);
            Main.press(297); // an added actor is the first edit, which makes the project
            LaunchedGame.pauseAt(150);
            class_310 client = class_310.method_1551();
            client.method_1562().method_11148(new class_2663(client.field_1724, (byte) 3));
            LaunchedGame.ticks(1);
            List<AutomaticMarker> markers = new FarpProjectStore().loadForReplay(replay.resolveSibling("match.farp"), replay).markers();
            assertEquals(1, markers.size());
            assertEquals(AutomaticMarkerType.PLAYER_DEATH, markers.getFirst().type());
            assertEquals(150, markers.getFirst().officialReplayTick());
            String line = "[grey] " + ActorReplayUi.timecode(150) + "  " + mod.language().text("flashback_actor_replay.marker.player_death");
            assertTrue(ImGuiHost.screen().stream().anyMatch(shown -> shown.strip().equals(line)), String.join("\n", ImGuiHost.screen()));
        } finally {
            if (mod.ui().timelineOpen() != panelWasOpen) Main.press(296);
            LaunchedGame.ticks(1);
            LaunchedGame.closeReplay();
        }
        return null;
    }
}
