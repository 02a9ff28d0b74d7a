/*
 * Computes the next recording snapshot and the effect the caller should carry out, keeping no
 * state of its own; callers store the snapshot and pass each event with the current monotonic
 * time. The usual path is INACTIVE, CONTROL_PREVIEW, RESETTING, COUNTDOWN, RECORDING (toggling
 * with PAUSED), FINISHING and back to INACTIVE. An event that does not fit the current state
 * returns the same snapshot with NONE and accepted set to false, so callers must check accepted
 * before acting.
 */
package dev.david629.flashbackactorreplay.actor.recording;

import java.time.Duration;
import java.util.Objects;

/** Pure transition function for the actor-recording lifecycle. */
public final class ActorRecordingStateMachine {

	public static final Duration COUNTDOWN_DURATION = Duration.ofSeconds(5L);

	private ActorRecordingStateMachine() {
	}

	public static ActorRecordingTransition reduce(
			ActorRecordingSnapshot current,
			ActorRecordingEvent event,
			long monotonicNowNanos) {
		Objects.requireNonNull(current, "current");
		Objects.requireNonNull(event, "event");
		// Rejecting negative times keeps each computed deadline non-negative, as a COUNTDOWN
		// snapshot requires.
		if (monotonicNowNanos < 0) throw new IllegalArgumentException("monotonic time must not be negative");
		return switch (event) {
			case ENTER_CONTROL -> current.state() == ActorRecordingState.INACTIVE
					? accepted(ActorRecordingState.CONTROL_PREVIEW, ActorRecordingEffect.CAPTURE_CONTROL_CONTEXT)
					: ignored(current);
			case EXIT_CONTROL -> current.state() == ActorRecordingState.CONTROL_PREVIEW
					? accepted(ActorRecordingState.INACTIVE, ActorRecordingEffect.RESTORE_CONTROL_CONTEXT)
					: ignored(current);
			case RECORD_TOGGLE_PRESSED -> onRecordToggle(current);
			case FINISH_OR_CANCEL_PRESSED -> onFinishOrCancel(current);
			// The deadline is now plus five seconds, so a now of 1_000_000_000 gives
			// 6_000_000_000. addExact throws ArithmeticException instead of wrapping when now is
			// near Long.MAX_VALUE.
			case RESET_COMPLETE -> current.state() == ActorRecordingState.RESETTING
					? new ActorRecordingTransition(
					new ActorRecordingSnapshot(
							ActorRecordingState.COUNTDOWN,
							Math.addExact(monotonicNowNanos, COUNTDOWN_DURATION.toNanos())),
					ActorRecordingEffect.BEGIN_COUNTDOWN,
					true)
					: ignored(current);
			case RESET_FAILED -> current.state() == ActorRecordingState.RESETTING
					? accepted(ActorRecordingState.CONTROL_PREVIEW, ActorRecordingEffect.RECOVER_RESET_FAILURE)
					: ignored(current);
			// Capture starts only on a clock event at or after the deadline; no other event leads
			// to START_CAPTURE.
			case CLOCK_TICK -> onClock(current, monotonicNowNanos);
			case FINISH_COMPLETE -> current.state() == ActorRecordingState.FINISHING
					? accepted(ActorRecordingState.INACTIVE, ActorRecordingEffect.RESTORE_CONTROL_CONTEXT)
					: ignored(current);
			case FINISH_FAILED -> current.state() == ActorRecordingState.FINISHING
					? accepted(ActorRecordingState.CONTROL_PREVIEW, ActorRecordingEffect.REPORT_FINISH_FAILURE)
					: ignored(current);
		};
	}

	/** Remaining countdown seconds, rounded up and capped at five; zero outside COUNTDOWN. */
	public static int countdownSecondsRemaining(ActorRecordingSnapshot snapshot, long monotonicNowNanos) {
		Objects.requireNonNull(snapshot, "snapshot");
		if (snapshot.state() != ActorRecordingState.COUNTDOWN) return 0;
		// With a deadline of 6_000_000_000 and a now of 1_500_000_000, 4_500_000_000 ns remain,
		// which rounds up to 5. Past the deadline the remainder clamps to 0, which gives 0.
		long remaining = Math.max(0L, snapshot.countdownDeadlineNanos() - monotonicNowNanos);
		long second = Duration.ofSeconds(1L).toNanos();
		return (int) Math.min(5L, (remaining + second - 1L) / second);
	}

	private static ActorRecordingTransition onRecordToggle(ActorRecordingSnapshot current) {
		// A toggle starts a reset from preview, flips between RECORDING and PAUSED, and is ignored
		// in INACTIVE, RESETTING, COUNTDOWN and FINISHING.
		return switch (current.state()) {
			case CONTROL_PREVIEW -> accepted(ActorRecordingState.RESETTING, ActorRecordingEffect.REQUEST_REPLAY_RESET);
			case RECORDING -> accepted(ActorRecordingState.PAUSED, ActorRecordingEffect.PAUSE_CAPTURE);
			case PAUSED -> accepted(ActorRecordingState.RECORDING, ActorRecordingEffect.RESUME_CAPTURE);
			default -> ignored(current);
		};
	}

	private static ActorRecordingTransition onFinishOrCancel(ActorRecordingSnapshot current) {
		// RECORDING and PAUSED both go on to save, RESETTING and COUNTDOWN are cancelled back to
		// preview, and INACTIVE and FINISHING ignore the press.
		return switch (current.state()) {
			case CONTROL_PREVIEW -> accepted(ActorRecordingState.INACTIVE, ActorRecordingEffect.RESTORE_CONTROL_CONTEXT);
			case RECORDING, PAUSED -> accepted(ActorRecordingState.FINISHING, ActorRecordingEffect.FINISH_AND_SAVE);
			case RESETTING, COUNTDOWN -> accepted(
					ActorRecordingState.CONTROL_PREVIEW,
					ActorRecordingEffect.CANCEL_PENDING_OPERATION);
			default -> ignored(current);
		};
	}

	private static ActorRecordingTransition onClock(ActorRecordingSnapshot current, long nowNanos) {
		return current.state() == ActorRecordingState.COUNTDOWN && nowNanos >= current.countdownDeadlineNanos()
				? accepted(ActorRecordingState.RECORDING, ActorRecordingEffect.START_CAPTURE)
				: ignored(current);
	}

	private static ActorRecordingTransition accepted(ActorRecordingState state, ActorRecordingEffect effect) {
		// Accepted transitions built here never carry a deadline; only RESET_COMPLETE builds a
		// COUNTDOWN snapshot.
		return new ActorRecordingTransition(ActorRecordingSnapshot.of(state), effect, true);
	}

	private static ActorRecordingTransition ignored(ActorRecordingSnapshot current) {
		return new ActorRecordingTransition(current, ActorRecordingEffect.NONE, false);
	}
}
