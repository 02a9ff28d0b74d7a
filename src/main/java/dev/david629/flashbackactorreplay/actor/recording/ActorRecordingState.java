/*
 * Lists the lifecycle stages, from idle through preview, reset, countdown and capture to saving.
 */
package dev.david629.flashbackactorreplay.actor.recording;

/** Deterministic actor-recording lifecycle states. */
public enum ActorRecordingState {
	INACTIVE,
	CONTROL_PREVIEW,
	RESETTING,
	COUNTDOWN,
	RECORDING,
	PAUSED,
	FINISHING
}
