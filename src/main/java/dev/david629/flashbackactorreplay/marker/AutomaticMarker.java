/*
 * Holds one stored marker; the constructor rejects a null id, type, source key or label, and
 * Map.copyOf keeps an unmodifiable copy of the metadata, refusing null keys and values.
 */
package dev.david629.flashbackactorreplay.marker;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** A marker stored in the project at an official replay tick. */
public record AutomaticMarker(UUID id, AutomaticMarkerType type, long officialReplayTick,
        String sourceKey, String label, Map<String, String> metadata) {
    public AutomaticMarker {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(sourceKey, "sourceKey");
        Objects.requireNonNull(label, "label");
        metadata = Map.copyOf(metadata);
    }
}
