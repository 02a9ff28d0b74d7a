package dev.david629.flashbackactorreplay.actor.recording;

import java.util.Objects;

/** Transition result including whether the input was accepted. */
public record ActorRecordingTransition(
		ActorRecordingSnapshot snapshot,
		ActorRecordingEffect effect,
		boolean accepted) {

	/**
	 * In ActorRecordingStateMachine, accepted false always comes with the unchanged input snapshot
	 * and NONE.
	 */
	public ActorRecordingTransition {
		Objects.requireNonNull(snapshot, "snapshot");
		Objects.requireNonNull(effect, "effect");
	}
}
