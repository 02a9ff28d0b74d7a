/*
 * Pairs a lifecycle state with a countdown deadline in monotonic nanoseconds. The constructor
 * allows a deadline only in COUNTDOWN, where it must be non-negative, and requires NO_DEADLINE
 * (-1) in every other state, so of() cannot build a COUNTDOWN snapshot.
 */
package dev.david629.flashbackactorreplay.actor.recording;

import java.util.Objects;

/** Immutable recording session snapshot. */
public record ActorRecordingSnapshot(ActorRecordingState state, long countdownDeadlineNanos) {

	public static final long NO_DEADLINE = -1L;

	public ActorRecordingSnapshot {
		Objects.requireNonNull(state, "state");
		if (state == ActorRecordingState.COUNTDOWN) {
			if (countdownDeadlineNanos < 0) throw new IllegalArgumentException("COUNTDOWN requires a deadline");
		} else if (countdownDeadlineNanos != NO_DEADLINE) {
			throw new IllegalArgumentException("only COUNTDOWN may have a deadline");
		}
	}

	public static ActorRecordingSnapshot inactive() {
		return of(ActorRecordingState.INACTIVE);
	}

	public static ActorRecordingSnapshot of(ActorRecordingState state) {
		return new ActorRecordingSnapshot(state, NO_DEADLINE);
	}
}
