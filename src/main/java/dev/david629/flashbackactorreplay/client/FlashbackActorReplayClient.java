/*
 * Connects the addon's client side to an official Flashback replay and runs it tick by tick.
 * onInitializeClient loads config and language, starts the bridge, builds the project, recording,
 * playback, audio and marker coordinators, registers four key bindings, and hooks client ticks,
 * world rendering and shutdown. Each end tick asks the ReplaySessionTracker whether a replay is
 * active, binds or tears down the addon project to match, and then drives recording, the hand-off
 * of actor control, audio and shortcuts. Outside hooks reach the public methods through the static
 * instance(). cleanupReplayResources tears down replay-scoped state on replay opening, replay
 * closing, bridge loss and client stop.
 */
package dev.david629.flashbackactorreplay.client;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingState;
import dev.david629.flashbackactorreplay.audio.AudioFileType;
import dev.david629.flashbackactorreplay.bridge.CompatibilityStatus;
import dev.david629.flashbackactorreplay.bridge.Flashback1211Adapter;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.actor.ActorCursorWorldRenderer;
import dev.david629.flashbackactorreplay.client.actor.ActorOperationFailure;
import dev.david629.flashbackactorreplay.client.actor.ActorRecordingCoordinator;
import dev.david629.flashbackactorreplay.client.actor.compat.ActorAnimationCompatibilityManager;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorPlaybackRuntime;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorRuntimeSnapshot;
import dev.david629.flashbackactorreplay.client.audio.AudioSessionCoordinator;
import dev.david629.flashbackactorreplay.client.inventory.ActorCreativeInventoryScreen;
import dev.david629.flashbackactorreplay.client.inventory.ActorInventoryAccess;
import dev.david629.flashbackactorreplay.client.inventory.ActorInventoryScreenLabels;
import dev.david629.flashbackactorreplay.client.marker.MarkerSessionCoordinator;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.client.session.ReplaySessionId;
import dev.david629.flashbackactorreplay.client.session.ReplaySessionState;
import dev.david629.flashbackactorreplay.client.session.ReplaySessionTracker;
import dev.david629.flashbackactorreplay.client.timeline.OfficialTimelineGeometry;
import dev.david629.flashbackactorreplay.config.AddonConfig;
import dev.david629.flashbackactorreplay.config.AddonConfigStore;
import dev.david629.flashbackactorreplay.lang.AddonLanguage;
import dev.david629.flashbackactorreplay.lang.AddonLanguageManager;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.ui.ActorReplayUi;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_7225;

/** Registers client-only resources, configuration, official Flashback adaptation, controls and UI. */
public final class FlashbackActorReplayClient implements ClientModInitializer {
    /**
     * Set in onInitializeClient and cleared in close, so instance() is empty before initialization
     * and after shutdown.
     */
    private static FlashbackActorReplayClient instance;

    /**
     * Built at construction rather than in onInitializeClient, so bridge() and close() never see
     * it null.
     */
    private final FlashbackBridge bridge = new Flashback1211Adapter();
    /**
     * Holds the current replay session id and path, and turns each tick's observations into the
     * decisions that maintainReplayLifecycle acts on.
     */
    private final ReplaySessionTracker replaySessions = new ReplaySessionTracker(400);

    /**
     * These stay null until onInitializeClient runs, which is why the UI forwarding methods and
     * cleanupReplayResources check them before use.
     */
    private AddonConfigStore configStore;
    private AddonLanguageManager language;
    private ActorReplayUi ui;
    private ProjectSession projectSession;
    private ActorRecordingCoordinator actorRecording;
    private AudioSessionCoordinator audioSession;
    private MarkerSessionCoordinator markerSession;
    private ActorPlaybackRuntime actorPlayback;

    /**
     * Registered in onInitializeClient; recordBindingName and finishBindingName return an empty
     * string while these are still null.
     */
    private class_304 recordKey;
    private class_304 finishKey;
    private class_304 openKey;
    private class_304 addActorKey;
    /**
     * Holds the state and countdown that announceRecordingState last acted on, so it only shows a
     * message when one of them changes; -1 means no countdown has been shown yet.
     */
    private ActorRecordingState announcedState = ActorRecordingState.INACTIVE;
    private int announcedCountdown = -1;
    /**
     * Compared with the coordinator's failureSequence, so each new failure is shown once however
     * many ticks pass.
     */
    private long announcedFailureSequence;
    /**
     * Count ticks spent with a replay active and with an export running; validateHookHeartbeat
     * resets each to 0 as soon as its condition is false.
     */
    private int replayHookWaitTicks;
    private int exportHookWaitTicks;
    /**
     * Set by the inventory access's disableForSession and cleared by addActor, enterActorControl
     * and replay cleanup; while set, openActorInventory does nothing.
     */
    private boolean actorInventoryDisabled;
    /**
     * The actor that playback gave authoritative control to, as of the last tick; tick compares it
     * with the current active actor to end that control once it moves away.
     */
    private UUID previouslyControlledActor;

    /** Returns the initialized client addon once Fabric has loaded the entrypoint. */
    public static Optional<FlashbackActorReplayClient> instance() {
        return Optional.ofNullable(instance);
    }

    /**
     * Order matters: the config is loaded before the language manager, which takes its code from
     * it, and the bridge is initialized before the coordinators that take it. The recording
     * coordinator gets replaySessions::currentSessionId rather than a value, so it can read the
     * live session id later.
     */
    @Override public void onInitializeClient() {
        instance = this;
        configStore = new AddonConfigStore();
        AddonConfig config = configStore.load();
        language = new AddonLanguageManager(AddonLanguage.fromCode(config.language()));
        ActorAnimationCompatibilityManager.instance().initialize();
        bridge.initialize();
        projectSession = new ProjectSession();
        actorRecording = new ActorRecordingCoordinator(bridge, projectSession, class_310.method_1551(),
            replaySessions::currentSessionId);
        actorPlayback = new ActorPlaybackRuntime(class_310.method_1551());
        audioSession = new AudioSessionCoordinator(bridge, projectSession, configStore);
        markerSession = new MarkerSessionCoordinator(bridge, projectSession);
        // Built last because it takes this instance together with the bridge, the config store and
        // the language manager.
        ui = new ActorReplayUi(this, bridge, configStore, language);

        // The numeric defaults are passed straight to the key binding constructor, and all four
        // bindings share one category key.
        recordKey = register("flashback_actor_replay.key.record", 295);
        finishKey = register("flashback_actor_replay.key.finish", 66);
        openKey = register("flashback_actor_replay.key.open", 296);
        addActorKey = register("flashback_actor_replay.key.add_actor", 297);

        // Each client tick starts with earlyTick, which calls playback's beginClientTick, and ends
        // with tick, which calls the matching finishClientTick when a replay is active.
        ClientTickEvents.START_CLIENT_TICK.register(this::earlyTick);
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        WorldRenderEvents.START.register(context -> renderActorsBeforeWorld());
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            // Picks the actor for the world cursor: the actor under recording control wins;
            // otherwise the UI's selected id is looked up among the project actors. With neither,
            // the actor is null and nothing is drawn.
            ProjectActor cursorActor = actorRecording.activeActor().orElseGet(() -> ui.selectedActorId()
                .flatMap(id -> projectSession.actors().stream().filter(actor -> actor.definition().id().equals(id))
                    .findFirst()).orElse(null));
            if (cursorActor != null) ActorCursorWorldRenderer.render(context, cursorActor, bridge.isExporting());
        });
        // Client shutdown runs close, which tears down replay resources and then the audio,
        // playback and bridge.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> close());
        FlashbackActorReplay.LOGGER.info("Flashback Actor Replay initialized: {} ({})", bridge.status(), bridge.diagnostic());
        // publicApiVerified is logged as true only when the bridge status is AVAILABLE.
        FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/Bridge] status={} flashbackVersion={} adapter={} publicApiVerified={} hooksVerified=pending-runtime-heartbeat", bridge.status(), bridge.installedFlashbackVersion(), bridge.getClass().getSimpleName(), bridge.status() == CompatibilityStatus.AVAILABLE);
    }

    /** Begins tracking an opening official replay and releases the resources of the previous one. */
    public void onReplayOpening(Path path) {
        // The server generation is read before beginOpening so the tracker records it for the
        // replay being left. The previous session it returns is cleaned up with clearHeartbeat
        // false, so the replay-session heartbeat is not cleared here, unlike on close and bridge
        // loss.
        long previousGeneration = bridge.replayServerGeneration();
        Optional<ReplaySessionId> previous = replaySessions.beginOpening(path, previousGeneration);
        cleanupReplayResources("official replay opening", previous, false);
        FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/ReplaySession] event=OPEN_REQUESTED previousServerGeneration={} replayPath={}",
            previousGeneration, path.toAbsolutePath().normalize());
    }

    /** Stops addon-owned recording before official Flashback takes ownership of an export. */
    public void onExportStarting(Object officialExportJob) {
        // Does nothing when recording is INACTIVE. RECORDING, PAUSED, RESETTING and COUNTDOWN
        // first get finishOrCancelPressed, and any other active state is closed directly. The
        // bridge is told about the export only after the coordinator is closed.
        if (actorRecording != null && actorRecording.state() != ActorRecordingState.INACTIVE) {
            ActorRecordingState state = actorRecording.state();
            if (state == ActorRecordingState.RECORDING || state == ActorRecordingState.PAUSED || state == ActorRecordingState.RESETTING || state == ActorRecordingState.COUNTDOWN) {
                actorRecording.finishOrCancelPressed();
            }
            actorRecording.close();
        }
        bridge.exportStarted(officialExportJob);
        bridge.exportedOutput(officialExportJob).ifPresent(path -> FlashbackActorReplay.LOGGER.info("Official export started: {}", path));
    }

    /** Mixes addon audio into the official export output once the export has finished. */
    public void onExportFinished(Object officialExportJob) {
        // Mixing runs only when the bridge can name the output path; the finally block ensures
        // bridge.exportFinished runs even if mixing throws, and the exception still reaches the
        // caller.
        try {
            bridge.exportedOutput(officialExportJob).ifPresent(path -> {
                FlashbackActorReplay.LOGGER.info("Official export finished: {}", path);
                audioSession.mixAfterOfficialExport(path, bridge.exportedOutputIncludesAudio(officialExportJob),
                    bridge.exportStartTick(officialExportJob));
            });
        } finally {
            bridge.exportFinished(officialExportJob);
        }
    }

    /**
     * Until the UI exists these forwarders do nothing, report zero extra rows and return false, so
     * the official timeline gets no addon rows and the pointer and shortcut events are reported as
     * not taken.
     */
    public void renderMenu() { if (ui != null) ui.renderMenu(); }
    public void renderEditorFrame() { if (ui != null) ui.renderEditorFrame(); }
    public void renderOfficialTimeline(OfficialTimelineGeometry geometry) { if (ui != null) ui.renderOfficialTimeline(geometry); }
    public void reserveOfficialTimelineRows(OfficialTimelineGeometry geometry) { if (ui != null) ui.reserveOfficialTimelineRows(geometry); }
    public int officialTimelineExtraRowCount() { return ui == null ? 0 : ui.officialTimelineExtraRowCount(); }
    public boolean beginOfficialTimelinePointer(OfficialTimelineGeometry geometry, float mouseX, float mouseY, int mouseButton) { return ui != null && ui.beginOfficialTimelinePointer(geometry, mouseX, mouseY, mouseButton); }
    public boolean finishOfficialTimelinePointer(OfficialTimelineGeometry geometry, float mouseX) { return ui != null && ui.finishOfficialTimelinePointer(geometry, mouseX); }
    public boolean officialTimelineActorLaneHovered(OfficialTimelineGeometry geometry, float mouseX, float mouseY) { return ui != null && ui.officialTimelineActorLaneHovered(geometry, mouseX, mouseY); }
    public boolean handleOfficialTimelineShortcuts() { return ui != null && ui.handleOfficialTimelineShortcuts(); }

    public FlashbackBridge bridge() { return bridge; }
    public AddonLanguageManager language() { return language; }
    public ProjectSession projectSession() { return projectSession; }
    public ReplaySessionState replaySessionState() { return replaySessions.state(); }
    public Optional<ReplaySessionId> replaySessionId() { return replaySessions.currentSessionId(); }
    public Optional<Path> replaySessionPath() { return replaySessions.currentReplayPath(); }
    public ActorRecordingCoordinator actorRecording() { return actorRecording; }
    public AudioSessionCoordinator audioSession() { return audioSession; }
    public void markerSettingsChanged() { if (markerSession != null) markerSession.settingsChanged(); }
    /**
     * Unlike markerSettingsChanged this does not check markerSession, so it needs
     * onInitializeClient to have run.
     */
    public void collectMarker(AutomaticMarkerType type, String sourceKey, String label, java.util.Map<String, String> metadata) { markerSession.collect(type, sourceKey, label, metadata); }
    /**
     * Used in the recording and paused messages of announceRecordingState.
     */
    public String recordBindingName() { return recordKey == null ? "" : recordKey.method_16007().getString(); }
    public String finishBindingName() { return finishKey == null ? "" : finishKey.method_16007().getString(); }
    public ActorReplayUi ui() { return ui; }
    public ActorPlaybackRuntime actorPlayback() { return actorPlayback; }

    /** Creates one fully hydrated and visually ready actor, but does not enter control. */
    public void addActor() {
        // Returns silently unless a replay is active and client.field_1687 is set.
        // ensureProjectSession runs before the try, so its IllegalStateException reaches the
        // caller instead of producing the action-bar message.
        if (replaySessionState() != ReplaySessionState.REPLAY_ACTIVE || class_310.method_1551().field_1687 == null) return;
        ensureProjectSession();
        actorInventoryDisabled = false;
        ProjectActor actor = null;
        // The actor is prepared, its runtime must report ready, and only then is it committed to
        // the project. A failure at any step therefore leaves the project without the actor.
        try {
            actor = projectSession.prepareActor(class_310.method_1551(), bridge.currentTick(), bridge.totalTicks(),
                language.text("flashback_actor_replay.actor.default_name"));
            ActorRuntimeSnapshot runtime = prepareActorRuntime(actor);
            if (!runtime.ready()) {
                throw new IllegalStateException(runtime.failure());
            }
            projectSession.commitActor(actor);
            ui.projectChanged();
        } catch (Exception exception) {
            // actor is still null when prepareActor itself threw, and in that case there is no
            // runtime to discard.
            if (actor != null) actorPlayback.discard(actor.definition().id());
            FlashbackActorReplay.LOGGER.warn("Unable to add actor", exception);
            showActionBar(class_310.method_1551(), language.text("flashback_actor_replay.actor.add_failed"));
        }
    }

    /** Adds an actor; control is not entered. */
    public void addActorAndEnterControl() { addActor(); }

    /** Prepares one existing actor and explicitly transfers local input to it. */
    public void enterActorControl(UUID actorId) {
        // The checks run in order: a null id, a replay or world that is not ready, recording that
        // is already active, then an id that is not in the project. Each shows its own message; a
        // null id and an unknown id share the select-first text.
        class_310 client = class_310.method_1551();
        if (actorId == null) {
            showActionBar(client, language.text("flashback_actor_replay.actor.control.select_first"));
            return;
        }
        if (replaySessionState() != ReplaySessionState.REPLAY_ACTIVE || client.field_1687 == null) {
            showActionBar(client, language.text("flashback_actor_replay.actor.control.world_not_ready"));
            return;
        }
        if (actorRecording.state() != ActorRecordingState.INACTIVE) {
            showActionBar(client, language.text("flashback_actor_replay.actor.control.creating"));
            return;
        }
        actorInventoryDisabled = false;
        Optional<ProjectActor> selected = projectSession.actors().stream()
            .filter(candidate -> candidate.definition().id().equals(actorId)).findFirst();
        if (selected.isEmpty()) {
            showActionBar(client, language.text("flashback_actor_replay.actor.control.select_first"));
            return;
        }
        ProjectActor actor = selected.orElseThrow();
        try {
            // A runtime found for a different level only produces the rebuilding message; the flow
            // continues, and prepareActorRuntime below prepares it again.
            Optional<ActorRuntimeSnapshot> before = actorPlayback.registry().findByActorUuid(actorId);
            if (before.isPresent() && !before.orElseThrow().levelMatches()) {
                showActionBar(client, language.text("flashback_actor_replay.actor.control.stale_rebuilding"));
            }
            // Any control playback already holds for this id is ended before the runtime is
            // prepared again.
            actorPlayback.endAuthoritativeControl(actorId);
            ActorRuntimeSnapshot runtime = prepareActorRuntime(actor);
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment()) FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/control request] actorUuid={} selectedActorData=true runtimeRegistry={} runtimeEntity={} entityLevel={} currentReplayLevel={} dimensionMatch={} removed={} chunkLoaded={} ready={}", actorId, actorPlayback.registry().replaySessionId().orElse(null), runtime.entityId(), runtime.dimension(), client.field_1687, runtime.levelMatches(), runtime.removed(), runtime.chunkLoaded(), runtime.ready());
            if (!runtime.ready()) throw new IllegalStateException(runtime.failure());
            // A refusal from the recording coordinator ends the request here without a message or
            // exception.
            if (!actorRecording.enterControl(actor, runtime)) return;
            // Control is taken in two steps, recording first and playback second. If playback
            // refuses, recording's control is undone, so the two sides never disagree about who
            // controls the actor.
            if (!actorPlayback.beginAuthoritativeControl(actorId)) {
                actorRecording.exitControl();
                throw new IllegalStateException("Actor runtime stopped being ready before control activation");
            }
            // Stored so tick can end playback's control once recording reports another actor or
            // none.
            previouslyControlledActor = actorId;
        } catch (RuntimeException exception) {
            FlashbackActorReplay.LOGGER.warn("Unable to enter actor control safely", exception);
            showActionBar(client, language.text("flashback_actor_replay.actor.control.create_failed"));
        }
    }

    public void exitActorControl() { actorRecording.exitControl(); }

    /** Enters control of the actor when needed and toggles its recording. */
    public void recordActorActions(UUID actorId) {
        // Control is entered only when recording is INACTIVE. If recording already controls actor
        // A and B is requested, no control change happens and the toggle below is skipped, because
        // the active id is still A.
        if (replaySessionState() != ReplaySessionState.REPLAY_ACTIVE || actorId == null) return;
        if (actorRecording.state() == ActorRecordingState.INACTIVE) enterActorControl(actorId);
        // Recording only toggles once this actor is the one under control.
        if (actorRecording.activeActorId().map(actorId::equals).orElse(false)) {
            actorRecording.recordTogglePressed();
        }
    }

    /** Opens the addon's own replay-safe creative inventory for the visible controlled actor. */
    public void openActorInventory(UUID actorId) {
        // Opens only for the actor that recording currently controls, and only when that id
        // matches the request and a world is present.
        if (actorInventoryDisabled) return;
        class_310 client = class_310.method_1551();
        ProjectActor actor = actorRecording.activeActor()
            .filter(value -> value.definition().id().equals(actorId)).orElse(null);
        if (actor == null || client.field_1687 == null) return;
        // Every method looks the active actor and world up again on each call. If control ends or
        // the world closes while the screen is open, readInventory and registryLookup throw and
        // isAvailable turns false, instead of working on a stale actor.
        ActorInventoryAccess access = new ActorInventoryAccess() {
            @Override public ActorInventory readInventory() {
                return actorRecording.activeActor().filter(value -> value.definition().id().equals(actorId))
                    .orElseThrow(() -> new IllegalStateException("Actor control closed")).inventory();
            }

            @Override public void submitInventory(ActorInventory inventory) throws Exception {
                actorRecording.updateActiveInventory(inventory);
            }

            @Override public class_7225.class_7874 registryLookup() {
                if (client.field_1687 == null) throw new IllegalStateException("Replay world closed");
                return client.field_1687.method_30349();
            }

            @Override public void disableForSession(Throwable cause) {
                actorInventoryDisabled = true;
                FlashbackActorReplay.LOGGER.warn("Actor inventory disabled for the current control session; actor control continues", cause);
                showActionBar(client, language.text("flashback_actor_replay.compatibility.inventory_failed"));
            }

            @Override public boolean isAvailable() {
                return replaySessionState() == ReplaySessionState.REPLAY_ACTIVE
                    && client.field_1687 != null
                    && actorRecording.activeActorId().map(actorId::equals).orElse(false);
            }
        };
        try {
            // Any Throwable while building or opening the screen disables the inventory for this
            // control session through the same path the screen itself uses, and actor control
            // keeps running.
            client.method_1507(new ActorCreativeInventoryScreen(client.field_1755, access, this::inventoryLabels));
        } catch (Throwable throwable) {
            access.disableForSession(throwable);
        }
    }

    /**
     * Returns the first project actor whose definition id equals actorId, or empty when there is
     * none.
     */
    private Optional<ProjectActor> findActor(UUID actorId) {
        return projectSession.actors().stream().filter(actor -> actor.definition().id().equals(actorId)).findFirst();
    }

    /** Imports dropped supported audio files into the associated replay while the timeline is open. */
    public boolean importDroppedAudio(java.util.List<Path> paths) {
        // Returns false when the drop is not handled: no active replay, no UI, timeline closed, a
        // null list, or no path with a supported audio type. Once any supported file exists it
        // returns true, even if every import fails.
        if (replaySessionState() != ReplaySessionState.REPLAY_ACTIVE || ui == null || !ui.timelineOpen() || paths == null) return false;
        java.util.List<Path> supported = paths.stream()
            .filter(path -> AudioFileType.fromPath(path).isPresent()).toList();
        if (supported.isEmpty()) return false;
        class_310 client = class_310.method_1551();
        int imported = 0;
        // Each file is imported on its own, so one failure only shows its own message. For
        // example, with two supported files of which one fails, the failure message appears, then
        // the imported message with count 1.
        for (Path path : supported) {
            try {
                ensureProjectSession();
                audioSession.importAudio(path);
                imported++;
            } catch (Exception exception) {
                FlashbackActorReplay.LOGGER.warn("Unable to import dropped external audio {}", path, exception);
                showActionBar(client, language.text("flashback_actor_replay.audio.import_failed", path.getFileName()));
            }
        }
        if (imported > 0) {
            ui.externalAudioChanged();
            showActionBar(client, language.text("flashback_actor_replay.audio.imported", imported));
        }
        return true;
    }

    /**
     * Order within a tick: bridge first, then the replay lifecycle; with no active replay only the
     * heartbeat check runs. Otherwise playback finishes its tick, then project edits are synced
     * into the controlled actor, recording advances, control hand-off is checked, audio advances,
     * keys are handled and the state is announced.
     */
    private void tick(class_310 client) {
        bridge.tick(client);
        if (!maintainReplayLifecycle(client)) {
            validateHookHeartbeat();
            return;
        }
        actorPlayback.finishClientTick();
        validateHookHeartbeat();
        // The coordinator keeps its own copy of the actor under control. Edits made to that actor
        // in the project (panel, timeline, undo) reach it here, before a finished take or an
        // inventory change writes the copy back.
        actorRecording.activeActor().flatMap(active -> projectSession.actors().stream()
            .filter(actor -> actor.definition().id().equals(active.definition().id()) && actor != active).findFirst())
            .ifPresent(actorRecording::actorDefinitionUpdated);
        // Recording and audio each take their own System.nanoTime reading for timing.
        actorRecording.tick(System.nanoTime());
        UUID activeActor = actorRecording.activeActorId().orElse(null);
        // For example, control of A last tick and of B or nobody now ends playback's control of A;
        // the field then takes the current id, or null.
        if (previouslyControlledActor != null && !previouslyControlledActor.equals(activeActor)) {
            actorPlayback.endAuthoritativeControl(previouslyControlledActor);
        }
        previouslyControlledActor = activeActor;
        audioSession.tick(System.nanoTime());
        while (openKey.method_1436()) ui.toggleTimeline();
        while (addActorKey.method_1436()) onAddActorPressed();
        // Recording shortcuts are drained but ignored while a screen is open or the UI captures the keyboard.
        boolean acceptsGameKeys = client.field_1755 == null && !ui.keyboardCaptureActive();
        // Each queued press is taken from the binding whether or not it is acted on, so presses
        // made behind a screen do not fire later.
        while (recordKey.method_1436()) {
            if (acceptsGameKeys) onRecordPressed();
        }
        while (finishKey.method_1436()) {
            if (acceptsGameKeys) onFinishPressed();
        }
        // Runs after all recording changes of this tick, so the message and markers match the
        // final state.
        announceRecordingState(client, System.nanoTime());
    }

    private boolean maintainReplayLifecycle(class_310 client) {
        // With the bridge unavailable the tracker is cleared every tick, but cleanup only runs
        // while something is still open, so it does not repeat once everything is closed. The
        // method then reports no active replay.
        if (bridge.status() != CompatibilityStatus.AVAILABLE) {
            Optional<ReplaySessionId> previous = replaySessions.clear();
            if (previous.isPresent() || projectSession.projectPath().isPresent()
                || actorRecording.isControlActive() || actorPlayback.hasActiveSession()) {
                cleanupReplayResources("Flashback compatibility bridge unavailable", previous, true);
            }
            return false;
        }

        boolean replayOpen = bridge.isReplayOpen();
        // The level counts as ready only when field_1687, field_1724 and method_1562() are all
        // non-null. The identity hash, or 0 with no level, lets the tracker tell one level object
        // from another.
        boolean levelReady = client.field_1687 != null && client.field_1724 != null && client.method_1562() != null;
        int levelIdentity = client.field_1687 == null ? 0 : System.identityHashCode(client.field_1687);
        ReplaySessionTracker.Decision decision = replaySessions.observe(replayOpen, bridge.replayServerIdentity(),
            levelReady, levelIdentity, bridge.activeReplayPath());

        // OPENING and BINDING_TIMEOUT only log, ASSOCIATE binds the project, CLOSE cleans up, and
        // other actions do nothing. The return value reads the tracker after handling, so a replay
        // associated this tick lets the rest of tick run at once.
        switch (decision.action()) {
            case OPENING -> FlashbackActorReplay.LOGGER.info(
                "[Flashback Actor Replay/ReplaySession] event=OPENING sessionId={} replayServer={} clientLevel={} replayPath={}",
                decision.sessionId(),
                decision.replayServer() == null ? "pending" : decision.replayServer().diagnosticName(),
                levelDiagnostic(client), decision.replayPath() == null ? "pending" : decision.replayPath());
            case ASSOCIATE -> associateReplaySession(decision);
            case CLOSE -> {
                // Resources are cleaned before the tracker is told the session closed.
                cleanupReplayResources(decision.reason(), Optional.ofNullable(decision.sessionId()), true);
                replaySessions.closed();
            }
            case BINDING_TIMEOUT -> FlashbackActorReplay.LOGGER.warn(
                "[Flashback Actor Replay/ReplaySession] event=BINDING_FAILED sessionId={} replayServer={} clientLevel={} replayPath={} reason={}; bridgeStatus={}",
                decision.sessionId(), decision.replayServer(), levelDiagnostic(client), decision.replayPath(),
                decision.reason(), bridge.status());
            default -> {
            }
        }
        return replaySessions.state() == ReplaySessionState.REPLAY_ACTIVE;
    }

    private void associateReplaySession(ReplaySessionTracker.Decision decision) {
        Path replayPath = decision.replayPath();
        // Without a replay path there is nothing to bind, so the tracker is told association
        // failed and no project is opened.
        if (replayPath == null) {
            replaySessions.associationFailed();
            return;
        }
        // associated() is called only after the project, audio, markers and UI have all accepted
        // the replay. Any Throwable instead closes the project, resets the UI and marks
        // association failed, so the tracker never reports a half-bound session as active. The log
        // passes the actor count for both actors and tracks.
        try {
            projectSession.openReplay(replayPath);
            audioSession.reloadProjectAudio();
            markerSession.settingsChanged();
            ui.projectChanged();
            replaySessions.associated();
            int actors = projectSession.actors().size();
            FlashbackActorReplay.LOGGER.info("Addon project associated with official replay: {}", replayPath);
            FlashbackActorReplay.LOGGER.info(
                "[Flashback Actor Replay/ReplaySession] event=ASSOCIATED sessionId={} replayPath={} projectPath={} actors={} tracks={}",
                decision.sessionId(), replayPath,
                projectSession.projectPath().map(Path::toString).orElse("unavailable"), actors, actors);
        } catch (Throwable throwable) {
            projectSession.closeReplay();
            ui.resetReplaySession();
            replaySessions.associationFailed();
            FlashbackActorReplay.LOGGER.warn(
                "[Flashback Actor Replay/ReplaySession] event=BINDING_FAILED sessionId={} replayPath={}; official Flashback remains available",
                decision.sessionId(), replayPath, throwable);
        }
    }

    /**
     * Because the tests use ==, each notice fires once per stretch. On the 100th active tick it
     * logs if the replay-open hook was not seen for this replay. On the 20th exporting tick it
     * reports the ExportJob.run hook as failed if the export hook was never seen.
     */
    private void validateHookHeartbeat() {
        if (replaySessions.state() == ReplaySessionState.REPLAY_ACTIVE) {
            ++replayHookWaitTicks;
            if (replayHookWaitTicks == 100 && !HookHeartbeat.seenThisReplay(HookHeartbeat.Point.REPLAY_OPEN)) {
                FlashbackActorReplay.LOGGER.info(
                    "[Flashback Actor Replay/ReplaySession] openingHookObserved=false; associatedBy=public-ReplayServer-polling; bridgeStatus={}",
                    bridge.status());
            }
        } else {
            replayHookWaitTicks = 0;
        }
        if (bridge.isExporting()) {
            ++exportHookWaitTicks;
            if (exportHookWaitTicks == 20 && !HookHeartbeat.seen(HookHeartbeat.Point.EXPORT)) {
                bridge.reportOptionalHookFailure("ExportJob.run");
            }
        } else {
            exportHookWaitTicks = 0;
        }
    }

    /** Logs and reports a failed addon hook; official Flashback keeps running. */
    public void handleHookFailure(String feature, Throwable throwable) {
        // Logs the failure and passes it to the bridge as a runtime failure; nothing is rethrown.
        FlashbackActorReplay.LOGGER.warn("Flashback Actor Replay {} hook failed; official Flashback continues", feature, throwable);
        bridge.reportRuntimeFailure(feature + " hook failed", throwable);
    }

    /**
     * beginClientTick always runs, even when the early return below skips the rest. The key
     * binding at client.field_1690.field_1822 is checked only with no screen open and control
     * active, and at most one press is taken per tick.
     */
    private void earlyTick(class_310 client) {
        actorPlayback.beginClientTick();
        if (client.field_1755 != null || !actorRecording.isControlActive()) return;
        if (client.field_1690.field_1822.method_1436()) {
            actorRecording.activeActorId().ifPresent(this::openActorInventory);
        }
    }

    private void renderActorsBeforeWorld() {
        // Rendering only happens with a replay active. Any Throwable clears playback and is
        // reported to the bridge rather than escaping the render event.
        if (replaySessionState() != ReplaySessionState.REPLAY_ACTIVE) return;
        try {
            actorPlayback.renderFrame(
                replaySessions.currentSessionId().orElseThrow().value(), projectSession, bridge,
                actorRecording.activeActorId().orElse(null));
        } catch (Throwable throwable) {
            actorPlayback.clear();
            bridge.reportRuntimeFailure("Actor playback render integration failed", throwable);
        }
    }

    private void onRecordPressed() {
        // Record and finish keys act only while the bridge reports a replay open; the coordinator
        // decides what the press means in its current state.
        if (!bridge.isReplayOpen()) return;
        actorRecording.recordTogglePressed();
    }

    private void onAddActorPressed() {
        // ActorShortcutPolicy decides, from whether a replay is open and whether control is
        // active, whether the add key may add an actor.
        if (!ActorShortcutPolicy.canAddActor(bridge.isReplayOpen(), actorRecording.isControlActive())) return;
        addActor();
    }

    /**
     * Throws if there is no world or no bound session id. Playback gets the project's parent
     * directory, or null when no project path exists, plus the bridge's partial tick.
     */
    private ActorRuntimeSnapshot prepareActorRuntime(ProjectActor actor) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null) throw new IllegalStateException("Replay world is not available");
        UUID replaySessionId = replaySessions.currentSessionId()
            .orElseThrow(() -> new IllegalStateException("Replay runtime session is not bound")).value();
        return actorPlayback.ensureReady(replaySessionId, actor, client.field_1687,
            projectSession.projectPath().map(Path::getParent).orElse(null), bridge.partialTick());
    }

    private void onFinishPressed() {
        if (!bridge.isReplayOpen()) return;
        actorRecording.finishOrCancelPressed();
    }

    /**
     * Registers the binding with Fabric under the shared addon category, using the given default
     * key code.
     */
    private class_304 register(String translationKey, int defaultKey) {
        return KeyBindingHelper.registerKeyBinding(new class_304(translationKey,
            class_3675.class_307.field_1668, defaultKey, "flashback_actor_replay.key.category"));
    }

    /**
     * Messages are dropped while client.field_1724 is null; the true argument is passed to
     * method_7353 with the text.
     */
    private static void showActionBar(class_310 client, String message) {
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(message), true);
    }

    /**
     * Replay resources are cleaned first, while the coordinators still exist. Audio, playback and
     * the bridge are closed after that, and the static instance is cleared last.
     */
    private void close() {
        Optional<ReplaySessionId> previous = replaySessions.clear();
        cleanupReplayResources("Minecraft client stopping", previous, true);
        if (audioSession != null) audioSession.close();
        if (actorPlayback != null) actorPlayback.close();
        bridge.close();
        instance = null;
    }

    /**
     * Counts runtime actors and project references before anything is closed, for the log. The
     * inventory screen is closed first, then recording, playback, audio, markers and the UI. The
     * local fields are reset after that. Null checks let this run from close even if
     * initialization did not finish.
     */
    private void cleanupReplayResources(String reason, Optional<ReplaySessionId> closingSession, boolean clearHeartbeat) {
        int runtimeActorsBefore = actorPlayback == null ? 0 : actorPlayback.spawnedActorIds().size();
        boolean hadProjectReference = projectSession != null && projectSession.projectPath().isPresent();
        closeActorInventoryForReplayChange();
        if (actorRecording != null) actorRecording.close();
        if (actorPlayback != null) actorPlayback.clear(reason);
        if (audioSession != null) audioSession.replayOpening();
        if (markerSession != null) markerSession.replayOpening();
        if (ui != null) ui.resetReplaySession();
        // Resets the document only after controls and background work have stopped.
        if (projectSession != null) projectSession.closeReplay();
        ActorAnimationCompatibilityManager.instance().resetReplaySession();
        previouslyControlledActor = null;
        actorInventoryDisabled = false;
        announcedState = ActorRecordingState.INACTIVE;
        announcedCountdown = -1;
        replayHookWaitTicks = 0;
        if (clearHeartbeat) HookHeartbeat.clearReplaySession();

        // The log reports whether playback and project references really ended up empty after
        // cleanup; timelineCleared is always logged as true.
        boolean runtimeCleared = actorPlayback == null
            || (!actorPlayback.hasActiveSession() && actorPlayback.spawnedActorIds().isEmpty());
        boolean referencesCleared = projectSession == null
            || (projectSession.projectPath().isEmpty() && projectSession.replayPath().isEmpty());
        // Logs only when a session closed or something existed before, so cleanup with nothing
        // open stays quiet.
        if (closingSession.isPresent() || runtimeActorsBefore > 0 || hadProjectReference) {
            FlashbackActorReplay.LOGGER.info(
                "[Flashback Actor Replay/ReplaySession] event=CLOSED sessionId={} reason={} runtimeActorsBefore={} runtimeActorsCleared={} timelineCleared=true referencesCleared={}",
                closingSession.map(ReplaySessionId::toString).orElse("untracked"), reason, runtimeActorsBefore,
                runtimeCleared, referencesCleared);
        }
    }

    private static String levelDiagnostic(class_310 client) {
        // Gives the level's class name and its identity hash as eight hex digits, for example 255
        // becomes "@000000ff"; "pending" is returned with no level.
        return client.field_1687 == null ? "pending" : client.field_1687.getClass().getSimpleName()
            + "@%08x".formatted(System.identityHashCode(client.field_1687));
    }

    /** Prevents the actor inventory screen from surviving a replay change. */
    private void closeActorInventoryForReplayChange() {
        // Only the addon's own inventory screen is closed; any other open screen is left alone.
        class_437 screen = class_310.method_1551().field_1755;
        if (screen instanceof ActorCreativeInventoryScreen inventory) inventory.closeForReplayChange();
    }

    /**
     * Builds a fresh label set from the current language on each call; it is passed to the screen
     * as a method reference.
     */
    private ActorInventoryScreenLabels inventoryLabels() {
        return new ActorInventoryScreenLabels(
            text("flashback_actor_replay.actor.inventory"), text("flashback_actor_replay.actor.inventory.search"),
            text("flashback_actor_replay.actor.inventory.offhand"), text("flashback_actor_replay.actor.inventory.armor"),
            text("flashback_actor_replay.actor.inventory.slot.head"), text("flashback_actor_replay.actor.inventory.slot.chest"),
            text("flashback_actor_replay.actor.inventory.slot.legs"), text("flashback_actor_replay.actor.inventory.slot.feet"),
            text("flashback_actor_replay.actor.inventory.no_results"), text("flashback_actor_replay.actor.inventory.unavailable"));
    }

    private class_2561 text(String key) { return class_2561.method_43470(language.text(key)); }

    /**
     * Does nothing when a project is already open. Otherwise it needs an active replay and a known
     * replay path, and throws IllegalStateException when either is missing.
     */
    private void ensureProjectSession() {
        if (projectSession.projectPath().isPresent()) return;
        if (replaySessionState() != ReplaySessionState.REPLAY_ACTIVE) {
            throw new IllegalStateException("Replay session is not associated");
        }
        replaySessionPath().ifPresentOrElse(projectSession::openReplay,
            () -> { throw new IllegalStateException("Associated replay path is unavailable"); });
    }

    /**
     * A failure is shown only when the sequence has moved and the failure is not NONE. State
     * messages fire only on a state change, or on a new countdown number while in COUNTDOWN: for
     * example COUNTDOWN 3 then 2 announces twice, while RECORDING held across ticks announces
     * once.
     */
    private void announceRecordingState(class_310 client, long nowNanos) {
        long failureSequence = actorRecording.failureSequence();
        ActorOperationFailure operationFailure = actorRecording.lastOperationFailure();
        if (failureSequence != announcedFailureSequence) {
            announcedFailureSequence = failureSequence;
            if (operationFailure != ActorOperationFailure.NONE) {
                showActionBar(client, language.text(operationFailure.translationKey()));
            }
        }
        ActorRecordingState state = actorRecording.state();
        int countdown = actorRecording.countdownSeconds(nowNanos);
        if (state == announcedState && (state != ActorRecordingState.COUNTDOWN || countdown == announcedCountdown)) return;
        ActorRecordingState previous = announcedState;
        announcedState = state;
        announcedCountdown = countdown;
        // The start marker needs COUNTDOWN to lead straight into RECORDING. The end marker and
        // project refresh need RECORDING or PAUSED to return to INACTIVE.
        if (state == ActorRecordingState.RECORDING && previous == ActorRecordingState.COUNTDOWN) {
            collectMarker(AutomaticMarkerType.RECORDING_START, "actor-recording", "Actor recording started", java.util.Map.of());
        }
        if (state == ActorRecordingState.INACTIVE
            && (previous == ActorRecordingState.RECORDING || previous == ActorRecordingState.PAUSED)) {
            ui.projectChanged();
            collectMarker(AutomaticMarkerType.RECORDING_END, "actor-recording", "Actor recording ended", java.util.Map.of());
        }
        // INACTIVE and CONTROL_PREVIEW give an empty message, which the blank check below keeps
        // off the action bar.
        String message = switch (state) {
            case RESETTING -> language.text("flashback_actor_replay.record.resetting");
            case COUNTDOWN -> language.text("flashback_actor_replay.record.countdown", countdown);
            case RECORDING -> language.text("flashback_actor_replay.record.recording", recordBindingName(), finishBindingName());
            case PAUSED -> language.text("flashback_actor_replay.record.paused", recordBindingName(), finishBindingName());
            case FINISHING -> language.text("flashback_actor_replay.record.saving");
            case INACTIVE, CONTROL_PREVIEW -> "";
        };
        if (!message.isBlank()) showActionBar(client, message);
    }
}
