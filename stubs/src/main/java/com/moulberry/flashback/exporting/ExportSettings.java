// Stand-in for Flashback 0.39.5's ExportSettings, reduced to the range, the output file and audio.
package com.moulberry.flashback.exporting;

import java.nio.file.Path;
import java.util.Objects;

public record ExportSettings(int startTick, int endTick, Path output, boolean recordAudio) {
    public ExportSettings {
        if (startTick < 0 || endTick <= startTick) throw new IllegalArgumentException("export range " + startTick + ".." + endTick);
        Objects.requireNonNull(output, "output");
    }
}
