/*
 * Runs external audio for a replay: it imports files, builds one synchronized preview player per
 * unmuted project clip, moves those players with the replay tick on each tick call, renders
 * waveforms, and mixes clips into an exported video on a background virtual thread. Each read of a
 * project clip is checked by audioIntegrity against the SHA-256 stored in the asset. The decode
 * paths check the file again after decoding and drop the result if the check differs. The
 * previews, the waveform maps and the caches are shared state that replayOpening and close clear,
 * and reloadProjectAudio rebuilds the previews from scratch. The mix thread writes diagnostic,
 * lastMix and mixWarning, which are volatile.
 */
package dev.david629.flashbackactorreplay.client.audio;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.audio.AudioDecodeResult;
import dev.david629.flashbackactorreplay.audio.AudioMixClip;
import dev.david629.flashbackactorreplay.audio.AudioPlaybackSyncService;
import dev.david629.flashbackactorreplay.audio.ExternalAudioDecoder;
import dev.david629.flashbackactorreplay.audio.FfmpegMixRequest;
import dev.david629.flashbackactorreplay.audio.FfmpegMixResult;
import dev.david629.flashbackactorreplay.audio.FfmpegMixService;
import dev.david629.flashbackactorreplay.audio.JavaSoundPcmPlaybackBackend;
import dev.david629.flashbackactorreplay.audio.PcmAudio;
import dev.david629.flashbackactorreplay.audio.PlaybackState;
import dev.david629.flashbackactorreplay.audio.SynchronizedAudioPlaybackService;
import dev.david629.flashbackactorreplay.audio.WaveformData;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.config.AddonConfigStore;
import dev.david629.flashbackactorreplay.project.AudioAsset;
import dev.david629.flashbackactorreplay.project.FarpProject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

/** Owns external-audio preview, drift control, and the post-export ffmpeg mix. */
public final class AudioSessionCoordinator implements AutoCloseable {
    private final FlashbackBridge bridge;
    private final ProjectSession projectSession;
    private final AddonConfigStore configStore;
    /**
     * One entry per opened clip, in project order, without muted clips or clips that failed to
     * open.
     */
    private final List<PreviewClip> previews = new java.util.ArrayList<>();
    private final dev.david629.flashbackactorreplay.audio.WaveformCache waveformCache =
            new dev.david629.flashbackactorreplay.audio.WaveformCache(64);
    private final dev.david629.flashbackactorreplay.audio.ExternalAudioIntegrityCache audioIntegrity =
            new dev.david629.flashbackactorreplay.audio.ExternalAudioIntegrityCache();
    /**
     * Insertion-ordered, so trimming to 64 entries removes the oldest key first.
     */
    private final Map<WaveformKey, WaveformData> renderedWaveforms = new LinkedHashMap<>();
    /**
     * Keys whose decode failed, kept so later calls return empty without decoding again, capped at
     * 64 with the oldest dropped first.
     */
    private final Set<WaveformKey> failedWaveforms = new LinkedHashSet<>();
    /**
     * Kept between 0.05 and 16 by tick and reset to 1 when a preview opens.
     */
    private double estimatedSpeed = 1D;
    private volatile String diagnostic = "No external audio is loaded";
    private volatile FfmpegMixResult lastMix;
    private volatile String mixWarning = "";
    private Thread mixWorker;

    public AudioSessionCoordinator(FlashbackBridge bridge, ProjectSession projectSession, AddonConfigStore configStore) {
        this.bridge = bridge;
        this.projectSession = projectSession;
        this.configStore = configStore;
    }
    public String diagnostic() {
        // Reads the volatile field once so the null check and the use see the same result. For
        // example, a successful mix to out.mp4 with a warning gives "Mixed export: out.mp4; 2
        // audio clip(s) skipped: ...".
        FfmpegMixResult mix = lastMix;
        if (mix != null) {
            String base = mix.successful() ? "Mixed export: " + mix.output().map(Path::getFileName).orElse(null)
                    : mix.status() + ": " + mix.message();
            return mixWarning.isBlank() ? base : base + "; " + mixWarning;
        }
        return diagnostic;
    }
    /**
     * Uses a local copy so the null check and isAlive read the same thread.
     */
    public boolean mixing() { Thread worker = mixWorker; return worker != null && worker.isAlive(); }

    public void importAudio(Path source) throws IOException {
        dev.david629.flashbackactorreplay.audio.ExternalAudioReference reference = dev.david629.flashbackactorreplay.audio.ExternalAudioReference.of(source);
        // Captures the hash before decoding, then checks the file against that same hash once
        // decoding ends. The project therefore stores the hash of the file as it was when decoded.
        dev.david629.flashbackactorreplay.audio.ExternalAudioIntegrityCache.Verification captured = audioIntegrity.capture(reference);
        AudioDecodeResult decoded = decoder().decode(reference);
        // A failed decode throws before anything is added to the project.
        if (!decoded.successful()) throw new IOException(decoded.status() + ": " + decoded.message());
        audioIntegrity.verify(reference, captured.expectedSha256());
        double duration = decoded.audio().orElseThrow().durationSeconds();
        // The clip starts at the current replay tick and lasts the decoded length in seconds. The
        // reload then rebuilds every preview, the new clip included.
        projectSession.addAudio(reference.path(), duration, bridge.currentTick(), captured.expectedSha256());
        reloadProjectAudio();
        diagnostic = "External audio ready: " + reference.path().getFileName();
    }

    /**
     * Resets all per-replay state. Unlike close, it does not interrupt a running mix worker.
     */
    public void replayOpening() {
        closePreview();
        audioIntegrity.clear();
        waveformCache.clear();
        renderedWaveforms.clear();
        failedWaveforms.clear();
        lastMix = null;
        mixWarning = "";
        diagnostic = "No external audio is loaded";
    }
    public void reloadProjectAudio() {
        // Old players are closed first, so a clip that fails now leaves no stale preview behind.
        // With no project loaded, no preview remains.
        closePreview();
        var loaded = projectSession.project();
        if (loaded.isEmpty()) return;
        // Relative clip sources are resolved against the folder that holds the project file.
        Path directory = projectSession.projectPath().orElseThrow().getParent();
        List<String> failures = new java.util.ArrayList<>();
        for (AudioAsset asset : loaded.orElseThrow().audio()) {
            if (asset.muted()) continue;
            // Each file is decoded independently; one unsupported/corrupt clip
            // disables only its own preview.
            try {
                var verified = verifyAudioAsset(asset, directory);
                var decoded = decoder().decode(verified.source());
                if (!decoded.successful()) {
                    failures.add(asset.name() + ": " + decoded.status() + ": " + decoded.message());
                    continue;
                }
                // A second check after the decode that differs from the first means the bytes may
                // not match the decoded audio, so the clip is rejected.
                var afterDecode = verifyAudioAsset(asset, directory);
                if (!afterDecode.equals(verified)) {
                    throw new IOException("Audio file changed while its preview was being decoded: "
                            + verified.source().path());
                }
                // Gain, the tick window and the fades are baked into the samples, so the player
                // needs no volume control of its own.
                PcmAudio prepared = preparePreview(decoded.audio().orElseThrow(), asset);
                openPreview(asset, prepared);
            } catch (Exception exception) {
                failures.add(asset.name() + ": " + concise(exception));
            }
        }
        // For example, two opened clips and one failure give "2 external audio clip(s) ready; 1
        // unavailable: name: message".
        diagnostic = previews.isEmpty() ? "No external audio preview is active" : previews.size()
                + " external audio clip(s) ready";
        if (!failures.isEmpty()) {
            diagnostic += "; " + failures.size() + " unavailable: " + String.join("; ", failures);
            FlashbackActorReplay.LOGGER.warn(
                    "External audio preview disabled for {} clip(s): {}",
                    failures.size(),
                    String.join("; ", failures));
        }
    }

    /** Plays, pauses and seeks each preview clip to follow the replay tick, correcting drift above 0.125 seconds. */
    public void tick(long nowNanos) {
        // When the replay closes, previews are closed and the message is set once. Later calls
        // find the list empty and only return.
        if (!bridge.isReplayOpen()) {
            if (!previews.isEmpty()) {
                closePreview();
                diagnostic = "External audio stopped because the replay closed";
            }
            return;
        }
        if (previews.isEmpty()) return;
        long tick = bridge.currentTick();
        // For example, a playback speed of 40 gives 2.0, and 0 is clamped up to 0.05.
        estimatedSpeed = Math.max(0.05, Math.min(16.0, bridge.playbackSpeed() / 20.0));
        // Iterates over a copy so the loop does not read the live list while it runs.
        for (PreviewClip clip : List.copyOf(previews)) {
            AudioAsset asset = clip.asset();
            AudioPlaybackSyncService service = clip.service();
            // Position in the source file: ticks since the clip start divided by 20, plus the
            // source offset. For example, tick 140, start 100 and offset 500 ms give 2.5 seconds,
            // and ticks before the start clamp to 0.
            double seconds = Math.max(0D, (tick - asset.startTick()) / 20D
                    + asset.sourceOffsetMillis() / 1000D);
            // The clip is active from startTick up to, but not including, endTickExclusive.
            boolean active = tick >= asset.startTick() && tick < asset.endTickExclusive() && !asset.muted();
            if (!active || bridge.isPaused()) {
                if (service.snapshot().state() == PlaybackState.PLAYING) service.pause();
                // While paused inside the clip, the position is still corrected, so playback
                // resumes at the right sample.
                if (active && Math.abs(service.snapshot().positionSeconds() - seconds) > 0.125) service.seek(seconds);
                continue;
            }
            service.setSpeed(estimatedSpeed);
            // Seeks only when drift passes 0.125 seconds, so small timing jitter does not cause
            // constant seeking.
            if (Math.abs(service.snapshot().positionSeconds() - seconds) > 0.125) service.seek(seconds);
            if (service.snapshot().state() != PlaybackState.PLAYING) service.play();
        }
    }

    public void mixAfterOfficialExport(Path officialOutput, boolean includeOriginalAudio, long exportStartTick) {
        // The mix runs on a background virtual thread.
        if (officialOutput == null || mixing()) return;
        final FarpProject project;
        final Path directory;
        try {
            project = projectSession.project().orElseThrow();
            directory = projectSession.projectPath().orElseThrow().getParent();
        } catch (Exception exception) {
            diagnostic = "Export mix skipped: " + concise(exception);
            return;
        }
        // Without an unmuted clip, no worker starts and any previous mix result stays in place.
        if (project.audio().stream().noneMatch(asset -> !asset.muted())) return;
        // Cleared before the worker starts, so diagnostic() shows the plain message until the new
        // result arrives.
        lastMix = null;
        mixWarning = "";
        mixWorker = Thread.ofVirtual().name("flashback-actor-replay-export-mix").start(() -> {
            // Catches every Throwable inside the thread, so failures reach the log and the
            // diagnostic text.
            try {
                MixClipBuild build = buildMixClips(project, directory, exportStartTick);
                // Skipped clips only produce a warning, and the remaining clips are still mixed.
                if (!build.failures().isEmpty()) {
                    mixWarning = build.failures().size() + " audio clip(s) skipped: "
                            + String.join("; ", build.failures());
                    FlashbackActorReplay.LOGGER.warn(
                            "External audio mix skipped {} clip(s): {}",
                            build.failures().size(),
                            String.join("; ", build.failures()));
                }
                if (build.clips().isEmpty()) {
                    diagnostic = build.failures().isEmpty()
                            ? "Export mix skipped: no active external audio"
                            : "Export mix skipped: " + String.join("; ", build.failures());
                    return;
                }
                FfmpegMixRequest request = new FfmpegMixRequest(
                        officialOutput,
                        build.clips(),
                        includeOriginalAudio);
                // Once set, diagnostic() reports this result instead of the plain message.
                lastMix = FfmpegMixService.discover(ffmpegPath()).mix(request);
            } catch (Throwable throwable) {
                diagnostic = "Export mix failed: " + concise(throwable);
                FlashbackActorReplay.LOGGER.warn(
                        "Post-export audio mix failed; official output was preserved",
                        throwable);
            }
        });
    }
    private void openPreview(AudioAsset asset, PcmAudio audio) {
        previews.add(new PreviewClip(asset, new SynchronizedAudioPlaybackService(
                new JavaSoundPcmPlaybackBackend(audio))));
        estimatedSpeed = 1D;
    }

    private ExternalAudioDecoder decoder() { return ExternalAudioDecoder.discover(ffmpegPath()); }
    /**
     * A null or blank configured path gives an empty Optional.
     */
    private Optional<Path> ffmpegPath() {
        String configured = configStore.current().ffmpegPath();
        return configured == null || configured.isBlank() ? Optional.empty() : Optional.of(Path.of(configured));
    }

    /**
     * For example, export start 100 and a clip spanning ticks 60 to 260 with a 1000 ms offset, 60
     * fade-in ticks and 40 fade-out ticks give a cut of 40 ticks. That yields 8 s of length,
     * source start 3 s, video start 0 s, a 1 s fade-in and a 2 s fade-out.
     */
    private MixClipBuild buildMixClips(FarpProject project, Path directory, long exportStartTick) {
        List<AudioMixClip> clips = new java.util.ArrayList<>();
        List<String> failures = new java.util.ArrayList<>();
        for (AudioAsset asset : project.audio()) {
            // The exported video starts at the export's start tick, so the part of a clip before
            // it is cut, and a clip that ends before it is left out.
            long cutTicks = Math.max(0L, exportStartTick - asset.startTick());
            // For example, a clip from tick 20 to 80 with an export start of 100 has a cut of 80
            // ticks, which reaches its 60-tick length, so it is left out.
            if (asset.muted() || cutTicks >= asset.endTickExclusive() - asset.startTick()) continue;
            // Export mixing has the same per-file isolation as preview decoding.
            try {
                var verified = verifyAudioAsset(asset, directory);
                // Clip length, start in the video and fades are ticks divided by 20, in seconds.
                // Gain is the asset gain times the project master gain.
                long durationTicks = asset.endTickExclusive() - asset.startTick() - cutTicks;
                clips.add(new AudioMixClip(verified.source(),
                        asset.gain() * project.settings().masterGain(), false,
                        asset.sourceOffsetMillis() / 1000D + cutTicks / 20D, OptionalDouble.of(durationTicks / 20D),
                        Math.max(0L, asset.startTick() - exportStartTick) / 20D,
                        Math.max(0L, asset.fadeInTicks() - cutTicks) / 20D,
                        Math.min(asset.fadeOutTicks(), durationTicks) / 20D));
            } catch (Exception exception) {
                failures.add(asset.name() + ": " + concise(exception));
            }
        }
        // Both lists are copied into immutable lists before being handed to the worker.
        return new MixClipBuild(List.copyOf(clips), List.copyOf(failures));
    }

    private void closePreview() {
        // Closes each player before clearing the list, so none stays open once it leaves the list.
        for (PreviewClip preview : List.copyOf(previews)) preview.service().close();
        previews.clear();
    }

    @Override public void close() {
        closePreview();
        audioIntegrity.clear();
        waveformCache.clear();
        renderedWaveforms.clear();
        failedWaveforms.clear();
        Thread worker = mixWorker;
        // Only a live worker is interrupted, and lastMix and the messages are left as they are.
        if (worker != null && worker.isAlive()) worker.interrupt();
    }

    /**
     * Falls back to the class name when there is no message, for example "NullPointerException".
     */
    private static String concise(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /** Returns a cached or freshly decoded waveform after verifying the source file's integrity. */
    public Optional<WaveformData> waveform(AudioAsset asset, int buckets) {
        // Clamps the bucket count, for example 5 becomes 16 and 5000 becomes 2048.
        int safeBuckets = Math.max(16, Math.min(2048, buckets));
        final dev.david629.flashbackactorreplay.audio.ExternalAudioIntegrityCache.Verification verified;
        final Path directory;
        // A failed integrity check is not remembered as a waveform failure, because no key can be
        // built without a verification.
        try {
            directory = projectSession.projectPath().orElseThrow().getParent();
            verified = verifyAudioAsset(asset, directory);
        } catch (Exception exception) {
            diagnostic = "Waveform integrity check failed: " + concise(exception);
            return Optional.empty();
        }
        // The key holds the verification result, so a cached entry matches only when that result
        // is equal.
        WaveformKey key = new WaveformKey(asset.id(), safeBuckets, verified);
        WaveformData existing = renderedWaveforms.get(key);
        if (existing != null) return Optional.of(existing);
        if (failedWaveforms.contains(key)) return Optional.empty();
        try {
            var decoded = decoder().decode(verified.source());
            if (!decoded.successful()) {
                diagnostic = decoded.status() + ": " + decoded.message();
                rememberWaveformFailure(key);
                return Optional.empty();
            }
            var afterDecode = verifyAudioAsset(asset, directory);
            if (!afterDecode.equals(verified)) {
                throw new IOException("Audio file changed while its waveform was being decoded: "
                        + verified.source().path());
            }
            WaveformData computed = waveformCache.getOrCompute(
                    verified.source(), decoded.audio().orElseThrow(), safeBuckets);
            renderedWaveforms.put(key, computed);
            // Each put here adds a new key, so the first key in insertion order is the oldest and
            // is evicted first.
            while (renderedWaveforms.size() > 64) {
                renderedWaveforms.remove(renderedWaveforms.keySet().iterator().next());
            }
            return Optional.of(computed);
        } catch (Exception exception) {
            diagnostic = "Waveform unavailable: " + concise(exception);
            rememberWaveformFailure(key);
            return Optional.empty();
        }
    }

    /**
     * Resolves the asset's source against the project folder and verifies it against the hash
     * stored in the asset.
     */
    private dev.david629.flashbackactorreplay.audio.ExternalAudioIntegrityCache.Verification verifyAudioAsset(
            AudioAsset asset, Path directory) throws IOException {
        var reference = dev.david629.flashbackactorreplay.audio.ExternalAudioReference.of(
                asset.source().resolveAgainst(directory));
        return audioIntegrity.verify(reference, asset.sha256());
    }

    private void rememberWaveformFailure(WaveformKey key) {
        failedWaveforms.add(key);
        while (failedWaveforms.size() > 64) {
            failedWaveforms.remove(failedWaveforms.iterator().next());
        }
    }

    /**
     * Returns a copy of the whole file in which only frames from the source offset up to the clip
     * window's end are audible. Those frames are scaled by asset gain times master gain, with
     * linear fades, and clipped to the range -1 to 1.
     */
    private PcmAudio preparePreview(PcmAudio original, AudioAsset asset) {
        float[] samples = original.copyInterleavedSamples();
        int channels = original.channels();
        // For example, 48000 Hz and a 500 ms offset give source frame 24000, and a 100-tick window
        // gives 240000 frames, so the audible part ends at frame 264000 or at the file's end,
        // whichever comes first.
        long sourceFrame = Math.round(asset.sourceOffsetMillis() * original.sampleRate() / 1000D);
        long windowFrames = Math.round((asset.endTickExclusive() - asset.startTick())
                * original.sampleRate() / 20D);
        long endFrame = Math.min(original.frameCount(), sourceFrame + windowFrames);
        // Uses a master gain of 1 when no project is loaded.
        double master = projectSession.project().map(project -> project.settings().masterGain()).orElse(1D);
        for (int frame = 0; frame < original.frameCount(); frame++) {
            double envelope = asset.gain() * master;
            if (frame < sourceFrame || frame >= endFrame) envelope = 0D;
            else {
                long windowFrame = frame - sourceFrame;
                long duration = Math.max(1L, endFrame - sourceFrame);
                long fadeIn = Math.round(asset.fadeInTicks() * original.sampleRate() / 20D);
                long fadeOut = Math.round(asset.fadeOutTicks() * original.sampleRate() / 20D);
                // A 20-tick fade-in at 48000 Hz lasts 48000 frames, so window frame 12000 is
                // scaled by 0.25.
                if (fadeIn > 0L && windowFrame < fadeIn) envelope *= windowFrame / (double) fadeIn;
                long remaining = duration - windowFrame;
                // The last audible frame has one remaining frame, so near the end the fade-out
                // approaches but does not reach 0.
                if (fadeOut > 0L && remaining < fadeOut) envelope *= remaining / (double) fadeOut;
            }
            for (int channel = 0; channel < channels; channel++) {
                int offset = frame * channels + channel;
                samples[offset] = (float) Math.max(-1D, Math.min(1D, samples[offset] * envelope));
            }
        }
        return new PcmAudio(original.sampleRate(), channels, samples);
    }
    private record PreviewClip(AudioAsset asset, AudioPlaybackSyncService service) {}
    private record MixClipBuild(List<AudioMixClip> clips, List<String> failures) {}
    /**
     * Record equality compares all three parts, so the same asset at another bucket count gets its
     * own entry.
     */
    private record WaveformKey(UUID assetId, int buckets,
            dev.david629.flashbackactorreplay.audio.ExternalAudioIntegrityCache.Verification verification) {}
}
