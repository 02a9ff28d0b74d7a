/*
 * Turns a playback actor's handle, entity and level into plain values for diagnostics, and ready()
 * folds them into one pass/fail answer. capture reads the live entity and level at call time.
 * failed builds a record for an actor without an entity, using entity id 0, a fixed placeholder
 * box and position, and removed set to true.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import java.util.UUID;

import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_638;

/** Immutable diagnostics capture. It must never leak a live class_1297 instance. */
public record ActorRuntimeSnapshot(
        UUID replaySessionId,
        UUID actorId,
        ActorRuntimeState state,
        int entityId,
        String dimension,
        boolean addedToLevel,
        boolean chunkLoaded,
        boolean validBoundingBox,
        boolean noClip,
        boolean noGravity,
        class_238 boundingBox,
        class_243 position,
        boolean onGround,
        boolean registryRegistered,
        boolean uuidMatches,
        boolean levelMatches,
        boolean levelLookupById,
        boolean removed,
        boolean invisible,
        String failure
) {

    /** Whether the actor is fully registered, loaded and usable in the level. */
    public boolean ready() {
        // Every listed condition must hold. An entity id of 0, the value failed() uses, is never
        // ready, and noClip and noGravity must both be false.
        return state == ActorRuntimeState.READY
                && entityId != 0
                && addedToLevel
                && chunkLoaded
                && validBoundingBox
                && !noClip
                && !noGravity
                && registryRegistered
                && uuidMatches
                && levelMatches
                && levelLookupById
                && !removed;
    }

    static ActorRuntimeSnapshot capture(
            UUID replaySessionId, class_638 world, PlaybackActorHandle handle, boolean registryRegistered
    ) {
        PlaybackActorEntity entity = handle.entity;
        // Compares level instances by reference, not by dimension name.
        boolean levelMatches = entity.method_37908() == world;
        // True only when method_31481 is false and the level's method_8469 lookup for the entity's
        // method_5628 id returns this same instance.
        boolean levelLookup = !entity.method_31481() && world.method_8469(entity.method_5628()) == entity;
        boolean chunkLoaded = world.method_22340(entity.method_24515());
        class_238 box = entity.method_5829();
        // The box is valid only when all six coordinates are finite and method_17939, method_17940
        // and method_17941 are each strictly positive. A zero or NaN result fails it.
        boolean validBox = Double.isFinite(box.field_1323) && Double.isFinite(box.field_1322)
                && Double.isFinite(box.field_1321) && Double.isFinite(box.field_1320)
                && Double.isFinite(box.field_1325) && Double.isFinite(box.field_1324)
                && box.method_17939() > 0.0d && box.method_17940() > 0.0d && box.method_17941() > 0.0d;

        // Arguments follow the record component order. levelLookup is passed twice, for
        // addedToLevel and levelLookupById, and uuidMatches is recomputed here rather than relying
        // on register's earlier check.
        return new ActorRuntimeSnapshot(replaySessionId, handle.actorId, handle.state, entity.method_5628(),
                world.method_27983().method_29177().toString(), levelLookup, chunkLoaded, validBox,
                entity.field_5960, entity.method_5740(), box, entity.method_19538(), entity.method_24828(),
                registryRegistered, handle.actorId.equals(entity.method_5667()), levelMatches, levelLookup,
                entity.method_31481(), entity.method_5767(), handle.failure);
    }

    static ActorRuntimeSnapshot failed(UUID replaySessionId, UUID actorId, class_638 world, String failure) {
        // removed and invisible are the only true flags, and entity id is 0, so ready() fails even
        // apart from the FAILED state.
        return new ActorRuntimeSnapshot(replaySessionId, actorId, ActorRuntimeState.FAILED, 0,
                world.method_27983().method_29177().toString(), false, false, false, false, false,
                class_238.method_30048(class_243.field_1353, 0.0d, 0.0d, 0.0d), class_243.field_1353,
                false, false, false, false, false, true, true, failure);
    }
}
