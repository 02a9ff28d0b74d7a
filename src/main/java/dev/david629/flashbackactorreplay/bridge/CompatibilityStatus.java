package dev.david629.flashbackactorreplay.bridge;

/**
 * API-compatibility verification result for an installed Flashback release.
 *
 * <p>{@code AVAILABLE} means ActorReplay successfully verified the bridge. Transient runtime failures
 * are reported separately through {@link BridgeRuntimeHealth} and never downgrade this status.</p>
 */
public enum CompatibilityStatus {
    /**
     * initialize sets VERIFYING first and then leaves exactly one of the later values.
     */
    UNINITIALIZED,
    VERIFYING,
    /**
     * Only AVAILABLE lets the adapter make reflective calls; every other value yields fallback
     * results.
     */
    AVAILABLE,
    UNSUPPORTED_VERSION,
    MISSING_REQUIRED_HOOK,
    INITIALIZATION_FAILED
}
