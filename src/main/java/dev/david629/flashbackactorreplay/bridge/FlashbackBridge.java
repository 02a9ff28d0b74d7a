package dev.david629.flashbackactorreplay.bridge;

import java.util.Optional;

import net.minecraft.class_310;

/**
 * The only project boundary allowed to call Flashback API.
 * Methods return explicit status values rather than propagating reflective failures.
 */
public interface FlashbackBridge extends FlashbackTimelineBridge, FlashbackPlaybackBridge,
        FlashbackEditorBridge, FlashbackExportBridge, FlashbackWorldBridge, AutoCloseable {
    String supportedFlashbackVersion();
    /**
     * The adapter reports "missing" when Flashback is not installed.
     */
    String installedFlashbackVersion();
    CompatibilityStatus status();
    String diagnostic();
    BridgeRuntimeHealth runtimeHealth();
    String runtimeDiagnostic();
    void initialize();
    /**
     * Called on every client tick. It lets implementations notice replay-server replacement and a
     * finished export.
     */
    void tick(class_310 client);
    /** Identity of the current active server instance, or empty for unsupported/missing APIs. */
    Optional<ReplayServerIdentity> replayServerIdentity();

    /**
     * Monotonic lifecycle generation of the observed replay server. It is not incremented
     * on every call but after each replay-server replacement.
     */
    long replayServerGeneration();

    /**
     * Records a runtime failure without changing the API-compatibility status.
     *
     * @param reason bounded diagnostic text for maintainers.
     * @param cause exception associated with the operation, or {@code null} if no exception was thrown.
     */
    void reportRuntimeFailure(String reason, Throwable cause);

    /**
     * Records the absence of a best-effort hook while required functionality is still validated
     * through its normal bridge methods.
     */
    void reportOptionalHookFailure(String hookName);
    /**
     * Redeclared without a throws clause, so callers of close need no checked-exception handling.
     */
    @Override
    void close();
}
