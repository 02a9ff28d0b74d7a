// Stand-in for Flashback 0.39.5's main class: the open replay (its ReplayServer) and the export state.
// openReplay/closeReplay are the stand-in's own way in and out of a replay.
package com.moulberry.flashback;

import com.moulberry.flashback.playback.ReplayServer;
import com.moulberry.flashback.record.FlashbackMeta;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_638;

public final class Flashback {
    private static volatile ReplayServer replayServer;
    private static volatile boolean exporting;

    private Flashback() {}

    public static ReplayServer getReplayServer() { return replayServer; }

    public static boolean isInReplay() { return replayServer != null; }

    public static boolean isExporting() { return exporting; }

    public static void setExporting(boolean value) { exporting = value; }

    /**
     * Opens a replay zip (its metadata.json gives the length): a new ReplayServer at tick 0 whose
     * editor state lists the file in usedByPaths, and the client joins the replay's world.
     */
    public static void openReplay(Path replayFile) {
        Path file = replayFile.toAbsolutePath().normalize();
        FlashbackMeta metadata;
        try {
            metadata = FlashbackMeta.read(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        closeReplay();
        ReplayServer server = new ReplayServer(file, metadata);
        server.getEditorState().usedByPaths.add(file.toString());
        replayServer = server;
        class_310.method_1551().method_1481(new class_638());
    }

    /** Leaves the replay: no server, and the client leaves the world. */
    public static void closeReplay() {
        if (replayServer == null) return;
        replayServer = null;
        class_310.method_1551().method_18099();
    }
}
