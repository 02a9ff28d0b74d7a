/*
 * Decides whether a reported event becomes a marker. collect filters by the current settings,
 * normalises the source key, drops a repeat of the same type and source inside the window, and
 * only then cleans the label and metadata and derives an id. lastAccepted survives updateSettings,
 * so a new window applies to ticks already seen.
 */
package dev.david629.flashbackactorreplay.marker;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Turns events into markers for one project: filtered by the settings, deduplicated per type and
 * source key within the window, and made valid for FarpValidator.
 */
public final class AutomaticMarkerCollector {
    private final UUID projectId;
    private AutomaticMarkerSettings settings;
    // Last accepted tick per type and source key.
    private final Map<String, Long> lastAccepted = new HashMap<>();

    public AutomaticMarkerCollector(UUID projectId, AutomaticMarkerSettings settings) {
        this.projectId = Objects.requireNonNull(projectId, "projectId");
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public AutomaticMarkerSettings settings() { return settings; }

    /** Swaps the settings and keeps what has been seen. */
    public void updateSettings(AutomaticMarkerSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
    }

    public Optional<AutomaticMarker> collect(AutomaticMarkerEvent event) {
        // A filtered event leaves lastAccepted untouched, so it cannot block a later event once
        // its type is switched back on.
        if (!settings.enabled() || !settings.enabledTypes().contains(event.type())) return Optional.empty();
        long tick = Math.max(0L, event.tick());
        // NUL is stripped because it separates type and source in the dedup key; a key that ends
        // up empty falls back to the type name, e.g. EXPLOSION gives explosion.
        String sourceKey = clip(clean(event.sourceKey()), 512);
        if (sourceKey.isEmpty()) sourceKey = event.type().name().toLowerCase(Locale.ROOT);
        // Ticks move backwards after a seek, so the distance counts in both directions.
        String dedupKey = event.type() + "\0" + sourceKey;
        Long previous = lastAccepted.get(dedupKey);
        // With a 100-tick window, an event at 500 is accepted and one at 560 is dropped (distance
        // 60). One at 620 is accepted, because distance is measured from 500, the last accepted
        // tick. A window of 0 drops nothing.
        if (previous != null && Math.abs(tick - previous) < settings.deduplicationWindowTicks()) return Optional.empty();
        lastAccepted.put(dedupKey, tick);
        String label = clip(clean(event.label()).strip(), 256);
        if (label.isEmpty()) label = event.type().name().toLowerCase(Locale.ROOT).replace('_', ' ');
        Map<String, String> metadata = new LinkedHashMap<>();
        if (event.metadata() != null) {
            for (Map.Entry<String, String> entry : event.metadata().entrySet()) {
                // At most 4096 entries are kept, and keys that clean to empty are skipped.
                if (metadata.size() == 4096) break;
                String key = clip(clean(entry.getKey()), 256);
                if (!key.isEmpty()) metadata.put(key, clip(clean(entry.getValue()), 8192));
            }
        }
        String seed = "flashback-actor-replay/marker/" + projectId + "/" + event.type() + "/" + sourceKey + "/" + tick;
        // The same project, type, source key and tick always give the same name-based UUID.
        UUID id = UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
        return Optional.of(new AutomaticMarker(id, event.type(), tick, sourceKey, label, metadata));
    }

    private static String clean(String value) {
        return value == null ? "" : value.replace("\0", "");
    }

    private static String clip(String value, int length) {
        return value.length() <= length ? value : value.substring(0, length);
    }
}
