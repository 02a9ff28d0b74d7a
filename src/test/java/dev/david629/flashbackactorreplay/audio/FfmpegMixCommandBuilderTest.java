/*
 * Checks that the mix command builder turns a request (source video, audio clips and a flag) into
 * an ffmpeg argument list and an output path. The first test compares the full argument list,
 * including the filter graph built from each clip's trim, volume, fades and delay. The second
 * covers the one-clip graph, codec choice by container extension, and validation errors. The third
 * runs a real ffmpeg, when one can be found, on generated media through the mix service and checks
 * that an existing output is never replaced.
 */
package dev.david629.flashbackactorreplay.audio;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class FfmpegMixCommandBuilderTest {
    @TempDir
    Path dir;
    private final FfmpegMixCommandBuilder builder = new FfmpegMixCommandBuilder();

    private Path touch(String name) throws IOException {
        // Writes a one-byte file so the path exists; build throws IOException when an input file
        // is missing.
        return Files.writeString(dir.resolve(name), "x");
    }

    /**
     * A clip trimmed from 2 s for 10 s, with a 0.5 s fade-in and a 2 s fade-out; the expected
     * filter string shows the argument order: start, duration, offset, fade-in, fade-out.
     */
    private static AudioMixClip clip(Path source, double volume, boolean muted, double offset) {
        return new AudioMixClip(ExternalAudioReference.of(source), volume, muted, 2.0, OptionalDouble.of(10),
                offset, 0.5, 2.0);
    }

    @Test
    void buildsOneArgumentPerValueAndNeverOverwrites() throws IOException {
        Path ffmpeg = touch("ffmpeg");
        Path video = touch("take.mp4");
        Path a = touch("a.wav");
        Path b = touch("b name.ogg");
        // The second clip is muted, so its volume becomes 0; with no duration the trim has only a
        // start, and with zero offset and fades it gets no fade or adelay filters.
        FfmpegMixCommand command = builder.build(ffmpeg, new FfmpegMixRequest(video, List.of(
                clip(a, 1.5, false, 0.25),
                new AudioMixClip(ExternalAudioReference.of(b), 1, true, 0, OptionalDouble.empty(), 0, 0, 0)), true));
        // The output keeps the video's directory and extension, with a marker inserted before the
        // extension.
        Path output = dir.resolve("take.actor-replay-mixed.mp4");
        // Each value is its own argument, so the space in "b name.ogg" needs no quoting. Worked
        // from the first clip: the fade-out starts at 10 − 2 = 8 s, and an offset of 0.25 s
        // becomes adelay=250 ms. The amix count of 3 is the video's own audio plus two clips,
        // normalize=0 leaves levels unscaled, and "-n" makes ffmpeg refuse to overwrite.
        assertEquals(List.of(ffmpeg.toString(), "-nostdin", "-hide_banner", "-loglevel", "error",
                "-i", video.toString(), "-i", a.toString(), "-i", b.toString(),
                "-filter_complex", "[0:a:0]aresample=async=1:first_pts=0[base];"
                        + "[1:a:0]atrim=start=2:duration=10,asetpts=PTS-STARTPTS,volume=1.5,"
                        + "afade=t=in:st=0:d=0.5,afade=t=out:st=8:d=2,adelay=250:all=1[actor_audio_1];"
                        + "[2:a:0]atrim=start=0,asetpts=PTS-STARTPTS,volume=0[actor_audio_2];"
                        + "[base][actor_audio_1][actor_audio_2]amix=inputs=3:duration=longest:dropout_transition=0"
                        + ":normalize=0[mixed_unpadded];[mixed_unpadded]apad[mixed_audio]",
                "-map", "0:v:0", "-map", "[mixed_audio]", "-map_metadata", "0", "-c:v", "copy", "-c:a", "aac",
                "-shortest", "-n", output.toString()), command.arguments());
        assertEquals(output, command.output());
    }

    @Test
    void aSingleStreamSkipsAmixAndTheContainerPicksTheCodec() throws IOException {
        Path ffmpeg = touch("ffmpeg");
        Path a = touch("a.wav");
        List<String> webm = builder.build(ffmpeg, new FfmpegMixRequest(touch("take.webm"),
                List.of(clip(a, 1, false, 0)), false)).arguments();
        // With a single stream there is nothing to mix, so anull passes it through to the padding
        // step.
        assertTrue(webm.get(webm.indexOf("-filter_complex") + 1)
                .endsWith("[actor_audio_1];[actor_audio_1]anull[mixed_unpadded];[mixed_unpadded]apad[mixed_audio]"));
        assertEquals("libopus", webm.get(webm.indexOf("-c:a") + 1));
        // The uppercase ".AVI" still maps to PCM, so the extension match ignores case.
        List<String> avi = builder.build(ffmpeg, new FfmpegMixRequest(touch("take.AVI"), List.of(clip(a, 1, false, 0)), false)).arguments();
        assertEquals("pcm_s16le", avi.get(avi.indexOf("-c:a") + 1));

        // A name with no extension, or one that is only an extension, has nothing to insert the
        // marker before.
        assertThrows(IllegalArgumentException.class, () -> FfmpegMixCommandBuilder.deriveOutputPath(dir.resolve("take")));
        assertThrows(IllegalArgumentException.class, () -> FfmpegMixCommandBuilder.deriveOutputPath(dir.resolve(".mp4")));
        // A missing clip file fails the build with IOException, not a bad command.
        assertThrows(IOException.class, () -> builder.build(ffmpeg, new FfmpegMixRequest(touch("v.mp4"),
                List.of(clip(dir.resolve("missing.wav"), 1, false, 0)), true)));
        // A fade-out needs a known clip length, and fades may not exceed it.
        assertThrows(IllegalArgumentException.class, () -> new AudioMixClip(ExternalAudioReference.of(a), 1, false, 0,
                OptionalDouble.empty(), 0, 0, 1));
        // Fades of 0.6 s + 0.5 s add up to more than the 1 s clip.
        assertThrows(IllegalArgumentException.class, () -> new AudioMixClip(ExternalAudioReference.of(a), 1, false, 0,
                OptionalDouble.of(1), 0, 0.6, 0.5));
    }

    @Test
    void ffmpegRunsTheBuiltCommandOnATinyWav() throws IOException, InterruptedException {
        // With no explicit path, discovery searches on its own; the test is skipped rather than
        // failed when nothing is found.
        Optional<Path> ffmpeg = new FfmpegLocator().discover(Optional.empty());
        assumeTrue(ffmpeg.isPresent(), "ffmpeg is not installed");
        Path video = dir.resolve("take.mkv");
        // ffmpeg's lavfi sources produce a one-second 32×32 video with a silent mono track as the
        // take.
        Process process = new ProcessBuilder(ffmpeg.get().toString(), "-nostdin", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=32x32:rate=10:duration=1", "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono",
                "-t", "1", "-c:v", "mpeg4", "-c:a", "aac", video.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        // 4000 samples at 8000 Hz make half a second of sine tone at about a quarter of full
        // scale.
        short[] tone = new short[4000];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i * 0.3));
        Path wav = Files.write(dir.resolve("voice.wav"), WavPcmDecoderTest.pcm16(8000, 1, tone));

        FfmpegMixService service = new FfmpegMixService(ffmpeg);
        // The clip trims 0.3 s starting at 0.1 s and is delayed 0.2 s; its 0.1 s fades sum to 0.2
        // s, within the 0.3 s length.
        FfmpegMixRequest request = new FfmpegMixRequest(video, List.of(new AudioMixClip(ExternalAudioReference.of(wav),
                1, false, 0.1, OptionalDouble.of(0.3), 0.2, 0.1, 0.1)), true);
        FfmpegMixResult result = service.mix(request);
        assertEquals(FfmpegMixStatus.SUCCESS, result.status(), result.message());
        Path output = result.output().orElseThrow();
        assertEquals(dir.resolve("take.actor-replay-mixed.mkv"), output);
        byte[] mixed = Files.readAllBytes(output);
        assertTrue(mixed.length > 0);
        // A second run refuses to replace the mix.
        assertEquals(FfmpegMixStatus.OUTPUT_ALREADY_EXISTS, service.mix(request).status());
        // The refused second run leaves the first mix byte for byte unchanged.
        assertArrayEquals(mixed, Files.readAllBytes(output));
        try (var files = Files.list(dir)) {
            // Only the video, the WAV and the mix exist, so the service leaves no other files in
            // the directory.
            assertEquals(3, files.count());
        }
    }
}
