/*
 * Drives Flashback1211Adapter against a Flashback replay opened from a one-entry zip. It checks
 * that reads, seeks, pause, speed, tracked seeks and export timing all go through Flashback's
 * replay server and export job. Each test builds the zip, opens it and initializes the adapter,
 * then advances playback only through tick(). That helper runs one server tick and then settles
 * any armed seek request the way the completion mixin would. Teardown closes the adapter, then the
 * replay, then clears OfficialSeekCompletion's shared state.
 */
package dev.david629.flashbackactorreplay.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.exporting.ExportJob;
import com.moulberry.flashback.exporting.ExportSettings;
import com.moulberry.flashback.playback.ReplayServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Flashback1211AdapterTest {
    @TempDir
    Path dir;
    private Path replay;
    private final Flashback1211Adapter adapter = new Flashback1211Adapter();

    @BeforeEach
    void openReplay() throws IOException {
        // The metadata's total_ticks of 1200 is what totalTicks() reports, and it is the upper
        // bound that later seeks are clamped to.
        replay = dir.resolve("match.zip");
        try (OutputStream out = Files.newOutputStream(replay); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("metadata.json"));
            zip.write("{\"total_ticks\": 1200}".getBytes(StandardCharsets.UTF_8));
        }
        new class_310();
        Flashback.openReplayWorld(replay);
        // Initialization comes after the replay world is opened, and the first test expects the
        // adapter to report AVAILABLE at that point.
        adapter.initialize();
    }

    @AfterEach
    void closeReplay() {
        adapter.close();
        Flashback.closeReplay();
        // OfficialSeekCompletion is used only through static calls, so its state would outlive a
        // test unless it is reset here.
        OfficialSeekCompletion.resetForTests();
    }

    /** One server tick followed by what OfficialReplaySeekCompletionMixin does at its TAIL. */
    private static void tick() {
        ReplayServer server = Flashback.getReplayServer();
        server.tick(() -> true);
        // NO_REQUEST means nothing was armed, so a plain tick completes nothing.
        long request = OfficialSeekCompletion.observeArmedRequest(server);
        if (request != OfficialSeekCompletion.NO_REQUEST) {
            OfficialSeekCompletion.completeAfterReplayTick(server, request, server.jumpToTick(),
                    server.getReplayTick(), server.doClientRendering());
        }
    }

    @Test
    void adapterReadsSeeksPausesAndChangesSpeedThroughFlashback() {
        assertEquals(CompatibilityStatus.AVAILABLE, adapter.status(), adapter.diagnostic());
        assertTrue(adapter.isReplayOpen());
        assertEquals(Optional.of(replay.toAbsolutePath()), adapter.activeReplayPath());
        tick();
        assertEquals(1, adapter.currentTick());
        assertEquals(1200, adapter.totalTicks());

        // Out-of-range targets are clamped: 9000 lands on the last tick, 1200, and -5 lands on 0.
        adapter.seek(9000);
        tick();
        assertEquals(1200, adapter.currentTick());
        adapter.seek(-5);
        tick();
        assertEquals(0, adapter.currentTick());

        // While paused, the tick leaves the replay at 0.
        adapter.pause();
        tick();
        assertTrue(adapter.isPaused());
        assertEquals(0, adapter.currentTick());
        adapter.resume();
        // At speed 40 a single tick moves from 0 to 2, where the first tick at the default speed
        // moved from 0 to 1.
        adapter.setPlaybackSpeed(40F);
        tick();
        assertEquals(40F, adapter.playbackSpeed());
        assertEquals(2, adapter.currentTick());
    }

    @Test
    void trackedSeekCompletesOnlyAfterTheReplayTickLandsIt() {
        long request = adapter.requestTrackedSeek(600);
        // Before any tick the seek has not landed, so nothing is reported; after the tick the
        // completion is handed out once, and a second consume returns false.
        assertFalse(adapter.consumeTrackedSeekCompletion(request));
        tick();
        assertEquals(600, adapter.currentTick());
        assertTrue(adapter.consumeTrackedSeekCompletion(request));
        assertFalse(adapter.consumeTrackedSeekCompletion(request));
    }

    @Test
    void untrackedSeekDropsAPendingTrackedSeek() {
        long request = adapter.requestTrackedSeek(600);
        // The plain seek replaces the pending tracked one: the replay lands on 100 and the tracked
        // request never reports completion.
        adapter.seek(100);
        tick();
        assertEquals(100, adapter.currentTick());
        assertFalse(adapter.consumeTrackedSeekCompletion(request));
    }

    @Test
    void exportFrameClockDrivesThePartialTickAndTheOutputIsFound() throws IOException {
        Path output = dir.resolve("export/out.mp4");
        // The range runs from tick 100 to 110, and the true flag shows up later as
        // exportedOutputIncludesAudio.
        ExportJob job = new ExportJob(new ExportSettings(100, 110, output, true));
        List<Double> frameTicks = new ArrayList<>();
        // frameRenderer is static, so the finally block puts back a no-op renderer to keep this
        // recording hook from leaking into other tests.
        ExportJob.frameRenderer = frame -> frameTicks.add(adapter.partialTick());
        try {
            // What OfficialExportJobMixin reports at HEAD and RETURN of run().
            adapter.exportStarted(job);
            job.run();
            adapter.exportFinished(job);
        } finally {
            ExportJob.frameRenderer = frame -> {};
        }
        // 10 ticks at 30 frames per second: 15 frames, 2/3 tick apart, from the range's start.
        assertEquals(15, frameTicks.size());
        assertEquals(100D, frameTicks.getFirst());
        // The last of the 15 frames sits at 100 + 14 × 2/3 ≈ 109.33, short of the range's end at
        // 110.
        assertEquals(100D + 14 * 20D / 30D, frameTicks.getLast(), 1e-9);
        assertEquals(Optional.of(output), adapter.exportedOutput(job));
        assertTrue(adapter.exportedOutputIncludesAudio(job));
        assertTrue(Files.size(output) > 0);
        assertFalse(adapter.isExporting());
    }
}
