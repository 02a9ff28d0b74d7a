/*
 * Plays decoded PCM audio through one Java Sound output line, fed by a single daemon worker
 * thread, while callers set the position, speed and paused state. All shared state is guarded by
 * lock. Each control call increments revision and wakes the worker, which encodes up to 1024
 * resampled 16-bit frames under the lock. The worker discards that chunk if revision has changed
 * since encoding; otherwise it advances positionFrame and writes the chunk outside the lock. pause
 * and seek flush the line and record flushedRevision, so a chunk written across that flush is
 * flushed as well. A worker exception is stored and rethrown by later control calls.
 */
package dev.david629.flashbackactorreplay.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Real-time Java Sound PCM playback engine.
 *
 * <p>A background thread encodes 16-bit PCM chunks at the current speed, using linear
 * interpolation, and writes them to a lazily opened speaker line.</p>
 */
public final class JavaSoundPcmPlaybackBackend implements AudioPlaybackBackend {

    /**
     * Bounds how many output frames each chunk holds, which limits how long the worker keeps the
     * lock while encoding and how far positionFrame advances per write.
     */
    private static final int OUTPUT_FRAMES_PER_BUFFER = 1024;

    private final Object lock = new Object();
    private final PcmAudio audio;
    /**
     * 1 for mono sources and 2 for everything else; sources with more than two channels are folded
     * down by mixedChannelSample.
     */
    private final int outputChannels;
    private final Thread worker;

    /**
     * Created lazily by the worker through ensureLineLocked on first playback, so an idle backend
     * never opens an audio device.
     */
    private SourceDataLine line;
    private Exception workerFailure;
    private boolean playing;
    private boolean closed;
    /**
     * Position in source frames, fractional when speed is not 1, and kept within [0, frameCount]
     * by clampFrame. It advances when a chunk is accepted for writing, so it includes audio still
     * queued in the line.
     */
    private double positionFrame;
    private double speed = 1.0D;
    /**
     * Incremented by every play, pause, seek, setSpeed and close. Each chunk carries the revision
     * it was encoded under, and a mismatch means the chunk is stale.
     */
    private long revision;
    /** The revision that the last pause or seek flushed the line at. */
    private long flushedRevision;

    public JavaSoundPcmPlaybackBackend(PcmAudio audio) {
        if (audio == null) {
            throw new IllegalArgumentException("audio must not be null");
        }
        this.audio = audio;
        this.outputChannels = audio.channels() == 1 ? 1 : 2;
        // A daemon thread so it never keeps the JVM alive. It starts at once but blocks in wait
        // until play is called.
        this.worker = Thread.ofPlatform()
                .daemon(true)
                .name("flashback-actor-replay-pcm-output")
                .unstarted(this::runOutputLoop);
        this.worker.start();
    }

    @Override
    public void play(double positionSeconds, double speed) throws Exception {
        validatePosition(positionSeconds);
        validateSpeed(speed);
        synchronized (lock) {
            requireOpenLocked();
            throwWorkerFailureLocked();
            // Example: 2.5 s at 48000 Hz gives frame 120000. A position past the end is clamped to
            // frameCount, so the worker keeps waiting instead of playing.
            this.positionFrame = clampFrame(positionSeconds * audio.sampleRate());
            this.speed = speed;
            this.playing = true;
            revision++;
            if (line != null) {
                // Restarts a line that an earlier pause stopped; on a first play the line does not
                // exist yet, and the worker opens and starts it.
                line.start();
            }
            lock.notifyAll();
        }
    }

    @Override
    public void pause() throws Exception {
        synchronized (lock) {
            requireOpenLocked();
            throwWorkerFailureLocked();
            this.playing = false;
            revision++;
            if (line != null) {
                // Discard queued PCM so playback resumes from positionFrame.
                line.stop();
                // Stopping and then flushing drops queued audio, so resuming starts exactly at
                // positionFrame rather than replaying stale buffered sound.
                line.flush();
                flushedRevision = revision;
            }
        }
    }

    @Override
    public void seek(double positionSeconds) throws Exception {
        validatePosition(positionSeconds);
        synchronized (lock) {
            requireOpenLocked();
            throwWorkerFailureLocked();
            this.positionFrame =
                    clampFrame(positionSeconds * audio.sampleRate());
            revision++;
            if (line != null) {
                // Seek flushes but does not stop the line, so if playing is set the worker
                // continues at once from the new frame.
                line.flush();
                flushedRevision = revision;
            }
            lock.notifyAll();
        }
    }

    @Override
    public void setSpeed(double speed) throws Exception {
        validateSpeed(speed);
        synchronized (lock) {
            requireOpenLocked();
            throwWorkerFailureLocked();
            this.speed = speed;
            // Incrementing revision makes the worker discard a chunk already encoded at the old
            // speed, so the new speed applies from the next chunk.
            revision++;
            lock.notifyAll();
        }
    }

    @Override
    public double positionSeconds() throws Exception {
        synchronized (lock) {
            requireOpenLocked();
            throwWorkerFailureLocked();
            // This includes audio handed to the line but not yet heard, up to the line's buffer
            // size.
            return positionFrame / audio.sampleRate();
        }
    }

    @Override
    public double durationSeconds() {
        return audio.durationSeconds();
    }

    @Override
    public void close() {
        final SourceDataLine lineToClose;
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            playing = false;
            revision++;
            // The line reference is captured under the lock, but stopping and closing it happens
            // outside, so a worker blocked in write is released without the lock being held.
            lineToClose = line;
            lock.notifyAll();
        }
        if (lineToClose != null) {
            lineToClose.stop();
            lineToClose.flush();
            lineToClose.close();
        }
        worker.interrupt();
        // Joining is skipped on the worker itself, because a thread joining itself would only wait
        // out the 2-second timeout.
        if (Thread.currentThread() != worker) {
            try {
                worker.join(2_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Indicates whether the background output thread is alive.
     *
     * @return whether the output thread is still running
     */
    public boolean isWorkerAlive() {
        return worker.isAlive();
    }

    private void runOutputLoop() {
        try {
            while (true) {
                Chunk chunk;
                synchronized (lock) {
                    // Sleeps while paused or at the end of the audio; every control call and close
                    // calls notifyAll, which re-evaluates this condition.
                    while (
                            !closed
                            && (!playing || positionFrame >= audio.frameCount())
                    ) {
                        lock.wait();
                    }
                    if (closed) {
                        return;
                    }
                    ensureLineLocked();
                    long chunkRevision = revision;
                    double startFrame = positionFrame;
                    double chunkSpeed = speed;
                    // Limits the chunk to the frames left at this speed. Example: frameCount
                    // 48000, start 47500, speed 2 gives ceil(500 / 2) = 250 frames, and afterwards
                    // positionFrame reaches 48000, which stops playback.
                    int outputFrames = Math.min(
                            OUTPUT_FRAMES_PER_BUFFER,
                            Math.max(
                                    1,
                                    (int) Math.ceil(
                                            (audio.frameCount() - startFrame)
                                                    / chunkSpeed
                                    )
                            )
                    );
                    chunk = new Chunk(
                            encodeFrames(startFrame, chunkSpeed, outputFrames),
                            outputFrames,
                            startFrame,
                            chunkSpeed,
                            chunkRevision
                    );
                }

                synchronized (lock) {
                    if (closed) {
                        return;
                    }
                    // The loop restarts and re-encodes from the positionFrame that the newer
                    // command set.
                    if (!playing || revision != chunk.revision) {
                        // A concurrent command already invalidated this encoded chunk.
                        continue;
                    }
                    positionFrame = clampFrame(
                            chunk.startFrame + chunk.outputFrames * chunk.speed
                    );
                    if (positionFrame >= audio.frameCount()) {
                        playing = false;
                    }
                }
                // write blocks until the line has room, so it runs outside the lock to let control
                // calls proceed in the meantime.
                line.write(chunk.bytes, 0, chunk.bytes.length);
                synchronized (lock) {
                    // A pause or seek that flushed the line during the write left this chunk from
                    // the old position queued, so it is flushed as well.
                    if (!closed && flushedRevision > chunk.revision) {
                        line.flush();
                    }
                }
            }
        } catch (InterruptedException exception) {
            // Reached when close interrupts the worker during wait; the loop ends without
            // recording a failure.
            Thread.currentThread().interrupt();
        } catch (Exception exception) {
            synchronized (lock) {
                // After close, errors caused by the line being closed underneath a write are not
                // recorded as failures.
                if (!closed) {
                    workerFailure = exception;
                    playing = false;
                }
            }
        }
    }

    private void ensureLineLocked() throws LineUnavailableException {
        if (line != null) {
            line.start();
            return;
        }
        // Signed, little-endian 16-bit PCM at the source sample rate, matching the byte layout
        // that encodeFrames produces.
        AudioFormat outputFormat = new AudioFormat(
                audio.sampleRate(),
                Short.SIZE,
                outputChannels,
                true,
                false
        );
        DataLine.Info info =
                new DataLine.Info(SourceDataLine.class, outputFormat);
        line = (SourceDataLine) AudioSystem.getLine(info);
        // At least four chunks of buffer, or a fifth of a second if that is larger. Example: 48000
        // Hz stereo gives max(8192, 38400) = 38400 bytes.
        int requestedBuffer = Math.max(
                OUTPUT_FRAMES_PER_BUFFER * outputChannels * Short.BYTES * 4,
                audio.sampleRate() * outputChannels * Short.BYTES / 5
        );
        line.open(outputFormat, requestedBuffer);
        line.start();
    }

    private byte[] encodeFrames(double startFrame, double speed, int outputFrames) {
        byte[] result = new byte[outputFrames * outputChannels * Short.BYTES];
        int output = 0;
        for (int frame = 0; frame < outputFrames; frame++) {
            // Source frames advance by speed per output frame and are clamped to the last frame,
            // so reading never goes past the end of the audio.
            double sourceFrame = Math.min(
                    startFrame + frame * speed,
                    Math.max(0, audio.frameCount() - 1)
            );
            int lower = (int) Math.floor(sourceFrame);
            int upper = Math.min(lower + 1, Math.max(0, audio.frameCount() - 1));
            // Linear interpolation between neighbouring frames, for example source frame 10.25
            // gives lower 10, upper 11 and weight 0.25 toward 11.
            float fraction = (float) (sourceFrame - lower);
            for (int channel = 0; channel < outputChannels; channel++) {
                float lowerSample = mixedChannelSample(lower, channel);
                float upperSample = mixedChannelSample(upper, channel);
                float value =
                        lowerSample + (upperSample - lowerSample) * fraction;
                // Clamps to [-1, 1] and scales the two signs differently to use the full 16-bit
                // range: 1.0 gives 32767, -1.0 gives -32768, and 0.5 gives 16384.
                int pcm = value >= 0.0f
                        ? Math.round(Math.min(1.0f, value) * 32767.0f)
                        : Math.round(Math.max(-1.0f, value) * 32768.0f);
                // The low byte is written first, which matches the little-endian format of the
                // line.
                result[output++] = (byte) (pcm & 0xff);
                result[output++] = (byte) ((pcm >>> 8) & 0xff);
            }
        }
        return result;
    }

    /**
     * For more than two source channels, output channel 0 averages the even-indexed source
     * channels and channel 1 averages the odd ones, so six channels give left = average of 0, 2, 4
     * and right = average of 1, 3, 5.
     */
    private float mixedChannelSample(int frame, int outputChannel) {
        if (audio.channels() == 1) {
            return audio.sample(frame, 0);
        }
        if (audio.channels() == 2) {
            return audio.sample(frame, outputChannel);
        }
        float sum = 0.0f;
        int count = 0;
        for (int sourceChannel = outputChannel;
                sourceChannel < audio.channels();
                sourceChannel += 2) {
            sum += audio.sample(frame, sourceChannel);
            count++;
        }
        return count == 0 ? 0.0f : sum / count;
    }

    private double clampFrame(double frame) {
        return Math.max(0.0, Math.min(frame, audio.frameCount()));
    }

    private void requireOpenLocked() {
        if (closed) {
            throw new IllegalStateException("PCM playback backend is closed");
        }
    }

    private void throwWorkerFailureLocked() throws Exception {
        if (workerFailure != null) {
            throw workerFailure;
        }
    }

    private static void validatePosition(double positionSeconds) {
        if (
                !Double.isFinite(positionSeconds)
                || positionSeconds < 0.0D
        ) {
            throw new IllegalArgumentException(
                    "positionSeconds must be finite and non-negative"
            );
        }
    }

    private static void validateSpeed(double speed) {
        // Speed must be positive because the worker divides by it to size chunks and multiplies by
        // it to move forward.
        if (!Double.isFinite(speed) || speed <= 0.0D) {
            throw new IllegalArgumentException(
                    "speed must be finite and positive"
            );
        }
    }

    /**
     * Snapshot of one encoded buffer together with the position, speed and revision it was encoded
     * from, so the second locked block can validate it against the current state and advance the
     * position.
     */
    private record Chunk(
            byte[] bytes,
            int outputFrames,
            double startFrame,
            double speed,
            long revision
    ) {
    }
}
