/*
 * Wraps a host so that only one actor at a time is activated on top of saved observer and camera
 * state, sampled by replay tick, and then undone. begin saves the observer, saves the camera,
 * activates the actor and binds the camera; end and close deactivate, restore the camera, then
 * restore the observer. All public methods except close synchronize on the instance, and close
 * calls the synchronized end. Fields are set only after begin fully succeeds, so a failed begin
 * leaves the context inactive.
 */
package dev.david629.flashbackactorreplay.actor.control;

import dev.david629.flashbackactorreplay.actor.ActorFrame;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Owns one authoritative actor context and always restores observer and camera
 * state in the opposite order from activation.
 */
public final class AuthoritativeActorContext<ObserverState, CameraState, ActorHandle> implements AutoCloseable {

	private final ActorControlHost<ObserverState, CameraState, ActorHandle> host;
	private UUID actorId;
	private ObserverState observerState;
	private CameraState cameraState;
	private ActorHandle actorHandle;

	public AuthoritativeActorContext(ActorControlHost<ObserverState, CameraState, ActorHandle> host) {
		this.host = Objects.requireNonNull(host, "host");
	}

	public synchronized void begin(UUID requestedActorId) {
		Objects.requireNonNull(requestedActorId, "requestedActorId");
		// Without this check a second begin would overwrite the saved state of the current actor,
		// and that state could never be restored.
		if (isActive()) throw new IllegalStateException("an authoritative actor is already active");
		ObserverState savedObserver = host.saveObserver();
		CameraState savedCamera;
		ActorHandle activated = null;
		try {
			savedCamera = host.saveCamera();
		} catch (RuntimeException failure) {
			restoreObserverAfterFailedBegin(savedObserver, failure);
			throw failure;
		}
		// If activation or binding fails, undo in reverse order: deactivate only if a handle was
		// returned, then restore the camera, then the observer. Restoration errors are suppressed
		// onto the original failure, which is rethrown.
		try {
			activated = Objects.requireNonNull(host.activateActor(requestedActorId), "activated actor handle");
			host.bindCamera(activated);
		} catch (RuntimeException failure) {
			if (activated != null) {
				ActorHandle failedActor = activated;
				runRestoration(() -> host.deactivateActor(failedActor), failure);
			}
			runRestoration(() -> host.restoreCamera(savedCamera), failure);
			runRestoration(() -> host.restoreObserver(savedObserver), failure);
			throw failure;
		}
		this.actorId = requestedActorId;
		this.observerState = savedObserver;
		this.cameraState = savedCamera;
		this.actorHandle = activated;
	}

	public synchronized ActorFrame sample(long officialReplayTick) {
		if (!isActive()) throw new IllegalStateException("no authoritative actor is active");
		return Objects.requireNonNull(host.sampleFrame(actorHandle, officialReplayTick), "sampled actor frame");
	}

	public synchronized boolean isActive() {
		return actorHandle != null;
	}

	public synchronized Optional<UUID> actorId() {
		return Optional.ofNullable(actorId);
	}

	public synchronized void end() {
		// Fields are cleared before any host call, so a throwing restoration still leaves the
		// context inactive, and a repeated end does nothing.
		if (!isActive()) return;
		ActorHandle activeActor = actorHandle;
		CameraState savedCamera = cameraState;
		ObserverState savedObserver = observerState;
		actorId = null;
		actorHandle = null;
		cameraState = null;
		observerState = null;
		RuntimeException failure = null;
		// Every step runs even when an earlier one throws; the first failure is thrown with later
		// ones suppressed.
		failure = runRestoration(() -> host.deactivateActor(activeActor), failure);
		failure = runRestoration(() -> host.restoreCamera(savedCamera), failure);
		failure = runRestoration(() -> host.restoreObserver(savedObserver), failure);
		if (failure != null) throw failure;
	}

	@Override
	public void close() {
		end();
	}

	private void restoreObserverAfterFailedBegin(ObserverState savedObserver, RuntimeException originalFailure) {
		runRestoration(() -> host.restoreObserver(savedObserver), originalFailure);
	}

	/**
	 * Returns currentFailure on success. On failure it returns the new exception if none was
	 * pending, or else adds it as suppressed to the pending one.
	 */
	private static RuntimeException runRestoration(Runnable operation, RuntimeException currentFailure) {
		try {
			operation.run();
			return currentFailure;
		} catch (RuntimeException restorationFailure) {
			if (currentFailure == null) return restorationFailure;
			currentFailure.addSuppressed(restorationFailure);
			return currentFailure;
		}
	}
}
