package dev.david629.flashbackactorreplay.bridge;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Every per-job method takes the same opaque export job object.
 */
public interface FlashbackExportBridge {
    boolean isExporting();

    Optional<Path> exportedOutput(Object exportJob);

    boolean exportedOutputIncludesAudio(Object exportJob);

    /** The replay tick at which the exported video starts. */
    int exportStartTick(Object exportJob);

    void exportStarted(Object exportJob);

    void exportFinished(Object exportJob);
}
