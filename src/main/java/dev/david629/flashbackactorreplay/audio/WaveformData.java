/*
 * Reduces a PCM clip to a fixed number of buckets, each holding the lowest sample, the highest
 * sample and the root-mean-square level of the mono frames it covers. compute fills all three
 * arrays in one pass per bucket and hands them to the private constructor. The accessors then read
 * single values or clone whole arrays, and bucketCount comes from the minimum array's length.
 */
package dev.david629.flashbackactorreplay.audio;

/** Immutable peak/RMS buckets suitable for timeline visualisation. */
public final class WaveformData {
    private static final int MAX_BUCKETS = 262_144;
    private final float[] minimum;
    private final float[] maximum;
    private final float[] rms;

    private WaveformData(float[] minimum, float[] maximum, float[] rms) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.rms = rms;
    }

    /** Computes a bounded set of peak and RMS buckets from mono PCM. */
    public static WaveformData compute(PcmAudio audio, int bucketCount) {
        if (audio == null) throw new IllegalArgumentException("audio must not be null");
        if (bucketCount < 1 || bucketCount > MAX_BUCKETS) throw new IllegalArgumentException("bucketCount must be between 1 and 262144");
        float[] minimum = new float[bucketCount];
        float[] maximum = new float[bucketCount];
        float[] rms = new float[bucketCount];
        int frames = audio.frameCount();
        // Audio with no frames gives all-zero buckets, which also avoids dividing by a zero frame
        // count in the RMS step.
        if (frames == 0) return new WaveformData(minimum, maximum, rms);
        for (int bucket = 0; bucket < bucketCount; bucket++) {
            // Bucket edges use long arithmetic so bucket * frames cannot overflow int. For
            // example, 10 frames in 4 buckets give the ranges 0-2, 2-5, 5-7 and 7-10.
            int start = (int) ((long) bucket * frames / bucketCount);
            int end = (int) ((long) (bucket + 1) * frames / bucketCount);
            // When there are more buckets than frames, a range can be empty. It is widened to one
            // frame and clamped to the last frame, so 2 frames in 4 buckets read frames 0, 0, 1
            // and 1.
            if (end <= start) {
                start = Math.min(start, frames - 1);
                end = start + 1;
            }
            // The starting bounds are inverted. Every range now holds at least one frame, so the
            // first sample in [-1, 1] overwrites both of them.
            float min = 1F;
            float max = -1F;
            double sumSquares = 0D;
            for (int frame = start; frame < end; frame++) {
                float sample = audio.monoSample(frame);
                min = Math.min(min, sample);
                max = Math.max(max, sample);
                sumSquares += sample * sample;
            }
            minimum[bucket] = min;
            maximum[bucket] = max;
            rms[bucket] = (float) Math.sqrt(sumSquares / (end - start));
        }
        return new WaveformData(minimum, maximum, rms);
    }

    public int bucketCount() { return minimum.length; }
    public float minimum(int bucket) { return minimum[bucket]; }
    public float maximum(int bucket) { return maximum[bucket]; }
    public float rms(int bucket) { return rms[bucket]; }
    public float[] copyMinimum() { return minimum.clone(); }
    public float[] copyMaximum() { return maximum.clone(); }
    public float[] copyRms() { return rms.clone(); }
}
