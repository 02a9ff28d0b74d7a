package dev.david629.flashbackactorreplay.actor.recording;

/** Side effect requested by an accepted recording transition. */
public enum ActorRecordingEffect {
	/**
	 * NONE comes only with ignored events; every accepted transition carries another effect.
	 */
	NONE,
	CAPTURE_CONTROL_CONTEXT,
	RESTORE_CONTROL_CONTEXT,
	REQUEST_REPLAY_RESET,
	BEGIN_COUNTDOWN,
	START_CAPTURE,
	PAUSE_CAPTURE,
	RESUME_CAPTURE,
	FINISH_AND_SAVE,
	CANCEL_PENDING_OPERATION,
	RECOVER_RESET_FAILURE,
	REPORT_FINISH_FAILURE
}
