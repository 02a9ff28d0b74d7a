// Stand-in for Flashback 0.39.5's ExportJob: walks the export range at a fixed frame rate, moving the
// replay to each frame's tick and handing the frame to frameRenderer (set by the game loop to render
// the world), then writes a blank video of the range's length (silent audio when recordAudio) with
// Debian's ffmpeg.
package com.moulberry.flashback.exporting;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.windows.ExportDoneWindow;
import com.moulberry.flashback.playback.ReplayServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class ExportJob {
    public static final int FRAMES_PER_SECOND = 30;
    /** Called once per exported frame, after the replay has been moved to the frame's tick. */
    public static volatile Consumer<ExportJob> frameRenderer = job -> {};
    private final ExportSettings settings;
    private volatile double currentTickDouble;

    public ExportJob(ExportSettings settings) {
        this.settings = settings;
    }

    public ExportSettings getSettings() { return settings; }

    /** The frame clock, in ticks since the start of the range. */
    public double getCurrentTickDouble() { return currentTickDouble; }

    public void run() {
        ReplayServer server = Flashback.getReplayServer();
        if (server == null) throw new IllegalStateException("no replay is open");
        if (Flashback.isExporting()) throw new IllegalStateException("an export is already running");
        int lengthTicks = Math.min(settings.endTick(), server.getTotalReplayTicks()) - settings.startTick();
        if (lengthTicks <= 0) throw new IllegalArgumentException("export range is outside the replay");
        int tickBefore = server.getReplayTick();
        boolean pausedBefore = server.replayPaused;
        Flashback.setExporting(true);
        try {
            server.replayPaused = true;
            int frames = (int) Math.ceil(lengthTicks * FRAMES_PER_SECOND / 20.0);
            for (int frame = 0; frame < frames; frame++) {
                currentTickDouble = frame * 20.0 / FRAMES_PER_SECOND;
                int tick = settings.startTick() + (int) currentTickDouble;
                if (tick != server.getReplayTick()) {
                    server.goToReplayTick(tick);
                    server.tick(() -> true);
                }
                frameRenderer.accept(this);
            }
            currentTickDouble = lengthTicks;
            writeVideo(lengthTicks / 20.0);
            ExportDoneWindow.exportDone(settings.output());
        } finally {
            server.goToReplayTick(tickBefore);
            server.replayPaused = pausedBefore;
            Flashback.setExporting(false);
        }
    }

    private void writeVideo(double seconds) {
        String duration = String.format(Locale.ROOT, "%.3f", seconds);
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-y", "-v", "error", "-f", "lavfi",
                "-i", "color=c=black:s=320x180:r=" + FRAMES_PER_SECOND));
        if (settings.recordAudio()) command.addAll(List.of("-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo"));
        command.addAll(List.of("-t", duration, "-pix_fmt", "yuv420p", settings.output().toString()));
        try {
            if (settings.output().getParent() != null) Files.createDirectories(settings.output().getParent());
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("ffmpeg failed: " + log.strip());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("export interrupted", exception);
        }
    }
}
