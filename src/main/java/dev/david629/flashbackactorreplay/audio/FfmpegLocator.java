/*
 * Finds an FFmpeg executable by building an ordered list of candidate paths and returning the
 * first that passes the executable check. A configured path is tried first, both as the program
 * itself and as a folder containing it, followed by each PATH directory in order. On Windows both
 * ffmpeg.exe and bare ffmpeg are tried, and a regular file is enough.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public final class FfmpegLocator {
    private final boolean windows;
    private final Predicate<Path> executableCheck;

    public FfmpegLocator() {
        // Any os.name containing win counts as Windows; passing null selects the default file
        // check.
        this(System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"), null);
    }

    FfmpegLocator(boolean windows, Predicate<Path> executableCheck) {
        this.windows = windows;
        // On Windows a regular file is enough; elsewhere the file must also be executable.
        this.executableCheck = executableCheck != null ? executableCheck
                : path -> Files.isRegularFile(path) && (windows || Files.isExecutable(path));
    }

    public Optional<Path> discover(Optional<Path> configuredPath) {
        return discover(configuredPath, System.getenv());
    }

    public Optional<Path> discover(Optional<Path> configuredPath, Map<String, String> environment) {
        Objects.requireNonNull(configuredPath, "configuredPath");
        Objects.requireNonNull(environment, "environment");
        List<Path> candidates = new ArrayList<>();
        configuredPath.ifPresent(path -> addConfiguredCandidates(candidates, path));

        // The name is matched ignoring case because Windows environments may spell it Path; the
        // first matching entry wins.
        String pathValue = environment.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase("PATH"))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("");
        if (!pathValue.isBlank()) {
            // Splits on the running platform's separator, ; on Windows and : elsewhere, quoted so
            // the regex treats it literally.
            for (String entry : pathValue.split(Pattern.quote(File.pathSeparator))) {
                // Windows PATH entries may be quoted, e.g. "C:\Program Files\ffmpeg\bin" becomes
                // C:\Program Files\ffmpeg\bin.
                String cleaned = stripSurroundingQuotes(entry.trim());
                if (!cleaned.isEmpty()) {
                    Path directory = Path.of(cleaned);
                    candidates.add(directory.resolve(executableName()));
                    if (windows) candidates.add(directory.resolve("ffmpeg"));
                }
            }
        }
        // The path is normalized before the check, and findFirst stops at the first hit, so
        // configured candidates win over PATH entries.
        return candidates.stream()
                .map(path -> path.toAbsolutePath().normalize())
                .filter(executableCheck)
                .findFirst();
    }

    private void addConfiguredCandidates(List<Path> candidates, Path configured) {
        Path normalized = configured.toAbsolutePath().normalize();
        candidates.add(normalized);
        // Adding the path as a folder too lets the setting name either the program or its folder;
        // when it names a file, this child path simply fails the check.
        candidates.add(normalized.resolve(executableName()));
        if (windows) candidates.add(normalized.resolve("ffmpeg"));
    }

    private String executableName() {
        return windows ? "ffmpeg.exe" : "ffmpeg";
    }

    private static String stripSurroundingQuotes(String value) {
        // Only a matching pair is removed; a lone quote is kept as is.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
