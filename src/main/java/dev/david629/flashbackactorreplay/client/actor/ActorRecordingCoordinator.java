/*
 * Runs a client-side actor control and recording session. Public entry points and the per-tick
 * loop feed events to ActorRecordingStateMachine, and each accepted transition's effect is carried
 * out against the replay bridge, the control host and the authoritative context. Before a
 * countdown, a reset attempt seeks the replay back to the tick where control began and waits for
 * an official completion signal or a stable position. While recording, each new replay tick is
 * sampled into capturedFrames. Short gaps are interpolated and larger jumps pause recording.
 * Finishing turns the frames into an ActorActionClip, adds it to the actor's definition and stores
 * it through ProjectSession; the replay's pause state and speed are saved on entry and restored on
 * exit, cancel, close or abort.
 */
package dev.david629.flashbackactorreplay.client.actor;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.TickRange;
import dev.david629.flashbackactorreplay.actor.control.AuthoritativeActorContext;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingEffect;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingEvent;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingSnapshot;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingState;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingStateMachine;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingTransition;
import dev.david629.flashbackactorreplay.bridge.CompatibilityStatus;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.bridge.OfficialSeekCompletion;
import dev.david629.flashbackactorreplay.bridge.ReplayServerIdentity;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorRuntimeSnapshot;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.client.session.ReplaySessionId;
import dev.david629.flashbackactorreplay.project.ProjectActor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_310;

public final class ActorRecordingCoordinator implements AutoCloseable {
	/**
	 * Largest tick gap that is bridged by interpolation. With the last capture at 100, tick 105
	 * adds four interpolated frames plus the sample, while tick 106 pauses recording and seeks
	 * back to 100.
	 */
	private static final long MAX_INTERPOLATED_TICK_STEP = 5L;
	private final FlashbackBridge bridge;
	private final ProjectSession projectSession;
	private final class_310 client;
	private final Supplier<Optional<ReplaySessionId>> replaySessionId;
	private final MinecraftActorControlHost host;
	private final AuthoritativeActorContext<ObserverSnapshot, class_1297, MinecraftActorHandle> context;
	/**
	 * One frame per tick in strictly increasing tick order since START_CAPTURE; cleared on start,
	 * restore, close and abort.
	 */
	private final ArrayList<ActorFrame> capturedFrames = new ArrayList<ActorFrame>();
	private ActorRecordingSnapshot snapshot = ActorRecordingSnapshot.inactive();
	private ProjectActor selectedActor;
	private ActorRuntimeSnapshot selectedRuntime;
	/**
	 * Replay tick at enterControl, clamped to at least 0. The reset seeks here, and the preview
	 * start frame is sampled at this tick.
	 */
	private int resetTargetTick;
	/**
	 * Id of the tracked seek in flight, or OfficialSeekCompletion.NO_REQUEST; cancelResetSeek
	 * cancels it and clears it.
	 */
	private long resetSeekRequest;
	private ActorResetAttempt resetAttempt;
	/**
	 * -1 means nothing has been captured yet, which turns off both gap checks in
	 * captureCurrentFrame.
	 */
	private long lastCapturedTick = -1L;
	private ActorFrame previewStartFrame;
	private ActorFrame pausedFrame;
	private boolean savedReplayPaused = true;
	private float savedReplaySpeed = 20.0f;
	/**
	 * Guards restoreReplayTransport so the saved pause state and speed are applied only after
	 * captureReplayTransport has filled them.
	 */
	private boolean transportCaptured;
	private String diagnostic = "No actor control is active";
	private ActorOperationFailure lastOperationFailure = ActorOperationFailure.NONE;
	/**
	 * Grows by one per recorded failure, so a caller can tell a new failure apart even when the
	 * same ActorOperationFailure kind repeats.
	 */
	private long failureSequence;

	public ActorRecordingCoordinator(
		FlashbackBridge bridge,
		ProjectSession projectSession,
		class_310 client,
		Supplier<Optional<ReplaySessionId>> replaySessionId
	) {
		this.bridge = bridge;
		this.projectSession = projectSession;
		this.client = client;
		this.replaySessionId = replaySessionId;
		this.host = new MinecraftActorControlHost(client, bridge);
		// The context wraps the same host that this class drives directly, so both act on one
		// controlled actor.
		this.context = new AuthoritativeActorContext<>(this.host);
	}

	public ActorRecordingState state() {
		return this.snapshot.state();
	}

	public String diagnostic() {
		return this.diagnostic;
	}

	public ActorOperationFailure lastOperationFailure() {
		return this.lastOperationFailure;
	}

	public long failureSequence() {
		return this.failureSequence;
	}

	public Optional<UUID> resetAttemptId() {
		return this.resetAttempt == null ? Optional.empty() : Optional.of(this.resetAttempt.recordingAttemptId());
	}

	public Optional<UUID> activeActorId() {
		return this.selectedActor == null ? Optional.empty() : Optional.of(this.selectedActor.definition().id());
	}

	public Optional<ProjectActor> activeActor() {
		return Optional.ofNullable(this.selectedActor);
	}

	/**
	 * Needs both a selected actor and a state other than INACTIVE; either alone is not enough.
	 */
	public boolean isControlActive() {
		return this.selectedActor != null && this.snapshot.state() != ActorRecordingState.INACTIVE;
	}

	/**
	 * Throws unless an actor is selected and the context is active. The project session is updated
	 * first, so if replaceActor throws, the local reference and the host inventory stay unchanged.
	 */
	public void updateActiveInventory(ActorInventory inventory) throws IOException {
		if (this.selectedActor == null || !this.context.isActive()) {
			throw new IOException("No actor control is active");
		}

		ProjectActor replacement = new ProjectActor(
			this.selectedActor.definition(),
			this.selectedActor.skin(),
			inventory,
			this.selectedActor.cursorPosition()
		);
		this.projectSession.replaceActor(replacement);
		this.selectedActor = replacement;
		this.host.setInventory(inventory);
	}

	/**
	 * Null replacements and updates for any other actor id are ignored. The skin base directory is
	 * the project file's parent, or null when the session has no project path.
	 */
	public void actorDefinitionUpdated(ProjectActor replacement) {
		if (replacement == null
			|| this.selectedActor == null
			|| !this.selectedActor.definition().id().equals(replacement.definition().id())) {
			return;
		}

		this.selectedActor = replacement;
		this.host.updateSkin(replacement, this.projectSession.projectPath().map(Path::getParent).orElse(null));
	}

	public int countdownSeconds(long nowNanos) {
		return ActorRecordingStateMachine.countdownSecondsRemaining(this.snapshot, nowNanos);
	}

	/**
	 * Accepted only from INACTIVE with a ready runtime whose id matches the actor. The selection
	 * is stored before dispatch because CAPTURE_CONTROL_CONTEXT reads it, and it is rolled back if
	 * the event is rejected.
	 */
	public boolean enterControl(ProjectActor actor, ActorRuntimeSnapshot runtime) {
		if (this.snapshot.state() != ActorRecordingState.INACTIVE) {
			return false;
		}

		if (runtime == null || !runtime.ready() || !actor.definition().id().equals(runtime.actorId())) {
			return false;
		}

		this.selectedActor = actor;
		this.selectedRuntime = runtime;
		this.resetTargetTick = Math.max(0, this.bridge.currentTick());
		this.lastOperationFailure = ActorOperationFailure.NONE;
		boolean accepted = this.dispatch(ActorRecordingEvent.ENTER_CONTROL, System.nanoTime());
		if (!accepted) {
			this.selectedActor = null;
			this.selectedRuntime = null;
		}
		return accepted;
	}

	public void exitControl() {
		this.dispatch(ActorRecordingEvent.EXIT_CONTROL, System.nanoTime());
	}

	public boolean recordTogglePressed() {
		return this.dispatch(ActorRecordingEvent.RECORD_TOGGLE_PRESSED, System.nanoTime());
	}

	public boolean finishOrCancelPressed() {
		return this.dispatch(ActorRecordingEvent.FINISH_OR_CANCEL_PRESSED, System.nanoTime());
	}

	/**
	 * Any throwable from the tick is logged, its message becomes the diagnostic, and control is
	 * aborted, so the failure does not reach the caller's tick loop.
	 */
	public void tick(long nowNanos) {
		try {
			this.tickActive(nowNanos);
		} catch (Throwable throwable) {
			FlashbackActorReplay.LOGGER.warn(
				"Actor control tick failed safely; disabling the active control lease",
				throwable
			);
			this.diagnostic = throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
			this.safeAbortControl();
		}
	}

	private void tickActive(long nowNanos) {
		if (this.snapshot.state() == ActorRecordingState.INACTIVE) {
			return;
		}

		// A closed replay tears the whole session down through close rather than dispatching an
		// event.
		if (!this.bridge.isReplayOpen()) {
			this.close();
			return;
		}

		if (!this.host.isBoundToCurrentReplayPlayer()) {
			throw new IllegalStateException("Actor control authority is no longer bound to the current replay player");
		}

		// 仅预览和录制阶段响应玩家输入，其他阶段冻结演员
		if (this.snapshot.state() == ActorRecordingState.CONTROL_PREVIEW
			|| this.snapshot.state() == ActorRecordingState.RECORDING) {
			this.host.setFrozen(false);
			this.host.tickInput();
		} else {
			this.host.setFrozen(true);
		}

		this.host.ensureCameraBound();
		// The reset is polled before CLOCK_TICK, so a RESET_COMPLETE or RESET_FAILED dispatched
		// inside it has already changed the state when the clock event is reduced.
		if (this.snapshot.state() == ActorRecordingState.RESETTING) {
			this.tickResetAttempt(nowNanos);
		}
		this.dispatch(ActorRecordingEvent.CLOCK_TICK, nowNanos);

		// The state is read again because the dispatches above can change it.
		if (this.snapshot.state() != ActorRecordingState.RECORDING) {
			return;
		}

		// Capturing can itself pause recording, which is why RECORDING is checked again in the
		// end-of-replay test. A totalTicks of 0 or less turns that test off.
		this.captureCurrentFrame(nowNanos);
		int totalTicks = this.bridge.totalTicks();
		if (totalTicks > 0 && this.bridge.currentTick() >= totalTicks && this.snapshot.state() == ActorRecordingState.RECORDING) {
			this.diagnostic = "Official replay ended; saving actor recording";
			this.dispatch(ActorRecordingEvent.FINISH_OR_CANCEL_PRESSED, nowNanos);
		}
	}

	/**
	 * A rejected event changes nothing and returns false. For an accepted one, the snapshot is
	 * replaced before perform so nested dispatches see the new state. If perform throws, the old
	 * snapshot is put back and then safeAbortControl resets everything to inactive.
	 */
	private boolean dispatch(ActorRecordingEvent event, long nowNanos) {
		ActorRecordingSnapshot previous = this.snapshot;
		ActorRecordingTransition transition = ActorRecordingStateMachine.reduce(this.snapshot, event, nowNanos);
		if (!transition.accepted()) {
			return false;
		}

		// Read before perform because RESTORE_CONTROL_CONTEXT clears selectedActor, and the
		// transition log must still name the actor.
		UUID transitionActorId = this.selectedActor == null ? null : this.selectedActor.definition().id();
		this.snapshot = transition.snapshot();
		try {
			this.perform(transition.effect(), nowNanos);
			if (previous.state() != this.snapshot.state()) {
				this.host.logControlTransition(
					transitionActorId,
					previous.state().name(),
					this.snapshot.state().name()
				);
			}
			return true;
		} catch (Throwable throwable) {
			this.snapshot = previous;
			FlashbackActorReplay.LOGGER.warn(
				"Actor control transition failed safely: {}",
				transition.effect(),
				throwable
			);
			this.diagnostic = throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
			this.safeAbortControl();
			return false;
		}
	}

	private void perform(ActorRecordingEffect effect, long nowNanos) {
		switch (effect) {
			case CAPTURE_CONTROL_CONTEXT -> {
				if (this.selectedActor == null || this.selectedRuntime == null || !this.selectedRuntime.ready()) {
					throw new IllegalStateException("No ready actor runtime was selected");
				}

				// The transport is saved before the actor is prepared, so any later restore
				// returns the replay to the speed and pause state it had before control began.
				this.captureReplayTransport();
				this.host.prepareActor(
					this.selectedActor,
					this.selectedRuntime,
					this.projectSession.projectPath().map(Path::getParent).orElse(null)
				);
				this.context.begin(this.selectedActor.definition().id());
				this.host.setInventory(this.selectedActor.inventory());
				this.host.setFrozen(false);
				this.diagnostic = "Actor control ready";
			}
			case RESTORE_CONTROL_CONTEXT -> {
				// Ends the context and returns the user's transport before the selection and all
				// captured frames are dropped.
				this.context.end();
				this.restoreReplayTransport();
				this.selectedActor = null;
				this.selectedRuntime = null;
				this.capturedFrames.clear();
				this.previewStartFrame = null;
				this.pausedFrame = null;
				this.diagnostic = "Actor control closed";
			}
			case REQUEST_REPLAY_RESET -> {
				// 采样重置目标 tick 的演员状态，作为录制起始帧
				this.previewStartFrame = this.context.sample(this.resetTargetTick);
				this.host.applyControlFrame(this.previewStartFrame);
				// A cancel restored the transport and cleared the capture, so it is taken again here.
				if (!this.transportCaptured) {
					this.captureReplayTransport();
				}
				this.bridge.setPlaybackSpeed(20.0f); // 重置期间使用正常速率
				this.bridge.pause();
				// beginResetAttempt throws when no session, ReplayServer identity or actor is
				// available; dispatch turns that into a full abort.
				this.beginResetAttempt(nowNanos);
				this.diagnostic = "Resetting official replay";
			}
			case BEGIN_COUNTDOWN -> {
				// The seek is cleared and the actor is put back on the start frame, frozen, while
				// the replay stays paused for the countdown.
				this.cancelResetSeek();
				this.resetAttempt = null;
				this.host.applyControlFrame(this.previewStartFrame);
				this.host.setFrozen(true);
				this.bridge.pause();
				this.diagnostic = "Actor recording countdown";
			}
			case START_CAPTURE -> {
				this.capturedFrames.clear();
				// Resetting to -1 makes the immediate capture below skip the gap checks. The
				// replay resumes only after that first frame, so the clip starts at the current
				// tick.
				this.lastCapturedTick = -1L;
				this.host.setFrozen(false);
				this.bridge.setPlaybackSpeed(20.0f); // 恢复正常倍速
				this.captureCurrentFrame(nowNanos); // 立即捕获起始帧
				this.bridge.resume();
				this.diagnostic = "Recording actor action";
			}
			case PAUSE_CAPTURE -> {
				// The clamp keeps the sample tick at 0 or above, the same as every other sample.
				this.pausedFrame = this.context.sample(Math.max(0, this.bridge.currentTick()));
				this.host.setFrozen(true);
				this.bridge.pause();
				this.diagnostic = "Actor recording paused";
			}
			case RESUME_CAPTURE -> {
				// lastCapturedTick is kept, so capture continues after the paused tick. If the
				// replay moved more than five ticks while paused, the next capture pauses again.
				this.pausedFrame = null;
				this.host.setFrozen(false);
				this.bridge.setPlaybackSpeed(20.0f); // 恢复录制倍速
				this.bridge.resume();
				this.diagnostic = "Recording actor action";
			}
			case FINISH_AND_SAVE -> this.finishAndSave(nowNanos);
			case CANCEL_PENDING_OPERATION -> {
				// The transport is restored here while control stays active; the actor is unfrozen
				// so the preview responds to input.
				this.cancelResetSeek();
				this.resetAttempt = null;
				this.host.setFrozen(false);
				this.restoreReplayTransport();
				this.diagnostic = "Actor recording cancelled";
			}
			case RECOVER_RESET_FAILURE -> {
				// The start frame is reapplied only if one was sampled. The replay is left paused
				// rather than restored, and the diagnostic set by failResetOperation is kept.
				this.cancelResetSeek();
				this.resetAttempt = null;
				if (this.previewStartFrame != null) {
					this.host.applyControlFrame(this.previewStartFrame);
				}
				this.host.setFrozen(false);
				this.bridge.pause();
			}
			// Also bumps failureSequence so the failed save is reported as a new failure.
			case REPORT_FINISH_FAILURE -> this.recordOperationFailure(
				ActorOperationFailure.FINISH_FAILED,
				"Unable to save actor recording"
			);
			default -> {
			}
		}
	}

	/**
	 * Any earlier seek is cancelled first. When the current tick is already within tolerance of
	 * the target, no seek is requested and resetSeekRequest stays NO_REQUEST. tickResetAttempt
	 * then relies on position stability.
	 */
	private void beginResetAttempt(long nowNanos) {
		this.requireClientThread();
		this.cancelResetSeek();
		ReplaySessionId session = this.replaySessionId.get()
			.orElseThrow(() -> new IllegalStateException("No active replay session for actor reset"));
		ReplayServerIdentity replayServer = this.bridge.replayServerIdentity()
			.orElseThrow(() -> new IllegalStateException("No ReplayServer identity for actor reset"));
		UUID actorId = this.selectedActor == null ? null : this.selectedActor.definition().id();
		if (actorId == null) {
			throw new IllegalStateException("No selected actor for reset");
		}

		int currentTick = Math.max(0, this.bridge.currentTick());
		this.resetAttempt = new ActorResetAttempt(
			UUID.randomUUID(),
			session.value(),
			actorId,
			replayServer,
			this.resetTargetTick,
			nowNanos
		);
		this.lastOperationFailure = ActorOperationFailure.NONE;
		boolean alreadySatisfied = ActorResetAttempt.withinTolerance(currentTick, this.resetTargetTick);
		if (!alreadySatisfied) {
			// A returned NO_REQUEST is logged below as requestAccepted=false unless the position
			// was already satisfied.
			this.resetSeekRequest = this.bridge.requestTrackedSeek(this.resetTargetTick);
		}
		FlashbackActorReplay.LOGGER.info(
			"[Flashback Actor Replay/ActorReset] event=START recordingAttemptId={} sessionId={} actorUuid={} currentTick={} targetTick={} replayServer={} clientLevel={} bridgeState={}",
			this.resetAttempt.recordingAttemptId(),
			this.resetAttempt.sessionId(),
			actorId,
			currentTick,
			this.resetTargetTick,
			replayServer.diagnosticName(),
			this.levelDiagnostic(),
			this.bridge.status()
		);
		FlashbackActorReplay.LOGGER.info(
			"[Flashback Actor Replay/ActorReset] event=SEEK_REQUESTED recordingAttemptId={} targetTick={} requestAccepted={} requestId={} positionAlreadySatisfied={}",
			this.resetAttempt.recordingAttemptId(),
			this.resetTargetTick,
			alreadySatisfied || this.resetSeekRequest != OfficialSeekCompletion.NO_REQUEST,
			this.resetSeekRequest,
			alreadySatisfied
		);
	}

	/**
	 * Polled each tick while RESETTING. The completion signal for a request is consumed here, so
	 * the request id is cleared at once and is not polled again.
	 */
	private void tickResetAttempt(long nowNanos) {
		this.requireClientThread();
		ActorResetAttempt attempt = this.resetAttempt;
		if (attempt == null) {
			this.failResetOperation(
				ActorOperationFailure.RECORDING_START_FAILED,
				nowNanos,
				"Actor reset attempt was not initialized"
			);
			return;
		}

		int currentTick = Math.max(0, this.bridge.currentTick());
		boolean officialCompletion = this.resetSeekRequest != OfficialSeekCompletion.NO_REQUEST
			&& this.bridge.consumeTrackedSeekCompletion(this.resetSeekRequest);
		if (officialCompletion) {
			this.resetSeekRequest = OfficialSeekCompletion.NO_REQUEST;
		}

		UUID currentSession = this.replaySessionId.get().map(ReplaySessionId::value).orElse(null);
		ReplayServerIdentity currentServer = this.bridge.replayServerIdentity().orElse(null);
		// The level counts as ready only when all three client values are non-null.
		boolean levelReady = this.client.field_1687 != null
			&& this.client.field_1724 != null
			&& this.client.method_1562() != null;
		// The attempt judges the session, server identity, open replay, level readiness, tick and
		// completion signal, and returns one result that is handled below.
		ActorResetAttempt.Result result = attempt.observe(
			nowNanos,
			currentSession,
			currentServer,
			this.bridge.isReplayOpen(),
			levelReady,
			currentTick,
			officialCompletion
		);
		switch (result) {
			case COMPLETE_OFFICIAL_SIGNAL, COMPLETE_STABLE_POSITION -> {
				// Seek and attempt are cleared before RESET_COMPLETE, so BEGIN_COUNTDOWN finds
				// nothing left to cancel.
				this.cancelResetSeek();
				this.resetAttempt = null;
				FlashbackActorReplay.LOGGER.info(
					"[Flashback Actor Replay/ActorReset] event=COMPLETE recordingAttemptId={} elapsedMs={} resultTick={} completion={} nextState=COUNTDOWN",
					attempt.recordingAttemptId(),
					attempt.elapsedMillis(nowNanos),
					currentTick,
					result
				);
				this.dispatch(ActorRecordingEvent.RESET_COMPLETE, nowNanos);
			}
			case SESSION_CHANGED -> this.failResetOperation(
				ActorOperationFailure.SESSION_CHANGED_DURING_RESET,
				nowNanos,
				"Replay session changed while resetting actor recording"
			);
			case TIMED_OUT -> this.failResetOperation(
				ActorOperationFailure.SEEK_TIMEOUT,
				nowNanos,
				"Unable to reset the replay to the actor recording start point. Please try again."
			);
			case WAITING -> {
				// With no seek pending and the tick still outside tolerance, nothing will move the
				// replay to the target. The reset fails now instead of waiting for the timeout.
				if (this.resetSeekRequest == OfficialSeekCompletion.NO_REQUEST
					&& !ActorResetAttempt.withinTolerance(currentTick, this.resetTargetTick)) {
					this.failResetOperation(
						ActorOperationFailure.SEEK_REQUEST_REJECTED,
						nowNanos,
						"Official replay rejected the actor reset seek request"
					);
					return;
				}

				// Waiting logs are throttled by the attempt itself.
				if (attempt.shouldLogWaiting(nowNanos)) {
					FlashbackActorReplay.LOGGER.info(
						"[Flashback Actor Replay/ActorReset] event=WAITING recordingAttemptId={} elapsedMs={} currentTick={} targetTick={} replayServerSame={} levelReady={} playerType={} cameraType={} playbackPaused={} seekInProgress={} stableClientTicks={}",
						attempt.recordingAttemptId(),
						attempt.elapsedMillis(nowNanos),
						currentTick,
						this.resetTargetTick,
						attempt.replayServer().equals(currentServer),
						levelReady,
						this.client.field_1724 == null ? "none" : this.client.field_1724.getClass().getSimpleName(),
						this.client.method_1560() == null ? "none" : this.client.method_1560().getClass().getSimpleName(),
						this.bridge.isPaused(),
						this.resetSeekRequest != OfficialSeekCompletion.NO_REQUEST,
						attempt.stableClientTicks()
					);
				}
			}
			default -> {
			}
		}
	}

	/**
	 * The state is logged before anything is cleared; sessionStillActive is false when there is no
	 * attempt. Then the seek and attempt are dropped, the failure and message are recorded, and
	 * RESET_FAILED is dispatched, which the log reports as falling back to CONTROL_PREVIEW.
	 */
	private void failResetOperation(ActorOperationFailure failure, long nowNanos, String message) {
		ActorResetAttempt attempt = this.resetAttempt;
		UUID currentSession = this.replaySessionId.get().map(ReplaySessionId::value).orElse(null);
		ReplayServerIdentity currentServer = this.bridge.replayServerIdentity().orElse(null);
		boolean sessionStillActive = attempt != null
			&& this.bridge.isReplayOpen()
			&& attempt.sessionId().equals(currentSession)
			&& attempt.replayServer().equals(currentServer);
		int currentTick = Math.max(0, this.bridge.currentTick());
		long elapsed = attempt == null ? 0L : attempt.elapsedMillis(nowNanos);
		// Only a seek timeout is logged as TIMEOUT; every other failure logs as FAILED.
		String event = failure == ActorOperationFailure.SEEK_TIMEOUT ? "TIMEOUT" : "FAILED";
		FlashbackActorReplay.LOGGER.warn(
			"[Flashback Actor Replay/ActorReset] event={} recordingAttemptId={} elapsedMs={} currentTick={} targetTick={} failure={} sessionStillActive={} bridgeStillAvailable={} fallback=CONTROL_PREVIEW",
			event,
			attempt == null ? "none" : attempt.recordingAttemptId(),
			elapsed,
			currentTick,
			this.resetTargetTick,
			failure,
			sessionStillActive,
			this.bridge.status() == CompatibilityStatus.AVAILABLE
		);
		this.cancelResetSeek();
		this.resetAttempt = null;
		this.recordOperationFailure(failure, message);
		this.dispatch(ActorRecordingEvent.RESET_FAILED, nowNanos);
	}

	private void recordOperationFailure(ActorOperationFailure failure, String message) {
		this.lastOperationFailure = failure;
		this.failureSequence++;
		this.diagnostic = message;
	}

	/**
	 * Returns "pending" while the value is null. Otherwise it returns the key string plus the
	 * identity hash in hex, so two distinct objects with the same key can be told apart in logs.
	 */
	private String levelDiagnostic() {
		return this.client.field_1687 == null
			? "pending"
			: String.valueOf(this.client.field_1687.method_27983().method_29177())
				+ "@" + Integer.toHexString(System.identityHashCode(this.client.field_1687));
	}

	private void requireClientThread() {
		if (!this.client.method_18854()) {
			throw new IllegalStateException("Actor recording state must be changed on the Minecraft client thread");
		}
	}

	/**
	 * Ticks at or below the last capture are skipped, for example while the replay is paused or
	 * has moved back. Example: last 10, tick 13 gives interpolated frames 11 and 12 between the
	 * previous frame and the new sample, then 13. Last 10, tick 16 is a gap of 6, which pauses
	 * instead.
	 */
	private void captureCurrentFrame(long nowNanos) {
		long tick = Math.max(0, this.bridge.currentTick());
		if (!this.context.isActive()) {
			return;
		}

		if (tick <= this.lastCapturedTick) {
			return;
		}

		if (this.lastCapturedTick >= 0L && tick - this.lastCapturedTick > MAX_INTERPOLATED_TICK_STEP) {
			this.bridge.pause();
			// The seek takes an int, so the long tick is capped at Integer.MAX_VALUE before the
			// cast.
			this.bridge.seek((int)Math.min(Integer.MAX_VALUE, this.lastCapturedTick));
			this.host.setFrozen(true);
			this.diagnostic = "Replay seek or skipped tick rejected while recording; recording paused";
			// Dispatches the record toggle so the state machine leaves RECORDING as though the
			// user had pressed it. Nothing is sampled for this tick.
			this.dispatch(ActorRecordingEvent.RECORD_TOGGLE_PRESSED, nowNanos);
			return;
		}

		ActorFrame frame = this.context.sample(tick);
		if (this.lastCapturedTick >= 0L && tick > this.lastCapturedTick + 1L) {
			ActorFrame previous = this.capturedFrames.getLast();
			// 对缺失的 tick 插值补帧，缓解客户端卡顿导致的片段断裂
			for (long missing = this.lastCapturedTick + 1L; missing < tick; missing++) {
				this.capturedFrames.add(ActorFrame.interpolate(previous, frame, missing));
			}

			this.diagnostic = "Recording actor action; a short client stall was interpolated";
		}

		this.capturedFrames.add(frame);
		this.lastCapturedTick = tick;
	}

	/**
	 * The replay is paused first so no tick passes while saving. Any exception, including an empty
	 * recording or addExact overflow, is logged and becomes FINISH_FAILED.
	 */
	private void finishAndSave(long nowNanos) {
		this.bridge.pause();
		try {
			if (this.selectedActor == null || this.capturedFrames.isEmpty()) {
				throw new IOException("Actor recording contains no frames");
			}

			long start = this.capturedFrames.getFirst().tick();
			// The end is exclusive: frames at ticks 100 to 149 give TickRange(100, 150) and a
			// logged duration of 50.
			long end = Math.addExact(this.capturedFrames.getLast().tick(), 1L);
			ActorActionClip clip = new ActorActionClip(
				UUID.randomUUID(),
				this.selectedActor.definition().id(),
				new TickRange(start, end),
				List.copyOf(this.capturedFrames)
			);
			ActorDefinition source = this.selectedActor.definition();
			// Existing clips are copied and the new one is appended; the definition is rebuilt
			// with every other field unchanged.
			ArrayList<ActorActionClip> clips = new ArrayList<ActorActionClip>(source.actionClips());
			clips.add(clip);
			ActorDefinition replacementDefinition = new ActorDefinition(
				source.id(),
				source.name(),
				source.skinReference(),
				source.initialTransform(),
				source.presenceClips(),
				clips,
				source.visible(),
				source.includedInExport()
			);
			ProjectActor replacement = new ProjectActor(
				replacementDefinition,
				this.selectedActor.skin(),
				this.selectedActor.inventory(),
				this.selectedActor.cursorPosition()
			);
			// FINISH_COMPLETE is dispatched only after the project session accepted the
			// replacement, so a failure there takes the FINISH_FAILED path.
			this.projectSession.replaceActor(replacement);
			this.selectedActor = replacement;
			FlashbackActorReplay.LOGGER.info(
				"[Flashback Actor Replay/action clip] actorUuid={} clipId={} startTick={} endTick={} duration={} trackFound=true clipInserted=true timelineRefreshed=true projectSaved=true",
				source.id(),
				clip.clipId(),
				start,
				end,
				end - start
			);
			this.diagnostic = "Actor recording saved";
			this.dispatch(ActorRecordingEvent.FINISH_COMPLETE, nowNanos);
		} catch (Exception exception) {
			FlashbackActorReplay.LOGGER.warn("Unable to finalize actor recording", exception);
			this.diagnostic = exception.getMessage() == null ? exception.toString() : exception.getMessage();
			this.dispatch(ActorRecordingEvent.FINISH_FAILED, nowNanos);
		}
	}

	@Override
	public void close() {
		// A context close failure is only logged, so the transport is still restored. If the
		// restore throws, the finally block still clears every reference and returns the state to
		// inactive before the exception leaves.
		try {
			this.cancelResetSeek();
			try {
				this.context.close();
			} catch (Throwable throwable) {
				FlashbackActorReplay.LOGGER.warn(
					"Unable to restore actor control context cleanly",
					throwable
				);
			}

			this.restoreReplayTransport();
		} finally {
			// 无论恢复是否成功，都要清理引用，防止资源残留
			this.selectedActor = null;
			this.selectedRuntime = null;
			this.resetAttempt = null;
			this.capturedFrames.clear();
			this.previewStartFrame = null;
			this.pausedFrame = null;
			this.snapshot = ActorRecordingSnapshot.inactive();
			this.lastOperationFailure = ActorOperationFailure.NONE;
			this.diagnostic = "Actor control closed";
		}
	}

	/**
	 * Overwrites any earlier saved values with the replay's current pause state and speed.
	 */
	private void captureReplayTransport() {
		this.savedReplayPaused = this.bridge.isPaused();
		this.savedReplaySpeed = this.bridge.playbackSpeed();
		this.transportCaptured = true;
	}

	/**
	 * Runs at most once per capture. transportCaptured is set by CAPTURE_CONTROL_CONTEXT, and again
	 * by REQUEST_REPLAY_RESET after a cancel restored it, and cleared here, so the repeated calls
	 * from cancel, close and abort do not overwrite the user's replay speed or pause state twice.
	 */
	private void restoreReplayTransport() {
		if (!this.transportCaptured) {
			return;
		}

		this.transportCaptured = false;
		this.bridge.setPlaybackSpeed(this.savedReplaySpeed);
		if (this.savedReplayPaused) {
			this.bridge.pause();
		} else {
			this.bridge.resume();
		}
	}

	/**
	 * Same teardown as close, but restore failures are swallowed. The diagnostic and
	 * lastOperationFailure are kept so the reason for the abort stays visible.
	 */
	private void safeAbortControl() {
		this.cancelResetSeek();
		try {
			this.context.close();
		} catch (Throwable suppressed) {
			FlashbackActorReplay.LOGGER.warn("Actor control cleanup also failed", suppressed);
		}

		try {
			this.restoreReplayTransport();
		} catch (Throwable suppressed) {
			FlashbackActorReplay.LOGGER.warn("Replay transport cleanup also failed", suppressed);
		}

		this.selectedActor = null;
		this.selectedRuntime = null;
		this.resetAttempt = null;
		this.capturedFrames.clear();
		this.previewStartFrame = null;
		this.pausedFrame = null;
		this.snapshot = ActorRecordingSnapshot.inactive();
	}

	/**
	 * A no-op when nothing is pending; otherwise the tracked seek is cancelled and the id is
	 * cleared so it is not cancelled twice.
	 */
	private void cancelResetSeek() {
		if (this.resetSeekRequest == OfficialSeekCompletion.NO_REQUEST) {
			return;
		}

		this.bridge.cancelTrackedSeek(this.resetSeekRequest);
		this.resetSeekRequest = OfficialSeekCompletion.NO_REQUEST;
	}
}
