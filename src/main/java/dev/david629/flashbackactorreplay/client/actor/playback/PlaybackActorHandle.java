/*
 * Holds one playback actor's state: the constructor fixes id, entity, skin and project directory,
 * and the mutable package-visible fields start at CREATING, an empty failure text and sentinel
 * values.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.project.SkinReference;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;

final class PlaybackActorHandle {
    final UUID actorId;
    final PlaybackActorEntity entity;
    final SkinReference skin;
    final Path projectDirectory;
    /**
     * Starts empty, and as a HashMap it matches keys by ActorItemStack's equals and hashCode.
     */
    final Map<ActorItemStack, class_1799> decodedItems = new HashMap<>();
    ActorPlaybackInventory appliedInventory;
    ActorPlaybackInventory failedInventory;
    ActorRuntimeState state = ActorRuntimeState.CREATING;
    String failure = "";
    boolean frameDriven;
    /**
     * NaN compares unequal to every double, itself included, so an equality check against this
     * field fails until a real value is stored.
     */
    double lastOfficialPartialTick = Double.NaN;
    long lastAppliedLogicalTick = Long.MIN_VALUE;
    UUID lastAppliedClipId;
    boolean checkpointApplied;
    int ageAtClientTickStart = Integer.MIN_VALUE;

    PlaybackActorHandle(UUID actorId, PlaybackActorEntity entity, SkinReference skin, Path projectDirectory) {
        this.actorId = actorId;
        this.entity = entity;
        this.skin = skin;
        this.projectDirectory = projectDirectory;
    }
}
