/*
 * Opens a 600-tick replay, pauses at tick 200 and drops a generated two-second WAV on the window.
 * It then checks the import message and the asset's tick span in the saved project. After that it
 * exports two ranges through Flashback, waits for the mod's mixed copy of each, and decodes that
 * copy with an ffmpeg found on the PATH to find when the sound begins.
 */
package dev.david629.flashbackactorreplay.launch;

import com.moulberry.flashback.exporting.ExportJob;
import com.moulberry.flashback.exporting.ExportSettings;
import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.project.AudioAsset;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * A WAV dropped on the window at replay tick 200 is imported at that tick, and each export's mixed
 * file has it where the export's own clock puts tick 200.
 */
public final class AudioExportMixScenario implements Callable<Object> {
    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        // This is read before the replay opens, so the finally block can put the panel back as the
        // user had it.
        boolean panelWasOpen = mod.ui().timelineOpen();
        Path replay = LaunchedGame.openReplay(600);
        try {
            if (!panelWasOpen) Main.press(296);
            // Pausing keeps the replay at tick 200, which is where the import places the audio.
            LaunchedGame.pauseAt(200);
            class_310 client = class_310.method_1551();
            // Drops the tone file on the window, as a user's drag and drop would.
            client.field_1729.method_29616(0L, List.of(writeTone(replay.resolveSibling("tone.wav"))), 0);
            assertEquals(mod.language().text("flashback_actor_replay.audio.imported", 1), client.field_1724.messages.getLast().getString());
            AudioAsset asset = new FarpProjectStore().loadForReplay(replay.resolveSibling("match.farp"), replay).audio().getFirst();
            // Two seconds at 20 ticks a second is 40 ticks, so the asset spans ticks 200 to 240.
            assertEquals(List.of(200L, 240L), List.of(asset.startTick(), asset.endTickExclusive()));
            // This export starts at tick 200, so the tone is heard at once; the tolerance is 0.1
            // s.
            assertEquals(0.0, audioOnset(export(mod, replay.resolveSibling("cut.mp4"), 200, 400)), 0.1);
            // This export starts at tick 0, so tick 200 falls 200 / 20 = 10 s in.
            assertEquals(10.0, audioOnset(export(mod, replay.resolveSibling("whole.mp4"), 0, 300)), 0.1);
        } finally {
            // The panel is toggled only if the scenario changed it, and a tick is run before
            // closing.
            if (mod.ui().timelineOpen() != panelWasOpen) Main.press(296);
            LaunchedGame.ticks(1);
            LaunchedGame.closeReplay();
        }
        return null;
    }

    /** Two seconds of a 440 Hz tone, 48 kHz mono 16-bit. */
    private static Path writeTone(Path file) throws IOException {
        // 48000 samples a second times 2 bytes times 2 seconds gives 192000 data bytes.
        int rate = 48000, bytes = rate * 2 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 44-byte header: the RIFF size (36 plus the data size), a 16-byte fmt chunk
        // with format 1, one channel, the rate, the byte rate (rate × 2), a block align of 2 and
        // 16 bits. The loop then fills each sample from index (position − 44) / 2.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        while (wav.hasRemaining()) wav.putShort((short) (16000 * Math.sin(2 * Math.PI * 440 * (wav.position() - 44) / 2 / rate)));
        return Files.write(file, wav.array());
    }

    /** Runs Flashback's export of the range and waits for the mod's mix beside it. */
    private static Path export(FlashbackActorReplayClient mod, Path output, int start, int end) throws InterruptedException {
        new ExportJob(new ExportSettings(start, end, output, false)).run();
        // Polls every 50 ms up to 600 times, about 30 s, while the mod is still mixing.
        for (int i = 0; i < 600 && mod.audioSession().mixing(); i++) Thread.sleep(50);
        // For example, cut.mp4 becomes cut.actor-replay-mixed.mp4.
        Path mixed = output.resolveSibling(output.getFileName().toString().replace(".mp4", ".actor-replay-mixed.mp4"));
        // On failure, the mod's own diagnostic text is the message.
        assertTrue(Files.isRegularFile(mixed), mod.audioSession().diagnostic());
        return mixed;
    }

    /** Seconds to the first decoded sample above about -30 dBFS (8 kHz mono). */
    private static double audioOnset(Path file) throws IOException, InterruptedException {
        // Decodes to raw 16-bit little-endian mono at 8 kHz on standard output and throws away
        // ffmpeg's error output.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", file.toString(), "-f", "s16le", "-ac", "1", "-ar", "8000", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // All output is read before waitFor, so a full pipe cannot stall the process.
        ByteBuffer pcm = ByteBuffer.wrap(ffmpeg.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, ffmpeg.waitFor());
        // 1000 out of 32768 is about −30 dBFS, which the tone's 16000 amplitude clears at once;
        // the sample index divided by 8000 gives seconds.
        for (int sample = 0; pcm.remaining() >= 2; sample++) if (Math.abs(pcm.getShort()) > 1000) return sample / 8000.0;
        // 2 bytes × 8000 samples is 16000 bytes per decoded second.
        return fail("no audio in " + file.getFileName() + " (" + pcm.capacity() / 16000.0 + " s decoded)");
    }
}
