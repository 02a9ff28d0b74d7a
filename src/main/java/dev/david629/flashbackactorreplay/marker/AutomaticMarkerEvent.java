package dev.david629.flashbackactorreplay.marker;

import java.util.Map;

/** Something the game reported that may become an automatic marker. */
public record AutomaticMarkerEvent(AutomaticMarkerType type, long tick, String sourceKey, String label,
        Map<String, String> metadata) {
}
