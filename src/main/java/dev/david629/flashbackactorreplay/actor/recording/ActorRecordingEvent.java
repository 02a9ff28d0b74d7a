package dev.david629.flashbackactorreplay.actor.recording;

/** Input accepted by the deterministic recording reducer. */
public enum ActorRecordingEvent {
	ENTER_CONTROL,
	EXIT_CONTROL,
	RECORD_TOGGLE_PRESSED,
	FINISH_OR_CANCEL_PRESSED,
	RESET_COMPLETE,
	RESET_FAILED,
	/**
	 * Acts only in COUNTDOWN, once the deadline has been reached.
	 */
	CLOCK_TICK,
	FINISH_COMPLETE,
	FINISH_FAILED
}
