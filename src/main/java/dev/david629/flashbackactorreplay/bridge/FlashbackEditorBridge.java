/*
 * Read-only view of the replay editor: whether it is visible, the open replay file's path, and a
 * supplier looked up by actor id and profile name.
 */
package dev.david629.flashbackactorreplay.bridge;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_8685;

public interface FlashbackEditorBridge {
    boolean isEditorVisible();

    Optional<Path> activeReplayPath();

    Supplier<class_8685> officialActorSkin(UUID actorId, String profileName);
}
