/*
 * Declares what an authoritative actor context needs from its host: saving observer and camera
 * state, activating and binding an actor, sampling frames by replay tick, then deactivating and
 * restoring.
 */
package dev.david629.flashbackactorreplay.actor.control;

import dev.david629.flashbackactorreplay.actor.ActorFrame;

import java.util.UUID;

/** Low-level operations needed for authoritative replay control. */
public interface ActorControlHost<ObserverState, CameraState, ActorHandle> {

	ObserverState saveObserver();

	CameraState saveCamera();

	ActorHandle activateActor(UUID selectedActorId);

	void bindCamera(ActorHandle actor);

	ActorFrame sampleFrame(ActorHandle actor, long officialReplayTick);

	void deactivateActor(ActorHandle actor);

	void restoreCamera(CameraState state);

	void restoreObserver(ObserverState state);
}
