// Stand-in for Flashback 0.39.5's main class: the open replay (its ReplayServer) and the export state.
// closeReplay is the stand-in's own way out of a replay.
package com.moulberry.flashback;

import com.moulberry.flashback.playback.ReplayServer;
import com.moulberry.flashback.record.FlashbackMeta;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_442;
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
     * Opens a replay zip (its metadata.json gives the length): the client first leaves the current
     * world and shows the title screen, then a new ReplayServer at tick 0 whose editor state lists
     * the file in usedByPaths, and the client joins the replay's world.
     */
    public static void openReplayWorld(Path replayFile) {
        class_310 client = class_310.method_1551();
        closeReplay();
        client.method_1507(new class_442());
        Path file = replayFile.toAbsolutePath().normalize();
        FlashbackMeta metadata;
        try {
            metadata = FlashbackMeta.read(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        ReplayServer server = new ReplayServer(file, metadata);
        server.getEditorState().usedByPaths.add(file.toString());
        replayServer = server;
        client.method_1481(new class_638());
        client.method_1507(null);
    }

    /** Leaves the replay: no server, and the client leaves the world. */
    public static void closeReplay() {
        if (replayServer == null) return;
        replayServer = null;
        class_310.method_1551().method_18099();
    }
}
