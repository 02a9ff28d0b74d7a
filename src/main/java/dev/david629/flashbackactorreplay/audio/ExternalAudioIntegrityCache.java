/*
 * Checks external audio files against expected SHA-256 values and remembers the outcome, so an
 * unchanged file is not hashed again. Both capture and verify read a metadata fingerprint, hash
 * the file, and read the fingerprint again, rejecting the file if it changed in between. Results
 * are keyed by path, the fingerprint taken before hashing, and the hash. Matches and mismatches
 * alike are stored in an access-ordered map capped at 256 entries. Only map access holds the
 * instance lock, so concurrent calls for the same uncached file each compute the hash.
 */
package dev.david629.flashbackactorreplay.audio;

import dev.david629.flashbackactorreplay.io.FileSha256;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Metadata-aware SHA-256 verification cache for external audio files. A cache
 * hit requires the same absolute path plus size, last-modified time, file key
 * and expected SHA-256 value.
 */
public final class ExternalAudioIntegrityCache {
    /**
     * Either letter case is accepted; expected values are lower-cased before use, so keys and
     * comparisons ignore case.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final int MAX_ENTRIES = 256;

    private final FileHasher hasher;
    /**
     * Because the third argument is true, each get or put moves its key to the end, so iteration
     * starts at the least recently used entry, which is the one trimToLimit removes first.
     */
    private final LinkedHashMap<CacheKey, CachedResult> entries = new LinkedHashMap<>(16, 0.75f, true);

    public ExternalAudioIntegrityCache() {
        this(FileSha256::digest);
    }

    ExternalAudioIntegrityCache(FileHasher hasher) {
        this.hasher = Objects.requireNonNull(hasher, "hasher");
    }

    /** Hashes the file without consulting the cache and records the result. */
    public Verification capture(ExternalAudioReference source) throws IOException {
        Objects.requireNonNull(source, "source");
        // capture accepts whatever digest the file has now and caches it as a success under that
        // digest, so a later verify with the same value on unchanged metadata is a hit.
        FileFingerprint before = fingerprint(source);
        HashedFile hashed = hashStable(source, before);
        CacheKey key = new CacheKey(
                source.path(), before.size(), before.lastModifiedTime(), before.fileKey(), hashed.sha256());
        // The hash was computed without the lock, so a slow file never blocks other callers' map
        // access.
        synchronized (this) {
            entries.put(key, CachedResult.SUCCESS);
            trimToLimit();
        }
        return verification(source, hashed.sha256(), before);
    }

    /** Verifies against a project reference SHA-256 and caches the outcome for this expected value. */
    public Verification verify(ExternalAudioReference source, String expectedSha256) throws IOException {
        Objects.requireNonNull(source, "source");
        // A malformed expected value fails before the file is touched.
        String expected = normalizeExpectedHash(expectedSha256);
        FileFingerprint before = fingerprint(source);
        // The expected hash is part of the key, so one unchanged file can hold separate cached
        // results for different expected values, such as a match for one and a mismatch for
        // another.
        CacheKey key = new CacheKey(source.path(), before.size(), before.lastModifiedTime(), before.fileKey(), expected);
        CachedResult cached;
        synchronized (this) {
            cached = entries.get(key);
        }
        if (cached != null) {
            // A cached mismatch is thrown again without rehashing as long as size, modification
            // time and file key are unchanged.
            if (cached.failureMessage() != null) throw new AudioIntegrityException(cached.failureMessage());
            return verification(source, expected, before);
        }

        String actual = hashStable(source, before).sha256();
        // Both sides are lower-case ASCII at this point, so comparing their bytes is an exact
        // match of the 64 hex characters.
        boolean matches = MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.US_ASCII),
                actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
        // The mismatch is cached before throwing, so repeated checks of the unchanged file fail
        // without hashing it again.
        if (!matches) {
            String message = "Audio file SHA-256 does not match the .farp project reference: " + source.path();
            synchronized (this) {
                entries.put(key, new CachedResult(message));
                trimToLimit();
            }
            throw new AudioIntegrityException(message);
        }
        synchronized (this) {
            entries.put(key, CachedResult.SUCCESS);
            trimToLimit();
        }
        return verification(source, expected, before);
    }

    public synchronized void clear() {
        entries.clear();
    }

    synchronized int size() {
        return entries.size();
    }

    /**
     * Null, the wrong length or any non-hex character throws AudioIntegrityException, which is an
     * IOException, so callers handle it like other verification failures.
     */
    private static String normalizeExpectedHash(String expectedSha256) throws AudioIntegrityException {
        if (expectedSha256 == null || !SHA_256.matcher(expectedSha256).matches()) {
            throw new AudioIntegrityException(
                    "Audio project reference must contain exactly 64 hexadecimal SHA-256 characters");
        }
        return expectedSha256.toLowerCase(Locale.ROOT);
    }

    private static FileFingerprint fingerprint(ExternalAudioReference source) throws IOException {
        source.requireReadableFile();
        Path path = source.path();
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        if (!attributes.isRegularFile()) {
            throw new AudioIntegrityException("Audio file is not a regular file: " + path);
        }
        // The file key may be null on file systems that provide none; record equality compares it
        // with Objects.equals semantics, so null keys still match.
        return new FileFingerprint(attributes.size(), attributes.lastModifiedTime(), attributes.fileKey());
    }

    private HashedFile hashStable(ExternalAudioReference source, FileFingerprint before) throws IOException {
        // The digest is lower-cased and its shape checked, so a hasher that returns something
        // other than 64 hex characters fails with IllegalStateException instead of entering the
        // cache.
        String actual = hasher.digest(source.path()).toLowerCase(Locale.ROOT);
        if (!SHA_256.matcher(actual).matches()) {
            throw new IllegalStateException("SHA-256 implementation returned an invalid digest");
        }
        FileFingerprint after = fingerprint(source);
        // A different fingerprint after hashing means the file was rewritten during the read, so
        // every cached entry for the path is dropped, since none of them describes the current
        // file.
        if (!before.equals(after)) {
            synchronized (this) {
                removePathEntries(source.path());
            }
            throw new AudioIntegrityException(
                    "Audio file changed while its SHA-256 was being verified: " + source.path());
        }
        return new HashedFile(actual);
    }

    private static Verification verification(
            ExternalAudioReference source, String expected, FileFingerprint fingerprint) {
        // The result carries the fingerprint read at the start of the call.
        return new Verification(
                source, expected, fingerprint.size(), fingerprint.lastModifiedTime(), fingerprint.fileKey());
    }

    private void removePathEntries(Path path) {
        // Removes entries for this path whatever their size, time or expected hash; the caller
        // must hold the instance lock.
        entries.keySet().removeIf(existing -> existing.path().equals(path));
    }

    private void trimToLimit() {
        Iterator<Map.Entry<CacheKey, CachedResult>> iterator = entries.entrySet().iterator();
        // Each call follows a single put that adds at most one key, so this removes at most the
        // one least recently used entry.
        while (entries.size() > MAX_ENTRIES && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    @FunctionalInterface
    interface FileHasher {
        String digest(Path path) throws IOException;
    }

    private record FileFingerprint(long size, FileTime lastModifiedTime, Object fileKey) {
    }

    private record HashedFile(String sha256) {
    }

    private record CacheKey(
            Path path, long size, FileTime lastModifiedTime, Object fileKey, String expectedSha256) {
    }

    private record CachedResult(String failureMessage) {
        /**
         * A null message marks success; a non-null message is a cached mismatch to throw again.
         */
        private static final CachedResult SUCCESS = new CachedResult(null);
    }

    /**
     * Extending IOException lets integrity failures pass through the same throws IOException
     * signatures as file errors.
     */
    public static final class AudioIntegrityException extends IOException {
        public AudioIntegrityException(String message) {
            super(message);
        }
    }

    /** Metadata snapshot observed while an audio reference was verified. */
    public record Verification(
            ExternalAudioReference source,
            String expectedSha256,
            long size,
            FileTime lastModifiedTime,
            Object fileKey) {
        /**
         * fileKey is the only reference component left unchecked, because file systems may report
         * none.
         */
        public Verification {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(expectedSha256, "expectedSha256");
            Objects.requireNonNull(lastModifiedTime, "lastModifiedTime");
        }
    }
}
