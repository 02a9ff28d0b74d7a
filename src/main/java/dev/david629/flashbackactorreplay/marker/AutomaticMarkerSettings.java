package dev.david629.flashbackactorreplay.marker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** Whether automatic markers are collected, of which types, and the deduplication window. */
public record AutomaticMarkerSettings(boolean enabled, Set<AutomaticMarkerType> enabledTypes,
        long deduplicationWindowTicks) {
    public AutomaticMarkerSettings {
        enabledTypes = Collections.unmodifiableSet(enabledTypes.isEmpty()
                ? EnumSet.noneOf(AutomaticMarkerType.class) : EnumSet.copyOf(enabledTypes));
        if (deduplicationWindowTicks < 0) throw new IllegalArgumentException("deduplication window must not be negative");
    }

    /** Every type on, with a five-second window. */
    public static AutomaticMarkerSettings defaults() {
        return new AutomaticMarkerSettings(true, EnumSet.allOf(AutomaticMarkerType.class), 100L);
    }
}
