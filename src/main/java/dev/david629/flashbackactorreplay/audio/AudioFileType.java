/*
 * Maps a path's file name to one of three supported formats by its extension, ignoring case.
 */
package dev.david629.flashbackactorreplay.audio;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

public enum AudioFileType {
    WAV,
    MP3,
    OGG;

    public static Optional<AudioFileType> fromPath(Path path) {
        if (path == null || path.getFileName() == null) return Optional.empty();
        // With the root locale, FILE.WAVE matches; a path with no file name part, such as a bare
        // root, yields empty.
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".wav") || name.endsWith(".wave")) return Optional.of(WAV);
        if (name.endsWith(".mp3")) return Optional.of(MP3);
        if (name.endsWith(".ogg") || name.endsWith(".oga")) return Optional.of(OGG);
        return Optional.empty();
    }
}
