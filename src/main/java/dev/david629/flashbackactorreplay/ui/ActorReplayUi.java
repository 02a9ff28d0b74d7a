/*
 * Builds the addon's ImGui surface for a replay session: a menu entry, a floating actor panel and
 * the callbacks that drive the actor rows added to Flashback's own timeline. The caller must drive
 * it each frame through renderMenu, renderEditorFrame and the official-timeline methods, which act
 * only while the replay session is REPLAY_ACTIVE. Clicks on the panel or timeline become calls on
 * the owner's project session, actor recording and playback, and each edit then invalidates the
 * ProjectTimelineSession cache and, where relevant, reloads project audio or marker settings.
 * Selection, the cursor edit buffer and a one-line diagnostic live as mutable fields shared by all
 * paths and cleared by resetReplaySession.
 */
package dev.david629.flashbackactorreplay.ui;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.recording.ActorRecordingState;
import dev.david629.flashbackactorreplay.bridge.CompatibilityStatus;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.client.actor.ActorOperationFailure;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.client.session.ReplaySessionPresentation;
import dev.david629.flashbackactorreplay.client.session.ReplaySessionState;
import dev.david629.flashbackactorreplay.client.timeline.FlashbackTimelineBridge;
import dev.david629.flashbackactorreplay.client.timeline.OfficialTimelineGeometry;
import dev.david629.flashbackactorreplay.client.timeline.ProjectTimelineSession;
import dev.david629.flashbackactorreplay.config.AddonConfigStore;
import dev.david629.flashbackactorreplay.lang.AddonLanguage;
import dev.david629.flashbackactorreplay.lang.AddonLanguageManager;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.project.ProjectSettings;
import dev.david629.flashbackactorreplay.timeline.TimelineCommand;

import imgui.moulberry90.ImGui;
import imgui.moulberry90.internal.ImGuiContext;
import imgui.moulberry90.type.ImBoolean;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_310;

public final class ActorReplayUi {
    private final FlashbackActorReplayClient owner;
    private final FlashbackBridge bridge;
    private final AddonConfigStore configStore;
    private final AddonLanguageManager language;
    private final ProjectTimelineSession timeline;
    private final FlashbackTimelineBridge officialTimeline;
    /**
     * Edit buffer for the X, Y and Z fields of the selected actor's cursor. Drags write here every
     * frame, and the project is only updated when an edit ends.
     */
    private final float[] cursor = {0.0F, 0.0F, 0.0F};

    private boolean timelineOpen;
    private UUID selectedActorId;
    private UUID selectedClipId;
    /**
     * Id of the actor whose cursor position is loaded into cursor. While it matches, syncCursor
     * leaves the buffer alone so an edit in progress is not overwritten from the project. Setting
     * it to null forces a reload on the next frame.
     */
    private UUID editingCursorActorId;
    /**
     * Last save or failure message, shown under the panel when not blank.
     */
    private String localDiagnostic = "";
    /**
     * Makes keyboardCaptureActive log its failure only once rather than on every query.
     */
    private boolean keyboardCaptureFailureLogged;

    public ActorReplayUi(
            FlashbackActorReplayClient owner,
            FlashbackBridge bridge,
            AddonConfigStore configStore,
            AddonLanguageManager language) {
        this.owner = owner;
        this.bridge = bridge;
        this.configStore = configStore;
        this.language = language;
        // The timeline session wraps the same project session the owner holds, so project edits
        // made here must be followed by timeline.invalidate() to keep its document current.
        this.timeline = new ProjectTimelineSession(owner.projectSession());
        // The official timeline reaches back into this class only through these callbacks: command
        // execution, undo and redo, the current tick, selection getters and setters, localised row
        // labels, and track deletion with its history. Deletion is gated on the recording state
        // being INACTIVE, the same rule used by the panel's own delete button.
        this.officialTimeline = new FlashbackTimelineBridge(
                timeline::document,
                this::executeTimeline,
                this::runTimelineUndo,
                this::runTimelineRedo,
                bridge::currentTick,
                actorId -> selectedActorId = actorId,
                () -> selectedActorId,
                this::selectClip,
                () -> selectedClipId,
                name -> language.text("flashback_actor_replay.timeline.actor_parent", name),
                () -> language.text("flashback_actor_replay.timeline.visibility_row"),
                () -> language.text("flashback_actor_replay.timeline.actions_row"),
                this::deleteActor,
                () -> owner.actorRecording().state() == ActorRecordingState.INACTIVE,
                () -> language.text("flashback_actor_replay.timeline.delete_track"),
                this::undoActorDeletion,
                this::redoActorDeletion);
        // The panel's open state persists across sessions and is restored from the saved config.
        this.timelineOpen = configStore.current().timelineOpen();
    }

    /**
     * Flips the panel and writes the new state to config straight away, so the choice survives a
     * restart.
     */
    public void toggleTimeline() {
        timelineOpen = !timelineOpen;
        saveTimelineState();
    }

    public boolean timelineOpen() {
        return timelineOpen;
    }

    public void externalAudioChanged() {
        timeline.invalidate();
    }

    public void projectChanged() {
        timeline.invalidate();
    }

    /**
     * Clears all per-replay UI state, including the cursor buffer, before the two timeline helpers
     * drop their own session state, so nothing selected in one replay points into the next.
     */
    public void resetReplaySession() {
        selectedActorId = null;
        selectedClipId = null;
        editingCursorActorId = null;
        cursor[0] = 0.0F;
        cursor[1] = 0.0F;
        cursor[2] = 0.0F;
        localDiagnostic = "";
        timeline.resetSession();
        officialTimeline.resetSession();
    }

    public Optional<UUID> selectedActorId() {
        return Optional.ofNullable(selectedActorId);
    }

    /**
     * Reports whether ImGui currently wants text input, so callers can hold back their own key
     * handling. It returns false when there is no valid context and also when the query throws,
     * logging the first failure only.
     */
    public boolean keyboardCaptureActive() {
        try {
            ImGuiContext context = ImGui.getCurrentContext();
            if (context == null || context.isNotValidPtr()) {
                return false;
            }
            return ImGui.getIO().getWantTextInput();
        } catch (RuntimeException | LinkageError exception) {
            if (!keyboardCaptureFailureLogged) {
                keyboardCaptureFailureLogged = true;
                FlashbackActorReplay.LOGGER.warn("Unable to query ImGui keyboard capture; using safe fallback", exception);
            }
            return false;
        }
    }

    /**
     * Each beginMenu that returns true is paired with endMenu in a finally block, so an exception
     * inside still leaves ImGui's menu stack balanced. The outer catch then hands the error to the
     * bridge instead of letting it escape the render loop.
     */
    public void renderMenu() {
        try {
            ImGui.separator();
            // Text after "##" is only part of the ImGui id, so the visible label can be localised
            // while the menus keep distinct ids.
            if (ImGui.beginMenu(language.text("flashback_actor_replay.menu.open") + "##FlashbackActorReplay")) {
                try {
                    if (ImGui.menuItem(language.text("flashback_actor_replay.menu.open") + "##ActorPanel")) {
                        toggleTimeline();
                    }
                    if (ImGui.beginMenu(language.text("flashback_actor_replay.menu.language") + "##Language")) {
                        try {
                            renderLanguageChoice(AddonLanguage.ENGLISH);
                            renderLanguageChoice(AddonLanguage.SIMPLIFIED_CHINESE);
                        } finally {
                            ImGui.endMenu();
                        }
                    }
                    ImGui.separator();
                    ImGui.textDisabled(statusText());
                } finally {
                    ImGui.endMenu();
                }
            }
        } catch (Throwable throwable) {
            bridge.reportRuntimeFailure("Addon menu failed", throwable);
        }
    }

    /**
     * Draws the floating panel only while it is open. If anything throws, the failure is reported,
     * the panel is closed and that closed state is saved, so a broken panel is not retried on
     * every frame.
     */
    public void renderEditorFrame() {
        if (!timelineOpen) {
            return;
        }
        // ImGui requires end() after every begin() whether or not the window is visible. The flag
        // ensures end() is only called once begin() has actually run.
        boolean begun = false;
        try {
            ImGui.setNextWindowSizeConstraints(ActorPanelLayout.MIN_WIDTH, ActorPanelLayout.MIN_HEIGHT, ActorPanelLayout.MAX_WIDTH, ActorPanelLayout.MAX_HEIGHT);
            // Condition 4: apply the size only the first time the window is used
            ImGui.setNextWindowSize(ActorPanelLayout.DEFAULT_WIDTH, ActorPanelLayout.DEFAULT_HEIGHT, 4);
            // With "###" the window id is only the suffix, so changing the language renames the
            // title without resetting the window's position or size.
            boolean visible = ImGui.begin(language.text("flashback_actor_replay.menu.open") + "###FlashbackActorReplayPanel");
            begun = true;
            if (visible) {
                renderStatusHeader();
                ImGui.separator();
                renderManagementPanel();
            }
        } catch (Throwable throwable) {
            bridge.reportRuntimeFailure("Addon editor UI failed", throwable);
            timelineOpen = false;
            saveTimelineState();
        } finally {
            if (begun) {
                try {
                    ImGui.end();
                } catch (RuntimeException | LinkageError exception) {
                    FlashbackActorReplay.LOGGER.debug("Unable to finish the failed ImGui editor frame", exception);
                }
            }
        }
    }

    /**
     * This and the next two methods do nothing, or report zero extra rows, outside an active
     * replay, so the official timeline gains no actor rows without a loaded project.
     */
    public void reserveOfficialTimelineRows(OfficialTimelineGeometry geometry) {
        if (owner.replaySessionState() != ReplaySessionState.REPLAY_ACTIVE) {
            return;
        }
        officialTimeline.reserveRows(owner.projectSession().actors(), geometry);
    }

    public void renderOfficialTimeline(OfficialTimelineGeometry geometry) {
        if (owner.replaySessionState() != ReplaySessionState.REPLAY_ACTIVE) {
            return;
        }
        officialTimeline.render(owner.projectSession().actors(), geometry);
    }

    public int officialTimelineExtraRowCount() {
        return owner.replaySessionState() == ReplaySessionState.REPLAY_ACTIVE
                ? officialTimeline.extraRowCount(owner.projectSession().actors()) : 0;
    }

    /**
     * Pointer and shortcut handling is passed straight through, with no replay-state check here.
     * The boolean results come from FlashbackTimelineBridge.
     */
    public boolean beginOfficialTimelinePointer(
            OfficialTimelineGeometry geometry,
            float mouseX,
            float mouseY,
            int mouseButton) {
        return officialTimeline.beginPointer(
                owner.projectSession().actors(),
                geometry,
                mouseX,
                mouseY,
                mouseButton);
    }

    public boolean finishOfficialTimelinePointer(OfficialTimelineGeometry geometry, float mouseX) {
        return officialTimeline.finishPointer(owner.projectSession().actors(), geometry, mouseX);
    }

    public boolean officialTimelineActorLaneHovered(OfficialTimelineGeometry geometry, float mouseX, float mouseY) {
        return officialTimeline.isActorLaneHovered(owner.projectSession().actors(), geometry, mouseX, mouseY);
    }

    public boolean handleOfficialTimelineShortcuts() {
        return officialTimeline.handleShortcuts();
    }

    /**
     * The current language gets a "selected" suffix. Any language other than Simplified Chinese
     * falls back to the English label key. Choosing one applies it at once and saves its code to
     * config.
     */
    private void renderLanguageChoice(AddonLanguage choice) {
        String marker = language.language() == choice
                ? "  " + language.text("flashback_actor_replay.language.selected")
                : "";
        String key = choice == AddonLanguage.SIMPLIFIED_CHINESE
                ? "flashback_actor_replay.language.chinese"
                : "flashback_actor_replay.language.english";
        if (ImGui.menuItem(language.text(key) + marker + "##" + choice.code())) {
            language.setLanguage(choice);
            configStore.save(configStore.current().withLanguage(choice.code()));
        }
    }

    private void renderStatusHeader() {
        ImGui.textUnformatted(language.text("flashback_actor_replay.compatibility.status"));
        ImGui.textColored(statusColour(), statusText());
        Optional<Path> replay = owner.replaySessionPath();
        // Shows the replay file name, or a localised placeholder when no replay path is known.
        ImGui.textDisabled(replay.map(path -> path.getFileName().toString()).orElseGet(() -> language.text("flashback_actor_replay.project.no_replay")));
    }

    /**
     * Outside an active replay, or when the project session is CORRUPT or FAILED, only a message
     * is drawn and no edit controls are reached.
     */
    private void renderManagementPanel() {
        if (owner.replaySessionState() != ReplaySessionState.REPLAY_ACTIVE) {
            ImGui.textDisabled(statusText());
            return;
        }
        ProjectSession session = owner.projectSession();
        if (session.status() == ProjectSession.Status.CORRUPT || session.status() == ProjectSession.Status.FAILED) {
            ImGui.textColored(0xFF7373D8, language.text("flashback_actor_replay.project.corrupt"));
            return;
        }
        renderActors(session);
        renderMarkers(session);
        if (!localDiagnostic.isBlank()) {
            ImGui.textDisabled(localDiagnostic);
        }
    }

    /**
     * Lists every actor with its clip counts and its control, record and delete buttons, then
     * shows properties for the selected one. Adding an actor is disabled unless recording is
     * INACTIVE.
     */
    private void renderActors(ProjectSession session) {
        ImGui.separator();
        ImGui.textUnformatted(language.text("flashback_actor_replay.actor.track"));
        ImGui.textDisabled(language.text("flashback_actor_replay.timeline.official_clock"));
        boolean canAdd = owner.actorRecording().state() == ActorRecordingState.INACTIVE;
        if (!canAdd) {
            ImGui.beginDisabled();
        }
        if (ImGui.button(language.text("flashback_actor_replay.actor.add") + "##AddActor", -1.0F, 0.0F)) {
            owner.addActor();
            timeline.invalidate();
        }
        if (!canAdd) {
            ImGui.endDisabled();
        }
        if (session.actors().isEmpty()) {
            ImGui.textDisabled(language.text("flashback_actor_replay.timeline.no_project"));
            return;
        }
        // The child list gets a height from the actor count and the remaining space, so the
        // properties below stay reachable.
        float listHeight = ActorPanelLayout.actorListHeight(
                session.actors().size(),
                ImGui.getContentRegionAvailY());
        // A delete click is only noted here and carried out after the loop and endChild, so the
        // actor list is not changed while it is being iterated or while the child window is open.
        ProjectActor deleteRequested = null;
        boolean childVisible = ImGui.beginChild("##ActorList", 0.0F, listHeight, true);
        try {
            if (childVisible) {
                for (ProjectActor actor : session.actors()) {
                    // Pushing the actor id keeps the repeated "##Actor" and "##DeleteActor" labels
                    // unique per row.
                    ImGui.pushID(actor.definition().id().toString());
                    try {
                        boolean selected = actor.definition().id().equals(selectedActorId);
                        if (ImGui.selectable(actor.definition().name() + "##Actor", selected)) {
                            selectedActorId = actor.definition().id();
                            // Selecting a row loads that actor's cursor position into the edit
                            // buffer, unless it is already loaded.
                            syncCursor(actor);
                        }
                        ImGui.textDisabled(language.text(
                                "flashback_actor_replay.timeline.actor_summary",
                                actor.definition().presenceClips().size(),
                                actor.definition().actionClips().size()));
                        renderActorControlButton(actor);
                        renderActorRecordButton(actor);
                        if (renderActorDeleteButton(actor)) {
                            deleteRequested = actor;
                        }
                        ImGui.separator();
                    } finally {
                        ImGui.popID();
                    }
                }
            }
        } finally {
            ImGui.endChild();
        }
        if (deleteRequested != null) {
            deleteActor(deleteRequested.definition().id());
        }
        // Looked up again after any deletion, so a deleted actor's properties are not drawn.
        selectedActor().ifPresent(actor -> {
            renderActorOperationFailure(actor);
            renderActorProperties(actor);
        });
    }

    /**
     * Shows the recorder's last failure only under the actor that recording is bound to, and only
     * when the failure is not NONE.
     */
    private void renderActorOperationFailure(ProjectActor actor) {
        boolean activeActor = owner.actorRecording().activeActorId()
                .map(actor.definition().id()::equals)
                .orElse(false);
        ActorOperationFailure failure = owner.actorRecording().lastOperationFailure();
        if (activeActor && failure != ActorOperationFailure.NONE) {
            ImGui.textColored(0xFF7373D8, language.text(failure.translationKey()));
        }
    }

    /**
     * The active actor only shows "exit control" while in CONTROL_PREVIEW. Other actors only show
     * "control" while recording is INACTIVE. Because of the short-circuit, the button is not drawn
     * at all in other states.
     */
    private void renderActorControlButton(ProjectActor actor) {
        boolean activeActor = owner.actorRecording().activeActorId()
                .map(actor.definition().id()::equals)
                .orElse(false);
        if (activeActor) {
            if (owner.actorRecording().state() == ActorRecordingState.CONTROL_PREVIEW
                    && ImGui.button(language.text("flashback_actor_replay.actor.control.exit")
                    + "##Exit" + actor.definition().id(), -1.0F, 0.0F)) {
                owner.exitActorControl();
            }
        } else if (owner.actorRecording().state() == ActorRecordingState.INACTIVE
                && ImGui.button(language.text("flashback_actor_replay.actor.control")
                + "##Control" + actor.definition().id(), -1.0F, 0.0F)) {
            owner.enterActorControl(actor.definition().id());
        }
    }

    /**
     * The button is always drawn, but greyed out during any recording state. The press is returned
     * only when deletion is allowed, and the caller does the deletion itself.
     */
    private boolean renderActorDeleteButton(ProjectActor actor) {
        boolean canDelete = owner.actorRecording().state() == ActorRecordingState.INACTIVE;
        if (!canDelete) {
            ImGui.beginDisabled();
        }
        boolean pressed = ImGui.button(
                language.text("flashback_actor_replay.actor.delete")
                        + "##DeleteActor",
                -1.0F,
                0.0F);
        if (!canDelete) {
            ImGui.endDisabled();
        }
        return canDelete && pressed;
    }

    /**
     * One button serves as record, pause and resume. It is clickable when idle, or for the bound
     * actor during preview, recording or pause. In other states, such as COUNTDOWN, it is drawn
     * disabled with a label for that state.
     */
    private void renderActorRecordButton(ProjectActor actor) {
        ActorRecordingState state = owner.actorRecording().state();
        boolean activeActor = owner.actorRecording().activeActorId()
                .map(actor.definition().id()::equals)
                .orElse(false);
        boolean enabled = state == ActorRecordingState.INACTIVE
                || (activeActor && (state == ActorRecordingState.CONTROL_PREVIEW
                || state == ActorRecordingState.RECORDING
                || state == ActorRecordingState.PAUSED));
        String labelKey;
        switch (state) {
            case RECORDING -> labelKey = "flashback_actor_replay.actor.record.pause";
            case PAUSED -> labelKey = "flashback_actor_replay.actor.record.resume";
            case RESETTING -> labelKey = "flashback_actor_replay.record.resetting";
            case COUNTDOWN -> labelKey = "flashback_actor_replay.record.countdown";
            case FINISHING -> labelKey = "flashback_actor_replay.record.saving";
            default -> labelKey = "flashback_actor_replay.actor.record.action";
        }
        // Only the countdown label takes an argument, the seconds remaining measured against the
        // current System.nanoTime().
        String label = state == ActorRecordingState.COUNTDOWN
                ? language.text(labelKey, owner.actorRecording().countdownSeconds(System.nanoTime()))
                : language.text(labelKey);
        if (!enabled) {
            ImGui.beginDisabled();
        }
        // The button is called before enabled is tested, so it is drawn in every state, and a
        // click only counts when enabled.
        if (ImGui.button(label + "##RecordActor" + actor.definition().id(), -1.0F, 0.0F) && enabled) {
            owner.recordActorActions(actor.definition().id());
        }
        if (!enabled) {
            ImGui.endDisabled();
        }
        if (ImGui.isItemHovered()) {
            ImGui.setTooltip(language.text("flashback_actor_replay.tooltip.record")
                    + " (" + owner.recordBindingName() + ")");
        }
    }

    /**
     * Each checkbox rebuilds the actor with one flag changed and the other copied from the current
     * definition.
     */
    private void renderActorProperties(ProjectActor actor) {
        ImGui.indent();
        ImBoolean visible = new ImBoolean(actor.definition().visible());
        if (ImGui.checkbox(language.text("flashback_actor_replay.actor.visible") + "##" + actor.definition().id(), visible)) {
            replaceActorFlags(actor, visible.get(), actor.definition().includedInExport());
        }
        ImBoolean export = new ImBoolean(actor.definition().includedInExport());
        if (ImGui.checkbox(language.text("flashback_actor_replay.actor.export") + "##" + actor.definition().id(), export)) {
            replaceActorFlags(actor, actor.definition().visible(), export.get());
        }
        syncCursor(actor);
        // Drag speed per pixel is 0.01 with Shift, 1.0 with Ctrl and 0.1 otherwise. Shift takes
        // priority when both are held.
        float speed = ImGui.getIO().getKeyShift()
                ? 0.01F
                : ImGui.getIO().getKeyCtrl() ? 1.0F : 0.1F;
        ImGui.textUnformatted(language.text("flashback_actor_replay.actor.cursor"));
        renderCursorAxis(actor, "X", 0, speed);
        renderCursorAxis(actor, "Y", 1, speed);
        renderCursorAxis(actor, "Z", 2, speed);
        if (ImGui.button(language.text("flashback_actor_replay.actor.cursor.reset") + "##ResetCursor", -1.0F, 0.0F)) {
            // Reset writes the actor's initial transform position as its cursor.
            replaceActorCursor(actor, actor.definition().initialTransform().position());
        }
        // The dimension line only appears when class_310.method_1551().field_1687 is non-null.
        if (class_310.method_1551().field_1687 != null) {
            ImGui.textDisabled(language.text(
                    "flashback_actor_replay.actor.cursor.dimension",
                    class_310.method_1551().field_1687.method_27983().method_29177()));
        }
        // Undo and redo split the row width with an 8-pixel gap. They act on the whole project
        // history, not only the actor properties.
        float historyWidth = ActorPanelLayout.splitButtonWidth(
                ImGui.getContentRegionAvailX(),
                8.0F);
        boolean canUndoProperty = owner.projectSession().canUndo();
        if (!canUndoProperty) {
            ImGui.beginDisabled();
        }
        if (ImGui.button(
                language.text("flashback_actor_replay.timeline.undo") + "##ProjectUndo",
                historyWidth,
                0.0F)) {
            runProjectUndo();
        }
        if (!canUndoProperty) {
            ImGui.endDisabled();
        }
        ImGui.sameLine();
        boolean canRedoProperty = owner.projectSession().canRedo();
        if (!canRedoProperty) {
            ImGui.beginDisabled();
        }
        if (ImGui.button(
                language.text("flashback_actor_replay.timeline.redo") + "##ProjectRedo",
                historyWidth,
                0.0F)) {
            runProjectRedo();
        }
        if (!canRedoProperty) {
            ImGui.endDisabled();
        }
        ImGui.unindent();
    }

    /**
     * Draws one labelled drag field bound to one slot of cursor. Each frame's change updates only
     * the buffer, and replaceActorCursor runs once when the edit is released. A drag from 1.0 to
     * 3.5 therefore produces a single replacement holding 3.5, not one per frame. Values are
     * clamped to ±3e7.
     */
    private void renderCursorAxis(ProjectActor actor, String axis, int index, float speed) {
        float[] value = {cursor[index]};
        ImGui.alignTextToFramePadding();
        ImGui.textUnformatted(axis);
        ImGui.sameLine();
        ImGui.setNextItemWidth(ActorPanelLayout.cursorFieldWidth(
                ImGui.getContentRegionAvailX()));
        if (ImGui.dragFloat("##Cursor" + axis, value, speed, -3.0E7F, 3.0E7F, "%.3f")) {
            cursor[index] = value[0];
        }
        if (ImGui.isItemDeactivatedAfterEdit()) {
            replaceActorCursor(actor, new ActorVec3(cursor[0], cursor[1], cursor[2]));
        }
    }

    /**
     * Draws the automatic marker settings and up to 20 existing markers, only when a project is
     * loaded.
     */
    private void renderMarkers(ProjectSession session) {
        session.project().ifPresent(project -> {
            ImGui.separator();
            ProjectSettings settings = project.settings();
            AutomaticMarkerSettings markerSettings = settings.automaticMarkers();
            ImBoolean enabled = new ImBoolean(markerSettings.enabled());
            if (ImGui.checkbox(language.text("flashback_actor_replay.marker.automatic"), enabled)) {
                // The master toggle keeps the enabled types and the deduplication window as they
                // are.
                replaceMarkerSettings(settings, new AutomaticMarkerSettings(
                        enabled.get(),
                        markerSettings.enabledTypes(),
                        markerSettings.deduplicationWindowTicks()));
            }
            for (AutomaticMarkerType type : AutomaticMarkerType.values()) {
                ImBoolean typeEnabled = new ImBoolean(markerSettings.enabledTypes().contains(type));
                if (ImGui.checkbox(language.text("flashback_actor_replay.marker." + type.name().toLowerCase(Locale.ROOT)) + "##" + type, typeEnabled)) {
                    // Starts from noneOf and copies into it, which also works when the current set
                    // is empty. EnumSet.copyOf on an empty collection that is not an EnumSet would
                    // throw.
                    EnumSet<AutomaticMarkerType> types = EnumSet.noneOf(AutomaticMarkerType.class);
                    types.addAll(markerSettings.enabledTypes());
                    if (typeEnabled.get()) {
                        types.add(type);
                    } else {
                        types.remove(type);
                    }
                    replaceMarkerSettings(settings, new AutomaticMarkerSettings(
                            markerSettings.enabled(),
                            types,
                            markerSettings.deduplicationWindowTicks()));
                }
            }
            ImGui.textDisabled(language.text("flashback_actor_replay.timeline.marker_count", project.markers().size()));
            // Only the first 20 markers are listed, while the count above covers all of them. Each
            // tick is cast to int before formatting.
            project.markers().stream()
                    .limit(20L)
                    .forEach(marker -> ImGui.textDisabled(timecode((int) marker.officialReplayTick()) + "  "
                            + language.text("flashback_actor_replay.marker." + marker.type().name().toLowerCase(Locale.ROOT))));
        });
    }

    /**
     * Runs a timeline command and then reloads project audio, since commands can change clips. Any
     * exception becomes the generic failure message and is not logged or rethrown.
     */
    private void executeTimeline(TimelineCommand command) {
        try {
            timeline.execute(command);
            owner.audioSession().reloadProjectAudio();
            localDiagnostic = language.text("flashback_actor_replay.timeline.saved");
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
        }
    }

    /**
     * Audio is reloaded only when the undo actually changed something.
     */
    private void runTimelineUndo() {
        try {
            if (timeline.undo()) {
                owner.audioSession().reloadProjectAudio();
            }
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
        }
    }

    private void runTimelineRedo() {
        try {
            if (timeline.redo()) {
                owner.audioSession().reloadProjectAudio();
            }
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
        }
    }

    /**
     * Project-level undo can change actors, audio and marker settings, so all three are refreshed
     * when it succeeds. The cursor buffer is forced to reload even when nothing was undone.
     */
    private void runProjectUndo() {
        try {
            if (owner.projectSession().undo()) {
                timeline.invalidate();
                owner.audioSession().reloadProjectAudio();
                owner.markerSettingsChanged();
            }
            editingCursorActorId = null;
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
        }
    }

    private void runProjectRedo() {
        try {
            if (owner.projectSession().redo()) {
                timeline.invalidate();
                owner.audioSession().reloadProjectAudio();
                owner.markerSettingsChanged();
            }
            editingCursorActorId = null;
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
        }
    }

    private void selectClip(UUID clipId) {
        selectedClipId = clipId;
    }

    /**
     * Linear search by id. Returns empty when nothing is selected or the selected actor is no
     * longer in the project, for example after an undo removed it.
     */
    private Optional<ProjectActor> selectedActor() {
        if (selectedActorId == null) {
            return Optional.empty();
        }
        return owner.projectSession().actors().stream()
                .filter(actor -> actor.definition().id().equals(selectedActorId))
                .findFirst();
    }

    /**
     * Loads the project's cursor position into the buffer only when switching to a different
     * actor, or after editingCursorActorId was cleared. Values narrow from the position's
     * components to float.
     */
    private void syncCursor(ProjectActor actor) {
        if (actor.definition().id().equals(editingCursorActorId)) {
            return;
        }
        editingCursorActorId = actor.definition().id();
        cursor[0] = (float) actor.cursorPosition().x();
        cursor[1] = (float) actor.cursorPosition().y();
        cursor[2] = (float) actor.cursorPosition().z();
    }

    /**
     * Rebuilds the definition with every field copied except the two flags, and keeps skin,
     * inventory and cursor unchanged.
     */
    private void replaceActorFlags(ProjectActor actor, boolean visible, boolean includedInExport) {
        ActorDefinition source = actor.definition();
        ActorDefinition definition = new ActorDefinition(
                source.id(),
                source.name(),
                source.skinReference(),
                source.initialTransform(),
                source.presenceClips(),
                source.actionClips(),
                visible,
                includedInExport);
        replaceActor(new ProjectActor(definition, actor.skin(), actor.inventory(), actor.cursorPosition()));
    }

    /**
     * Clearing editingCursorActorId makes the next frame reload the buffer from the saved actor.
     */
    private void replaceActorCursor(ProjectActor actor, ActorVec3 position) {
        replaceActor(new ProjectActor(actor.definition(), actor.skin(), actor.inventory(), position));
        editingCursorActorId = null;
    }

    /**
     * All actor property edits pass through here, and the timeline cache is invalidated only when
     * the replace succeeds.
     */
    private void replaceActor(ProjectActor replacement) {
        try {
            owner.projectSession().replaceActor(replacement);
            timeline.invalidate();
            localDiagnostic = language.text("flashback_actor_replay.timeline.saved");
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
        }
    }

    /**
     * Does nothing while recording is not INACTIVE. If removal from the project fails, the method
     * stops and runtime and selection are left untouched. If discarding the playback runtime
     * fails, this is only logged, because the project change has already happened. Selection is
     * cleared in every successful case, even when another actor was selected.
     */
    private void deleteActor(UUID actorId) {
        if (owner.actorRecording().state() != ActorRecordingState.INACTIVE) {
            return;
        }
        try {
            owner.projectSession().removeActor(actorId);
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.actor.delete_failed");
            return;
        }
        try {
            owner.actorPlayback().discard(actorId);
        } catch (RuntimeException exception) {
            FlashbackActorReplay.LOGGER.warn("Unable to discard deleted actor runtime {}", actorId, exception);
        }
        officialTimeline.forgetActor(actorId);
        selectedActorId = null;
        selectedClipId = null;
        editingCursorActorId = null;
        timeline.invalidate();
        localDiagnostic = language.text("flashback_actor_replay.timeline.saved");
    }

    /**
     * Returns true only when the session restored the removal. Exceptions become a failure message
     * and return false.
     */
    private boolean undoActorDeletion(UUID actorId) {
        try {
            if (!owner.projectSession().undoActorRemoval(actorId)) {
                return false;
            }
            refreshAfterProjectHistory();
            return true;
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
            return false;
        }
    }

    /**
     * Redoing a removal takes the actor out of the project again, so its playback runtime is
     * discarded as on a first delete. Undo does not touch the runtime.
     */
    private boolean redoActorDeletion(UUID actorId) {
        try {
            if (!owner.projectSession().redoActorRemoval(actorId)) {
                return false;
            }
            try {
                owner.actorPlayback().discard(actorId);
            } catch (RuntimeException exception) {
                FlashbackActorReplay.LOGGER.warn("Unable to discard redone actor runtime {}", actorId, exception);
            }
            refreshAfterProjectHistory();
            return true;
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
            return false;
        }
    }

    private void refreshAfterProjectHistory() {
        timeline.invalidate();
        owner.audioSession().reloadProjectAudio();
        owner.markerSettingsChanged();
        editingCursorActorId = null;
    }

    /**
     * Copies every other settings field unchanged, and tells the owner about the marker change
     * only when the replace succeeds.
     */
    private void replaceMarkerSettings(ProjectSettings settings, AutomaticMarkerSettings markers) {
        try {
            owner.projectSession().replaceSettings(new ProjectSettings(
                    settings.snapping(), settings.snapStepTicks(), settings.masterGain(),
                    settings.externalAssetsAllowed(), markers));
            owner.markerSettingsChanged();
        } catch (Exception exception) {
            localDiagnostic = language.text("flashback_actor_replay.timeline.failed");
        }
    }

    /**
     * Only the "available" key takes an argument, the installed Flashback version.
     */
    private String statusText() {
        String key = ReplaySessionPresentation.translationKey(bridge.status(), owner.replaySessionState());
        return "flashback_actor_replay.compatibility.available".equals(key)
                ? language.text(key, bridge.installedFlashbackVersion())
                : language.text(key);
    }

    /**
     * Uses the error colour when the bridge is not AVAILABLE or replay binding failed, a second
     * colour for an active replay and a third for any other state.
     */
    private int statusColour() {
        if (bridge.status() != CompatibilityStatus.AVAILABLE
                || owner.replaySessionState() == ReplaySessionState.REPLAY_BINDING_FAILED) {
            return 0xFF7373D8;
        }
        return owner.replaySessionState() == ReplaySessionState.REPLAY_ACTIVE ? 0xFF76E6A1 : 0xFF68B4D8;
    }

    private void saveTimelineState() {
        configStore.save(configStore.current().withTimelineOpen(timelineOpen));
    }

    /**
     * Formats a tick as hours:minutes:seconds:frames at 20 ticks per second, with each tick
     * counted as 3 frames. Negative ticks are clamped to 0. For example, tick 1234 gives 61
     * seconds with 14 ticks left over, which formats as "00:01:01:42". Hours are not wrapped, so
     * the first field can grow past two digits.
     */
    public static String timecode(int tick) {
        int safeTick = Math.max(0, tick);
        int totalSeconds = safeTick / 20;
        int frames = (safeTick % 20) * 3;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return "%02d:%02d:%02d:%02d".formatted(hours, minutes, seconds, frames);
    }
}
