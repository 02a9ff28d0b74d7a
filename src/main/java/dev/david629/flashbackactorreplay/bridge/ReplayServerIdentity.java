/*
 * Names a replay server by a positive generation and an identity hash, and diagnosticName renders
 * hash 42 with generation 3 as ReplayServer@0000002a#3.
 */
package dev.david629.flashbackactorreplay.bridge;

public record ReplayServerIdentity(long generation, int identityHash) {
    public ReplayServerIdentity {
        if (generation <= 0L) throw new IllegalArgumentException("generation must be positive");
    }

    public String diagnosticName() {
        return "ReplayServer@%08x#%d".formatted(identityHash, generation);
    }
}
