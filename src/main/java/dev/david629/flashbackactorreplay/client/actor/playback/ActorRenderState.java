/*
 * Holds two positions and a blend factor that render code turns into an actor's on-screen position
 * between recorded ticks. Instances come from tickWindow for moving playback or from checkpoint
 * for one fixed frame. Each frame, withOfficialPartialTick re-derives only alpha and keeps both
 * positions; checkpoint states ignore that update.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorVec3;

import java.util.Objects;

/** Visual-only sub-tick interpolation state. */
public record ActorRenderState(
        long logicalTick,
        ActorVec3 previousPosition,
        ActorVec3 currentPosition,
        float alpha,
        boolean checkpoint
) {
    /**
     * Rejects NaN, infinities and anything outside 0..1, so every instance carries a blend factor
     * that lerp can take directly.
     */
    public ActorRenderState {
        Objects.requireNonNull(previousPosition, "previousPosition");
        Objects.requireNonNull(currentPosition, "currentPosition");
        if (!Float.isFinite(alpha) || alpha < 0.0f || alpha > 1.0f) throw new IllegalArgumentException("alpha must be finite and in range 0..1");
    }

    /** Maps the fractional part of the official partial tick onto the window between two recorded frames. */
    public static ActorRenderState tickWindow(long logicalTick, ActorFrame previous, ActorFrame current, double officialPartialTick) {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(current, "current");
        if (!Double.isFinite(officialPartialTick)) throw new IllegalArgumentException("official partial tick must be finite");
        // Keeps only the fractional part because floor rounds toward negative infinity: 41.25
        // gives 0.25 and -0.25 gives 0.75; the clamp keeps the float cast inside the range the
        // constructor demands.
        double fraction = officialPartialTick - Math.floor(officialPartialTick);
        return new ActorRenderState(logicalTick, previous.position(), current.position(), (float) Math.max(0.0d, Math.min(1.0d, fraction)), false);
    }

    /** Pins the render position to a single frame without interpolation. */
    public static ActorRenderState checkpoint(long logicalTick, ActorFrame frame) {
        Objects.requireNonNull(frame, "frame");
        // Both ends are the same frame position, so renderPosition returns that position whatever
        // alpha is. The true flag makes later partial-tick updates no-ops.
        return new ActorRenderState(logicalTick, frame.position(), frame.position(), 1.0f, true);
    }

    public ActorVec3 renderPosition() {
        return ActorVec3.lerp(previousPosition, currentPosition, alpha);
    }

    public ActorRenderState withOfficialPartialTick(double officialPartialTick) {
        // Checkpoint states come back unchanged so a seek frame stays pinned while render time
        // advances.
        if (checkpoint) return this;
        if (!Double.isFinite(officialPartialTick)) throw new IllegalArgumentException("official partial tick must be finite");
        // Same fraction rule as tickWindow; logicalTick is kept from creation and is not
        // recomputed from the new partial tick.
        double fraction = officialPartialTick - Math.floor(officialPartialTick);
        return new ActorRenderState(logicalTick, previousPosition, currentPosition, (float) Math.max(0.0d, Math.min(1.0d, fraction)), false);
    }

}
