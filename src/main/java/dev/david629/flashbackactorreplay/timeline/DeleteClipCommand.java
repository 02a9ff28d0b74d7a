/*
 * Removes one clip by ID; an unknown ID throws TimelineEditException.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.Objects;
import java.util.UUID;

public record DeleteClipCommand(UUID clipId) implements TimelineCommand {
    public DeleteClipCommand {
        Objects.requireNonNull(clipId, "clipId");
    }

    @Override
    public TimelineDocument apply(TimelineDocument document) {
        return document.remove(clipId);
    }
}
