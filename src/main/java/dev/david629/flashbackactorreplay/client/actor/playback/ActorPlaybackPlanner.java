/*
 * For each project actor, chooses a visibility by fixed precedence, the winning action clip that
 * covers the tick, a frame sampled from that clip, the swing progress and item-use ticks derived
 * from the frames, and an inventory merged from the frame, and packs these into a decision. sample
 * gathers the decisions into a plan in the order of project.actors(). Presence clips decide
 * visibility in the same way that action clips are chosen.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorHand;
import dev.david629.flashbackactorreplay.actor.ActorPresenceClip;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.project.FarpProject;
import dev.david629.flashbackactorreplay.project.ProjectActor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Samples per-actor playback decisions for a given partial tick. */
public final class ActorPlaybackPlanner {
    /**
     * Swing progress reaches 1 after six elapsed ticks.
     */
    private static final double HAND_SWING_TICKS = 6.0D;
    /**
     * max() with this order picks the latest start, then the earliest end, then the greatest id
     * string. At tick 12, [10,15) beats both [0,20) and [10,30).
     */
    private static final Comparator<ActorActionClip> CLIP_PRIORITY = Comparator
            .comparingLong((ActorActionClip clip) -> clip.range().startInclusive())
            .thenComparingLong(clip -> -clip.range().endExclusive())
            .thenComparing(clip -> clip.clipId().toString());
    private static final Comparator<ActorPresenceClip> PRESENCE_PRIORITY = Comparator
            .comparingLong((ActorPresenceClip clip) -> clip.range().startInclusive())
            .thenComparingLong(clip -> -clip.range().endExclusive())
            .thenComparing(clip -> clip.clipId().toString());

    private ActorPlaybackPlanner() {
    }

    public static ActorPlaybackPlan sample(final FarpProject project, final double officialPartialTick, final boolean exporting,
                                           final UUID authoritativelyControlledActor) {
        Objects.requireNonNull(project, "project");
        if (!Double.isFinite(officialPartialTick)) {
            throw new IllegalArgumentException("official partial tick must be finite");
        }
        final ArrayList<ActorPlaybackDecision> decisions = new ArrayList<>(project.actors().size());
        for (final ProjectActor actor : project.actors()) {
            decisions.add(sampleActor(actor, officialPartialTick, exporting, authoritativelyControlledActor));
        }
        return new ActorPlaybackPlan(officialPartialTick, exporting, decisions);
    }

    static ActorPlaybackDecision sampleActor(final ProjectActor actor, final double officialPartialTick,
                                             final boolean exporting, final UUID controlledActor) {
        final ActorDefinition definition = actor.definition();
        final ActorPlaybackVisibility visibility;
        // The precedence is controlled, then hidden, then excluded from export, then outside
        // presence; a null controlledActor means no actor is controlled.
        if (controlledActor != null && controlledActor.equals(definition.id())) {
            visibility = ActorPlaybackVisibility.AUTHORITATIVELY_CONTROLLED;
        } else if (!definition.visible()) {
            visibility = ActorPlaybackVisibility.ACTOR_HIDDEN;
        } else if (exporting && !definition.includedInExport()) {
            visibility = ActorPlaybackVisibility.EXCLUDED_FROM_EXPORT;
        } else if (!isPresent(actor, officialPartialTick)) {
            visibility = ActorPlaybackVisibility.OUTSIDE_PRESENCE;
        } else {
            visibility = ActorPlaybackVisibility.VISIBLE;
        }

        // Clip, frame, swing and inventory are worked out whatever the visibility, so non-visible
        // actors still carry them.
        final Optional<ActorActionClip> clip = definition.actionClips().stream()
                .filter(candidate -> candidate.range().contains(officialPartialTick))
                .max(CLIP_PRIORITY);
        // The frame can be empty even when a clip covers the tick, if the clip's sample returns
        // nothing.
        final Optional<ActorFrame> frame = clip.flatMap(candidate -> candidate.sample(officialPartialTick));
        final float swingProgress = swingProgress(clip, frame, officialPartialTick);
        final int itemUseTicks = stateElapsedTicks(clip, frame, officialPartialTick, false);
        // The idle transform takes its position from the cursor and its yaw and pitch from the
        // initial transform, not from the frame.
        return new ActorPlaybackDecision(actor, visibility, clip, frame,
                new ActorTransform(actor.cursorPosition(), definition.initialTransform().yaw(), definition.initialTransform().pitch()),
                ActorPlaybackInventory.merge(actor.inventory(), frame), swingProgress, itemUseTicks);
    }

    private static boolean isPresent(final ProjectActor actor, final double tick) {
        final List<ActorPresenceClip> clips = actor.definition().presenceClips();
        // An actor with no presence clips is always present; once it has any, a tick that none of
        // them covers means absent.
        if (clips.isEmpty()) {
            return true;
        }
        return clips.stream()
                .filter(clip -> clip.range().contains(tick))
                .max(PRESENCE_PRIORITY)
                .map(ActorPresenceClip::visible)
                .orElse(false);
    }

    static float swingProgress(final Optional<ActorActionClip> clip, final Optional<ActorFrame> frame,
                               final double tick) {
        if (frame.isEmpty() || !frame.orElseThrow().swinging()) {
            return 0.0F;
        }
        final int elapsedTicks = stateElapsedTicks(clip, frame, tick, true);
        // A swing that started at tick 10, sampled at 13.5, gives floor 3, and 3 / 6 is 0.5; from
        // six ticks on the value clamps to 1.
        return (float) Math.max(0.0D, Math.min(1.0D, elapsedTicks / HAND_SWING_TICKS));
    }

    /**
     * Scans the frames up to the tick for the latest point where the requested hand state switched
     * to the sampled hand, counting the first frame as a switch. It then returns the floored
     * distance from that frame, defaulting to the first frame's tick. Frames at 10 NONE, 11 MAIN
     * and 12 MAIN, sampled at 12.7, start at 11 and give 1.
     */
    static int stateElapsedTicks(final Optional<ActorActionClip> clip, final Optional<ActorFrame> frame,
                                 final double tick, final boolean swing) {
        if (clip.isEmpty() || frame.isEmpty()) {
            return 0;
        }
        final ActorFrame sampled = frame.orElseThrow();
        if ((swing ? sampled.swingHand() == ActorHand.NONE
                : sampled.itemUseHand() == ActorHand.NONE)) {
            return 0;
        }
        final List<ActorFrame> frames = clip.orElseThrow().frames();
        long startTick = frames.getFirst().tick();
        final ActorHand desired = swing ? sampled.swingHand() : sampled.itemUseHand();
        for (int index = 0; index < frames.size(); index++) {
            final ActorFrame candidate = frames.get(index);
            // The early break assumes frames are in ascending tick order.
            if (candidate.tick() > tick) {
                break;
            }
            final ActorHand state = swing ? candidate.swingHand() : candidate.itemUseHand();
            if (state == desired && (index == 0 || (swing ? frames.get(index - 1).swingHand()
                    : frames.get(index - 1).itemUseHand()) != desired)) {
                startTick = candidate.tick();
            }
        }
        // If the start frame lies after the tick, the elapsed time clamps to zero.
        final double elapsed = Math.max(0.0D, tick - startTick);
        // Elapsed values at or above Integer.MAX_VALUE give Integer.MAX_VALUE; smaller values are
        // floored.
        return elapsed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.floor(elapsed);
    }
}
