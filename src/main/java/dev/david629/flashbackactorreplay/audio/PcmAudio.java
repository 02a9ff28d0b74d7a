/*
 * Holds decoded audio as one flat array of interleaved float samples, together with its sample
 * rate and channel count. The constructor checks the ranges and frame alignment, then works on its
 * own copy so that every stored sample is finite and lies in [-1, 1]. Frame count and duration are
 * derived from the array length. The getters return copies or computed values, so the stored
 * samples cannot change after construction.
 */
package dev.david629.flashbackactorreplay.audio;

import java.util.Arrays;

/**
 * Immutable interleaved 32-bit floating-point PCM.
 */
public final class PcmAudio {

    private final int sampleRate;
    private final int channels;
    private final float[] interleavedSamples;

    public PcmAudio(int sampleRate, int channels, float[] interleavedSamples) {
        // The accepted ranges here match the ones WavPcmDecoder enforces before it builds an
        // instance.
        if (sampleRate < 1 || sampleRate > 768_000) {
            throw new IllegalArgumentException("Invalid sample rate: " + sampleRate);
        }
        if (channels < 1 || channels > 32) {
            throw new IllegalArgumentException("Invalid channel count: " + channels);
        }
        // The length must be a whole number of frames: six samples in stereo are three frames,
        // while five are rejected. An empty array is accepted and gives zero frames.
        if (interleavedSamples == null || interleavedSamples.length % channels != 0) {
            throw new IllegalArgumentException("PCM samples must be non-null and frame-aligned");
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        // The array is cloned before cleanup, so the caller's array is never changed and later
        // writes to it cannot reach this instance.
        this.interleavedSamples = interleavedSamples.clone();
        for (int i = 0; i < this.interleavedSamples.length; i++) {
            float value = this.interleavedSamples[i];
            // NaN and infinities become silence, and values outside the range are clamped: 1.5
            // becomes 1.0 and -3.0 becomes -1.0.
            if (!Float.isFinite(value)) {
                this.interleavedSamples[i] = 0.0f;
            } else if (value > 1.0f) {
                this.interleavedSamples[i] = 1.0f;
            } else if (value < -1.0f) {
                this.interleavedSamples[i] = -1.0f;
            }
        }
    }

    public int sampleRate() {
        return sampleRate;
    }

    public int channels() {
        return channels;
    }

    public int frameCount() {
        return interleavedSamples.length / channels;
    }

    public double durationSeconds() {
        // For example, 24,000 frames at 48,000 Hz gives 0.5 seconds.
        return frameCount() / (double) sampleRate;
    }

    public float sample(int frame, int channel) {
        if (frame < 0 || frame >= frameCount()) {
            throw new IndexOutOfBoundsException("frame=" + frame);
        }
        if (channel < 0 || channel >= channels) {
            throw new IndexOutOfBoundsException("channel=" + channel);
        }
        // Samples are interleaved frame by frame, so in stereo frame 2, channel 1 is at index
        // 2*2+1 = 5.
        return interleavedSamples[frame * channels + channel];
    }

    public float monoSample(int frame) {
        float sum = 0.0f;
        for (int channel = 0; channel < channels; channel++) {
            sum += sample(frame, channel);
        }
        // Takes the plain average across channels, so 0.5 and -0.5 give 0.0. A bad frame index
        // throws through sample().
        return sum / channels;
    }

    public float[] copyInterleavedSamples() {
        return interleavedSamples.clone();
    }

    @Override
    public String toString() {
        return "PcmAudio{" + sampleRate + " Hz, " + channels + " ch, " + frameCount() + " frames}";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Samples are compared by content, so two instances decoded separately from the same data
        // are equal.
        return other instanceof PcmAudio that
                && sampleRate == that.sampleRate
                && channels == that.channels
                && Arrays.equals(interleavedSamples, that.interleavedSamples);
    }

    @Override
    public int hashCode() {
        int result = 31 * sampleRate + channels;
        return 31 * result + Arrays.hashCode(interleavedSamples);
    }
}
