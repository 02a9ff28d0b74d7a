package dev.david629.flashbackactorreplay.bridge;

/**
 * Health of an otherwise successfully verified Flashback bridge.
 *
 * <p>{@link #DEGRADED} never implies an API-compatibility failure. Optional hooks may repeatedly fail
 * while the required playback and actor APIs remain available; narrow fallbacks are selected only
 * where they actually occur.</p>
 */
public enum BridgeRuntimeHealth {
    /**
     * Flashback1211Adapter never returns to HEALTHY once degraded, not even on close.
     */
    HEALTHY,
    DEGRADED
}
