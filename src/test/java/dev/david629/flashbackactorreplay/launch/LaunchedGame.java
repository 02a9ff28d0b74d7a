package dev.david629.flashbackactorreplay.launch;

import com.moulberry.flashback.Flashback;
import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.client.session.ReplaySessionState;
import net.minecraft.client.main.Main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Runs inside the launched game (Knot's class loader): starts it once and opens replays for a scenario. */
final class LaunchedGame {
    private LaunchedGame() {}

    static FlashbackActorReplayClient mod() {
        Main.start();
        return FlashbackActorReplayClient.instance().orElseThrow();
    }

    /** Opens a new replay of this many ticks in a fresh folder, as a user would, until the mod has bound it. */
    static Path openReplay(int totalTicks) throws IOException {
        Path replay = Files.createTempDirectory("replay").resolve("match.zip");
        Main.writeReplay(replay, totalTicks);
        mod();
        Flashback.openReplayWorld(replay);
        ticks(3);
        assertEquals(ReplaySessionState.REPLAY_ACTIVE, mod().replaySessionState());
        return replay;
    }

    /** Ticks and frames as fast as the machine goes (the replay clock is the game's tick count). */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Main.tick();
            Main.frame(0F);
        }
    }

    /** Pauses the replay at this tick, where a user's pause and seek would leave it. */
    static void pauseAt(int tick) {
        Flashback.getReplayServer().replayPaused = true;
        Flashback.getReplayServer().goToReplayTick(tick);
        ticks(2);
    }

    static void closeReplay() {
        Flashback.closeReplay();
        ticks(2);
    }
}
