package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Bounded least-recently-used cache keyed by audio file identity and peak bucket resolution. */
public final class WaveformCache {
    private static final int DEFAULT_MAX_ENTRIES = 128;
    private final int maxEntries;
    /**
     * Access order (third argument true) keeps the least recently used entry at the head of
     * iteration. Both get and put move an entry to the tail, and trimToLimit evicts from the head.
     */
    private final LinkedHashMap<Key, WaveformData> entries = new LinkedHashMap<>(16, 0.75F, true);

    /** Creates a cache with the default bounded entry limit. */
    public WaveformCache() { this(DEFAULT_MAX_ENTRIES); }

    /** @param maxEntries the no-reference cap; no memory budget exists because source PCM is not retained. */
    public WaveformCache(int maxEntries) {
        // The cap is checked here, so trimToLimit can rely on at least one slot and the newly
        // inserted entry is never the one evicted.
        if (maxEntries < 1 || maxEntries > 4_096) throw new IllegalArgumentException("maxEntries must be between 1 and 4096");
        this.maxEntries = maxEntries;
    }

    /**
     * Returns cached waveform data or computes it. The reference path and its file-system attributes form the identity.
     *
     * @throws IOException if the reference points to an invalid/missing file or file attributes cannot be read.
     */
    public synchronized WaveformData getOrCompute(ExternalAudioReference source, PcmAudio audio, int bucketCount)
            throws IOException {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(audio, "audio");
        source.requireReadableFile();
        BasicFileAttributes attributes = Files.readAttributes(source.path(), BasicFileAttributes.class);
        // Size, modification time and file key are part of the identity, so a file rewritten at
        // the same path misses the cache instead of returning stale peaks. The PCM shape is
        // included too, because the same file decoded differently gives different buckets.
        Key key = new Key(source.path(), attributes.size(), attributes.lastModifiedTime(), attributes.fileKey(), bucketCount,
                audio.sampleRate(), audio.channels(), audio.frameCount());
        WaveformData cached = entries.get(key);
        if (cached != null) return cached;
        // A replaced file must not leave an old file-identity/resolution entry consuming the bounded cache budget.
        entries.keySet().removeIf(old -> old.source.equals(source.path()) && old.bucketCount == bucketCount && !old.equals(key));
        // Computed while holding the lock, so concurrent callers wait and never compute the same
        // key twice.
        WaveformData computed = WaveformData.compute(audio, bucketCount);
        entries.put(key, computed);
        trimToLimit();
        return computed;
    }

    /** Explicitly drops all resolutions for one source path. */
    public synchronized void invalidate(Path source) {
        Path normalized = Objects.requireNonNull(source, "source").toAbsolutePath().normalize();
        entries.keySet().removeIf(key -> key.source.equals(normalized));
    }

    /** Removes every cached waveform. */
    public synchronized void clear() { entries.clear(); }

    /** Number of cached source/resolution pairs. */
    public synchronized int size() { return entries.size(); }

    /**
     * Removes entries from the least recently used end until the size is back within maxEntries.
     */
    private void trimToLimit() {
        Iterator<Map.Entry<Key, WaveformData>> iterator = entries.entrySet().iterator();
        while (entries.size() > maxEntries && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    private record Key(
            Path source,
            long fileSize,
            FileTime modifiedTime,
            Object fileKey,
            int bucketCount,
            int sampleRate,
            int channels,
            int frameCount
    ) {}
}
