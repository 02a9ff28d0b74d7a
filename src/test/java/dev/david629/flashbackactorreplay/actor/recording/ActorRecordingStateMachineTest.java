/*
 * Tests a pure reducer for the actor recording flow: each call to reduce takes a snapshot, an
 * event and a nanosecond clock value, and returns a transition holding the next snapshot, an
 * effect for the caller to carry out, and an accepted flag. The first test walks one full take
 * from entering control to saving, including the countdown timing. The second covers failures,
 * cancels, refused events and invalid clock input.
 */
package dev.david629.flashbackactorreplay.actor.recording;

import org.junit.jupiter.api.Test;

import static dev.david629.flashbackactorreplay.actor.recording.ActorRecordingEffect.*;
import static dev.david629.flashbackactorreplay.actor.recording.ActorRecordingEvent.*;
import static dev.david629.flashbackactorreplay.actor.recording.ActorRecordingState.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ActorRecordingStateMachineTest {
	/**
	 * Clock values passed to reduce are in nanoseconds, so this is one second.
	 */
	private static final long SECOND = 1_000_000_000L;

	/**
	 * Reduces one event, checks the resulting state and effect, and returns the new snapshot so
	 * calls can be chained through a scenario.
	 */
	private static ActorRecordingSnapshot step(ActorRecordingSnapshot from, ActorRecordingEvent event, long now,
			ActorRecordingState state, ActorRecordingEffect effect) {
		ActorRecordingTransition transition = ActorRecordingStateMachine.reduce(from, event, now);
		assertEquals(state, transition.snapshot().state(), event + " from " + from.state());
		assertEquals(effect, transition.effect(), event + " from " + from.state());
		// An event counts as accepted exactly when it yields an effect other than NONE.
		assertEquals(effect != NONE, transition.accepted());
		return transition.snapshot();
	}

	@Test
	void aTakeGoesFromControlThroughCountdownAndPauseToSaved() {
		ActorRecordingSnapshot s = ActorRecordingSnapshot.inactive();
		s = step(s, ENTER_CONTROL, 0, CONTROL_PREVIEW, CAPTURE_CONTROL_CONTEXT);
		s = step(s, RECORD_TOGGLE_PRESSED, 0, RESETTING, REQUEST_REPLAY_RESET);
		s = step(s, RESET_COMPLETE, 2 * SECOND, COUNTDOWN, BEGIN_COUNTDOWN);
		// The deadline is the reset-complete time plus a five-second countdown: 2 s + 5 s = 7 s.
		assertEquals(7 * SECOND, s.countdownDeadlineNanos());
		assertEquals(5, ActorRecordingStateMachine.countdownSecondsRemaining(s, 2 * SECOND));
		// Remaining seconds round up: 5 at the start, and still 1 a single nanosecond before the
		// deadline.
		assertEquals(1, ActorRecordingStateMachine.countdownSecondsRemaining(s, 7 * SECOND - 1));
		s = step(s, CLOCK_TICK, 7 * SECOND - 1, COUNTDOWN, NONE);
		// Capture starts on the first tick at or after the deadline, not before it.
		s = step(s, CLOCK_TICK, 7 * SECOND, RECORDING, START_CAPTURE);
		s = step(s, RECORD_TOGGLE_PRESSED, 8 * SECOND, PAUSED, PAUSE_CAPTURE);
		s = step(s, RECORD_TOGGLE_PRESSED, 9 * SECOND, RECORDING, RESUME_CAPTURE);
		s = step(s, FINISH_OR_CANCEL_PRESSED, 10 * SECOND, FINISHING, FINISH_AND_SAVE);
		step(s, FINISH_COMPLETE, 10 * SECOND, INACTIVE, RESTORE_CONTROL_CONTEXT);
	}

	@Test
	void failuresAndCancelsReturnToPreviewAndStrayEventsChangeNothing() {
		ActorRecordingSnapshot preview = ActorRecordingSnapshot.of(CONTROL_PREVIEW);
		step(ActorRecordingSnapshot.of(RESETTING), RESET_FAILED, 0, CONTROL_PREVIEW, RECOVER_RESET_FAILURE);
		step(ActorRecordingSnapshot.of(RESETTING), FINISH_OR_CANCEL_PRESSED, 0, CONTROL_PREVIEW, CANCEL_PENDING_OPERATION);
		step(new ActorRecordingSnapshot(COUNTDOWN, SECOND), FINISH_OR_CANCEL_PRESSED, 0, CONTROL_PREVIEW,
				CANCEL_PENDING_OPERATION);
		step(ActorRecordingSnapshot.of(FINISHING), FINISH_FAILED, 0, CONTROL_PREVIEW, REPORT_FINISH_FAILURE);
		step(preview, FINISH_OR_CANCEL_PRESSED, 0, INACTIVE, RESTORE_CONTROL_CONTEXT);
		step(preview, EXIT_CONTROL, 0, INACTIVE, RESTORE_CONTROL_CONTEXT);
		// Exit is refused while a take is running; a second finish press while saving is ignored.
		ActorRecordingSnapshot recording = ActorRecordingSnapshot.of(RECORDING);
		// A refused event returns the very same snapshot instance, not an equal copy.
		assertSame(recording, ActorRecordingStateMachine.reduce(recording, EXIT_CONTROL, 0).snapshot());
		for (ActorRecordingEvent event : new ActorRecordingEvent[] {FINISH_OR_CANCEL_PRESSED, RECORD_TOGGLE_PRESSED,
				ENTER_CONTROL, RESET_COMPLETE, CLOCK_TICK}) {
			// While finishing, each of these five events is ignored and the state stays FINISHING.
			ActorRecordingTransition ignored = ActorRecordingStateMachine.reduce(ActorRecordingSnapshot.of(FINISHING), event, 0);
			assertFalse(ignored.accepted());
			assertEquals(FINISHING, ignored.snapshot().state());
		}
		// Outside a countdown there is nothing left to count, so the result is 0.
		assertEquals(0, ActorRecordingStateMachine.countdownSecondsRemaining(recording, 0));
		// Adding the countdown length to Long.MAX_VALUE overflows, and the reducer throws instead
		// of wrapping to a negative deadline.
		assertThrows(ArithmeticException.class,
				() -> ActorRecordingStateMachine.reduce(ActorRecordingSnapshot.of(RESETTING), RESET_COMPLETE, Long.MAX_VALUE));
		// A negative clock value is rejected as an argument error.
		assertThrows(IllegalArgumentException.class, () -> ActorRecordingStateMachine.reduce(preview, CLOCK_TICK, -1));
	}
}
