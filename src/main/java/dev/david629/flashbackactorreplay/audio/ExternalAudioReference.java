/*
 * Identifies an audio file by its absolute, normalized path and its format, and requires the
 * format to agree with the extension. Construction only inspects the path; requireReadableFile is
 * the separate check, made at call time, that the file exists and can be read.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

public record ExternalAudioReference(Path path, AudioFileType type) {
    public ExternalAudioReference {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(type, "type");
        // Normalizing first means two spellings of the same path produce equal records.
        Path normalized = path.toAbsolutePath().normalize();
        AudioFileType detected = AudioFileType.fromPath(normalized)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Unsupported audio extension: " + normalized));
        // A mismatch, such as song.mp3 declared as WAV, fails here.
        if (detected != type) {
            throw new IllegalArgumentException("Audio type does not match file extension: " + normalized);
        }
        // Assigning the parameter in a compact constructor is what stores the normalized path in
        // the field.
        path = normalized;
    }

    /**
     * Derives the type from the extension, so the constructor's agreement check always passes.
     */
    public static ExternalAudioReference of(Path path) {
        Objects.requireNonNull(path, "path");
        Path normalized = path.toAbsolutePath().normalize();
        AudioFileType type = AudioFileType.fromPath(normalized)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Only WAV, MP3 and OGG files are supported: " + normalized));
        return new ExternalAudioReference(normalized, type);
    }

    /**
     * Each call checks the disk anew; the file can still vanish before it is opened.
     */
    public void requireReadableFile() throws IOException {
        if (!Files.isRegularFile(path)) {
            throw new IOException("Audio file does not exist or is not a regular file: " + path);
        }
        if (!Files.isReadable(path)) {
            throw new IOException("Audio file is not readable: " + path);
        }
    }
}
