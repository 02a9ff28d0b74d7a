/*
 * Immutable per-actor result of one playback sample: the visibility verdict, the action clip and
 * sampled frame if any, an idle transform, the merged inventory, hand swing progress and item-use
 * ticks. The compact constructor rejects nulls, non-finite or out-of-range swing progress, and
 * negative use ticks.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.project.ProjectActor;

import java.util.Objects;
import java.util.Optional;

public record ActorPlaybackDecision(ProjectActor actor,
                                    ActorPlaybackVisibility visibility,
                                    Optional<ActorActionClip> actionClip,
                                    Optional<ActorFrame> frame,
                                    ActorTransform idleTransform,
                                    ActorPlaybackInventory inventory,
                                    float handSwingProgress,
                                    int itemUseTicks) {

    public ActorPlaybackDecision {
        Objects.requireNonNull(actor, "actor");
        Objects.requireNonNull(visibility, "visibility");
        actionClip = Objects.requireNonNull(actionClip, "actionClip");
        frame = Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(idleTransform, "idleTransform");
        Objects.requireNonNull(inventory, "inventory");
        // The isFinite test is needed because comparisons with NaN are always false and would let
        // it through.
        if (!Float.isFinite(handSwingProgress) || handSwingProgress < 0 || handSwingProgress > 1) {
            throw new IllegalArgumentException("hand swing progress must be finite and in range 0..1");
        }
        if (itemUseTicks < 0) {
            throw new IllegalArgumentException("item use ticks must not be negative");
        }
    }

    /**
     * Every visibility other than VISIBLE, including AUTHORITATIVELY_CONTROLLED, means the actor
     * is not rendered.
     */
    public boolean shouldRender() {
        return this.visibility == ActorPlaybackVisibility.VISIBLE;
    }
}
