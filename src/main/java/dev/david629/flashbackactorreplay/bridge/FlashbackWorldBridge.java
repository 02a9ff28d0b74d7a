/*
 * Exposes an optional class_638 for the replay, empty when unavailable.
 */
package dev.david629.flashbackactorreplay.bridge;

import java.util.Optional;

import net.minecraft.class_638;

public interface FlashbackWorldBridge {
    Optional<class_638> replayWorld();
}
