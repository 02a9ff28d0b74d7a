/*
 * Draws per-actor tracks inside an ImGui timeline window and turns mouse and keyboard input on
 * them into timeline commands. Each frame the caller reserves space with reserveRows, draws with
 * render, and forwards presses to beginPointer, releases to finishPointer and keys to
 * handleShortcuts; all of them rebuild an ActorTimelineLayout from the actor list, the geometry
 * and the collapsed set. Clip edits are never applied here: a press on a clip stores a Drag,
 * drawing shows a live preview from it, and on release a move or trim command goes to
 * commandExecutor. Collapsed actors, the drag, the context-menu actor, the actor-history id and
 * the popup flags persist between frames until resetSession clears them.
 */
package dev.david629.flashbackactorreplay.client.timeline;

import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.timeline.ActorClip;
import dev.david629.flashbackactorreplay.timeline.ActorPresenceTimelineClip;
import dev.david629.flashbackactorreplay.timeline.DeleteClipCommand;
import dev.david629.flashbackactorreplay.timeline.MoveClipCommand;
import dev.david629.flashbackactorreplay.timeline.SplitClipCommand;
import dev.david629.flashbackactorreplay.timeline.TimelineClip;
import dev.david629.flashbackactorreplay.timeline.TimelineCommand;
import dev.david629.flashbackactorreplay.timeline.TimelineDocument;
import dev.david629.flashbackactorreplay.timeline.TrimClipCommand;

import imgui.moulberry90.ImDrawList;
import imgui.moulberry90.ImGui;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class FlashbackTimelineBridge {

    /**
     * Pixel tolerance around a clip's edges. In beginPointer, a press within this distance of an
     * edge trims instead of moving: for a clip drawn from x=100 to x=200, a press at 103 trims
     * left, 197 trims right and 150 moves. findClipAt also widens each clip's hit range by this
     * amount on both sides.
     */
    private static final float EDGE_HIT_WIDTH = 4.0F;
    /**
     * The leading "##" makes ImGui treat the whole string as a hidden ID with no visible label;
     * openPopup and beginPopup must use this same ID for the popup to open.
     */
    private static final String ACTOR_TRACK_POPUP_ID =
            "##FlashbackActorReplayActorTrackPopup";

    /**
     * Read again on every call, so each method works on the current document rather than a stored
     * copy.
     */
    private final Supplier<TimelineDocument> document;
    private final Consumer<TimelineCommand> commandExecutor;
    private final Runnable undo;
    private final Runnable redo;
    private final IntSupplier currentTick;
    private final Consumer<UUID> actorSelection;
    private final Supplier<UUID> selectedActor;
    private final Consumer<UUID> clipSelection;
    private final Supplier<UUID> selectedClip;
    private final Function<String, String> actorLabel;
    private final Supplier<String> visibilityLabel;
    private final Supplier<String> actionsLabel;
    private final Consumer<UUID> actorDeletion;
    private final BooleanSupplier actorDeletionEnabled;
    private final Supplier<String> deleteTrackLabel;
    /**
     * Given the last removed actor's id, these return true when they performed the undo or redo
     * for it. False lets handleShortcuts fall through to clip shortcuts and drop the id.
     */
    private final Predicate<UUID> actorDeletionUndo;
    private final Predicate<UUID> actorDeletionRedo;
    /**
     * Ids of actors whose tracks show only their header row; extraRowCount counts one row for
     * these and three for the rest.
     */
    private final Set<UUID> collapsedActors = new HashSet<>();
    /**
     * Active clip drag, or null. beginPointer sets it; finishPointer, forgetActor and resetSession
     * clear it.
     */
    private Drag drag;
    private UUID contextActorId;
    /**
     * Set by forgetActor so the next Ctrl+Z or Ctrl+Y goes to actorDeletionUndo or
     * actorDeletionRedo. Left-clicks, and presses that miss every row, clear it.
     */
    private UUID actorHistoryId;
    /**
     * Set by a right-click on a header and consumed on the next renderActorTrackPopup call, which
     * opens the popup there. popupVisible records whether the popup was open at the last render.
     * While either flag is true, handleShortcuts swallows shortcuts.
     */
    private boolean popupRequested;
    private boolean popupVisible;

    /**
     * Every argument is required; a null one throws NullPointerException naming the parameter.
     */
    public FlashbackTimelineBridge(Supplier<TimelineDocument> document,
            Consumer<TimelineCommand> commandExecutor, Runnable undo,
            Runnable redo, IntSupplier currentTick, Consumer<UUID> actorSelection,
            Supplier<UUID> selectedActor, Consumer<UUID> clipSelection,
            Supplier<UUID> selectedClip, Function<String, String> actorLabel,
            Supplier<String> visibilityLabel, Supplier<String> actionsLabel,
            Consumer<UUID> actorDeletion, BooleanSupplier actorDeletionEnabled,
            Supplier<String> deleteTrackLabel,
            Predicate<UUID> actorDeletionUndo, Predicate<UUID> actorDeletionRedo) {
        this.document = Objects.requireNonNull(document, "document");
        this.commandExecutor =
                Objects.requireNonNull(commandExecutor, "commandExecutor");
        this.undo = Objects.requireNonNull(undo, "undo");
        this.redo = Objects.requireNonNull(redo, "redo");
        this.currentTick = Objects.requireNonNull(currentTick, "currentTick");
        this.actorSelection = Objects.requireNonNull(actorSelection, "actorSelection");
        this.selectedActor = Objects.requireNonNull(selectedActor, "selectedActor");
        this.clipSelection = Objects.requireNonNull(clipSelection, "clipSelection");
        this.selectedClip = Objects.requireNonNull(selectedClip, "selectedClip");
        this.actorLabel = Objects.requireNonNull(actorLabel, "actorLabel");
        this.visibilityLabel =
                Objects.requireNonNull(visibilityLabel, "visibilityLabel");
        this.actionsLabel = Objects.requireNonNull(actionsLabel, "actionsLabel");
        this.actorDeletion =
                Objects.requireNonNull(actorDeletion, "actorDeletion");
        this.actorDeletionEnabled =
                Objects.requireNonNull(actorDeletionEnabled,
                        "actorDeletionEnabled");
        this.deleteTrackLabel =
                Objects.requireNonNull(deleteTrackLabel, "deleteTrackLabel");
        this.actorDeletionUndo =
                Objects.requireNonNull(actorDeletionUndo, "actorDeletionUndo");
        this.actorDeletionRedo =
                Objects.requireNonNull(actorDeletionRedo, "actorDeletionRedo");
    }

    /**
     * Example: three actors, one of them collapsed, give 1 + 3 + 3 = 7 rows. An empty list gives
     * 0.
     */
    public int extraRowCount(List<ProjectActor> actors) {
        int rows = 0;
        for (ProjectActor actor : actors) {
            rows += collapsedActors.contains(actor.definition().id()) ? 1 : 3;
        }
        return rows;
    }

    public void resetSession() {
        collapsedActors.clear();
        drag = null;
        contextActorId = null;
        actorHistoryId = null;
        popupRequested = false;
        popupVisible = false;
    }

    /**
     * ImGui.dummy only advances the window's layout cursor by the tracks' total height so later
     * widgets start below them; nothing is drawn. Nothing is reserved when validGeometry fails.
     */
    public void reserveRows(List<ProjectActor> actors,
            OfficialTimelineGeometry geometry) {
        if (!validGeometry(actors, geometry)) {
            return;
        }
        ActorTimelineLayout layout = layout(actors, geometry);
        ImGui.dummy(0F, layout.totalHeight());
    }

    /**
     * Draws in three clipped passes: row backgrounds across the full width, then labels and expand
     * arrows in the label column left of contentLeft, then clips in the content area. After that
     * it processes the popup and commits a drag if the mouse was released this frame.
     */
    public void render(List<ProjectActor> actors,
            OfficialTimelineGeometry geometry) {
        // The popup is still processed here, so a pending request or an open popup is handled even
        // when no tracks are drawn.
        if (!validGeometry(actors, geometry)) {
            renderActorTrackPopup(actors);
            return;
        }
        // A single snapshot serves every pass, so all of them draw the same document state.
        TimelineDocument snapshot = document.get();
        ActorTimelineLayout layout = layout(actors, geometry);
        var draw = ImGui.getWindowDrawList();
        draw.pushClipRect(geometry.windowX(), geometry.viewportTop(),
                geometry.windowRight(), geometry.viewportBottom(), true);
        try {
            UUID selectedActorId = selectedActor.get();
            // With no actor selected, the actor that owns the selected clip gets its header
            // highlighted instead.
            if (selectedActorId == null) {
                selectedActorId = selectedActorForClip(snapshot);
            }
            for (ActorTimelineLayout.Row row : layout.rows()) {
                float top = row.top();
                // Pulled up one pixel so the fill and the separator line drawn at this y stay
                // above row.bottom().
                float bottom = row.bottom() - 1F;
                boolean actorSelected = row.actorId().equals(selectedActorId);
                // Three fills: a selected actor's header row, other header rows, and the
                // visibility and actions rows.
                draw.addRectFilled(geometry.windowX(), top,
                        geometry.windowRight(), bottom,
                        actorSelected && row.type() == ActorTimelineLayout.RowType.ACTOR
                                ? 0xE326303B
                                : row.type() == ActorTimelineLayout.RowType.ACTOR
                                ? 0xE31A2028
                                : 0xE3161B22);
                draw.addLine(geometry.windowX(), bottom, geometry.windowRight(),
                        bottom, 0xFF303B48);
            }
        } finally {
            draw.popClipRect();
        }
        // The clip rectangle stops one pixel left of contentLeft, so labels never overlap the
        // divider line drawn there in the third pass.
        draw.pushClipRect(geometry.windowX(), geometry.viewportTop(),
                geometry.contentLeft() - 1F, geometry.viewportBottom(), true);
        try {
            for (ActorTimelineLayout.Row row : layout.rows()) {
                boolean parent =
                        row.type() == ActorTimelineLayout.RowType.ACTOR;
                float textX =
                        geometry.windowX() + 4F + row.depth() * 12F;
                if (parent) {
                    float cy = row.top() + geometry.laneHeight() * 0.5F;
                    // Expanded actors get a downward-pointing triangle and collapsed ones a
                    // right-pointing one, centred vertically in the lane height.
                    if (row.expanded()) {
                        draw.addTriangleFilled(textX, cy - 2.5F, textX + 7F,
                                cy - 2.5F, textX + 3.5F, cy + 2.5F, 0xFF9AA7B5);
                    } else {
                        draw.addTriangleFilled(textX + 1F, cy - 3.5F,
                                textX + 1F, cy + 3.5F, textX + 6F, cy,
                                0xFF9AA7B5);
                    }
                    // Moves the label past the 11 px taken by the arrow.
                    textX += 11F;
                }
                // The label may run up to 4 px before contentLeft; the width is clamped at zero so
                // elide gets no negative value.
                float available =
                        Math.max(0F, geometry.contentLeft() - textX - 4F);
                String visibleLabel = elide(row.label(), available);
                draw.addText(textX, row.top() + 1F,
                        parent ? 0xFFE4EBF2 : 0xFFAFBAC6, visibleLabel);
                // The full label appears as a tooltip only when it was shortened and the mouse is
                // over that row's label area.
                if (!visibleLabel.equals(row.label())
                        && ImGui.isMouseHoveringRect(geometry.windowX(),
                        row.top(), geometry.contentLeft(), row.bottom())) {
                    ImGui.setTooltip(row.label());
                }
            }
        } finally {
            draw.popClipRect();
        }
        draw.pushClipRect(geometry.contentLeft(), geometry.viewportTop(),
                geometry.windowRight(), geometry.viewportBottom(), true);
        try {
            draw.addLine(geometry.contentLeft(), geometry.viewportTop(),
                    geometry.contentLeft(), geometry.viewportBottom(),
                    0xFF3B4858);
            for (ActorTimelineLayout.Row row : layout.rows()) {
                if (row.type() == ActorTimelineLayout.RowType.VISIBILITY) {
                    // Each clip is drawn through preview, so a clip being dragged shows its
                    // pending timing rather than its stored one. The selected clip uses a brighter
                    // colour.
                    for (ActorPresenceTimelineClip clip : snapshot.actorPresenceClips()) {
                        if (!clip.actorId().equals(row.actorId())) {
                            continue;
                        }
                        drawTimelineClip(draw, preview(clip, geometry), geometry,
                                row.top() + 2F, row.bottom() - 3F,
                                clip.clipId().equals(selectedClip.get())
                                        ? 0xFFB7CC67
                                        : 0xE697AC54);
                    }
                } else if (row.type() == ActorTimelineLayout.RowType.ACTIONS) {
                    for (ActorClip clip : snapshot.actorClips()) {
                        if (!clip.actorId().equals(row.actorId())) {
                            continue;
                        }
                        drawTimelineClip(draw, preview(clip, geometry), geometry,
                                row.top() + 2F, row.bottom() - 3F,
                                clip.clipId().equals(selectedClip.get())
                                        ? 0xFFFFB85C
                                        : 0xE6D8892F);
                    }
                }
            }
        } finally {
            draw.popClipRect();
        }
        renderActorTrackPopup(actors);
        // A release also ends the drag here at the current mouse x. finishPointer clears drag
        // first, so the gesture commits at most once even if the caller also calls finishPointer.
        if (drag != null && ImGui.isMouseReleased(0)) {
            finishPointer(actors, geometry, ImGui.getMousePosX());
        }
    }

    /**
     * Returns true when an actor row consumed the press. Only the left (0) and right (1) buttons
     * are handled.
     */
    public boolean beginPointer(List<ProjectActor> actors,
            OfficialTimelineGeometry geometry, float mouseX, float mouseY,
            int mouseButton) {
        boolean rightClick = mouseButton == 1;
        boolean leftClick = mouseButton == 0;
        if (!leftClick && !rightClick) {
            return false;
        }
        if (!validGeometry(actors, geometry)) {
            return false;
        }
        // A left press within 6 px of the playhead's x is left unconsumed, even on an actor row.
        if (leftClick && Math.abs(mouseX - geometry.xForTick(currentTick.getAsInt())) <= 6F) {
            return false;
        }
        ActorTimelineLayout.Row row =
                layout(actors, geometry).rowAt(geometry, mouseX, mouseY);
        if (row == null) {
            actorHistoryId = null;
            return false;
        }
        // Any press on a row selects that row's actor, before the button-specific handling below.
        actorSelection.accept(row.actorId());
        // A right-click opens the track popup only on a header row inside the label column, and
        // clears the clip selection. Right-clicks on other rows only select the actor, but are
        // still consumed.
        if (rightClick) {
            if (row.type() == ActorTimelineLayout.RowType.ACTOR
                    && mouseX < geometry.contentLeft()) {
                clipSelection.accept(null);
                contextActorId = row.actorId();
                popupRequested = true;
            }
            return true;
        }
        actorHistoryId = null;
        if (!leftClick) {
            return true;
        }
        if (row.type() == ActorTimelineLayout.RowType.ACTOR) {
            // Toggles collapse: add returns false when the id is already present, and the remove
            // then expands the actor. A left-click on a header in the content area only selects
            // the actor.
            if (mouseX < geometry.contentLeft()
                    && !collapsedActors.add(row.actorId())) {
                collapsedActors.remove(row.actorId());
            }
            return true;
        }
        if (mouseX < geometry.contentLeft()) {
            return true;
        }
        TimelineDocument snapshot = document.get();
        // Searches only the list matching the row type, filtered to the row's actor.
        TimelineClip hit = row.type() == ActorTimelineLayout.RowType.ACTIONS
                ? findClipAt(snapshot.actorClips(), row.actorId(), geometry, mouseX)
                : findClipAt(snapshot.actorPresenceClips(), row.actorId(), geometry, mouseX);
        if (hit == null) {
            return true;
        }
        clipSelection.accept(hit.clipId());
        float left = geometry.xForTick(hit.startTick());
        float right = geometry.xForTick(hit.endTickExclusive());
        DragMode mode;
        // The left edge is tested first, so on a clip narrower than twice EDGE_HIT_WIDTH a press
        // near both edges trims left.
        if (mouseX - left <= EDGE_HIT_WIDTH) {
            mode = DragMode.TRIM_LEFT;
        } else if (right - mouseX <= EDGE_HIT_WIDTH) {
            mode = DragMode.TRIM_RIGHT;
        } else {
            mode = DragMode.MOVE;
        }
        // Stores the tick under the cursor at press time; preview measures the drag as the tick
        // offset from this value.
        drag = new Drag(hit, mode, geometry.tickForX(mouseX));
        return true;
    }

    /**
     * Drops UI state tied to a removed actor and sets actorHistoryId to it, so the next undo or
     * redo shortcut is offered to the actor-deletion handlers first. A drag on one of that actor's
     * clips is abandoned without sending a command.
     */
    public void forgetActor(UUID actorId) {
        Objects.requireNonNull(actorId, "actorId");
        collapsedActors.remove(actorId);
        if (actorId.equals(contextActorId)) {
            contextActorId = null;
        }
        if (contextActorId == null) {
            popupRequested = false;
        }
        actorHistoryId = actorId;
        if (drag != null && actorId.equals(actorId(drag.original()))) {
            drag = null;
        }
    }

    /**
     * Returns true whenever a drag was active, including when nothing changed. drag is cleared
     * before the command is built, so the gesture ends even if commandExecutor throws.
     */
    public boolean finishPointer(List<ProjectActor> actors,
            OfficialTimelineGeometry geometry, float mouseX) {
        Drag active = drag;
        if (active == null) {
            return false;
        }
        drag = null;
        TimelineClip changed = preview(active, geometry, mouseX);
        // Unchanged timing sends no command; for example, releasing at the same tick as the press,
        // or trimming against a clamp limit.
        if (changed.startTick() == active.original().startTick()
                && changed.endTickExclusive() == active.original().endTickExclusive()) {
            return true;
        }
        // A move sends only the new start tick. Both trims send the new start and end.
        TimelineCommand command = switch (active.mode()) {
            case MOVE -> new MoveClipCommand(active.original().clipId(),
                    changed.startTick());
            case TRIM_LEFT, TRIM_RIGHT -> new TrimClipCommand(
                    active.original().clipId(), changed.startTick(),
                    changed.endTickExclusive());
        };
        commandExecutor.accept(command);
        return true;
    }

    /**
     * An active drag counts as hovered wherever the mouse is. Otherwise the answer is whether the
     * mouse is over any actor row.
     */
    public boolean isActorLaneHovered(List<ProjectActor> actors,
            OfficialTimelineGeometry geometry, float mouseX, float mouseY) {
        if (!validGeometry(actors, geometry)) {
            return drag != null;
        }
        return drag != null
                || layout(actors, geometry).rowAt(geometry, mouseX, mouseY) != null;
    }

    /**
     * Returns true when a shortcut was consumed. Ctrl+Shift+Z sets both undoPressed and
     * redoPressed, which is why the actor-history undo below checks !shift.
     */
    public boolean handleShortcuts() {
        // Key codes: 90 = Z, 89 = Y, 66 = B, 261 = Delete
        boolean control = ImGui.getIO().getKeyCtrl();
        boolean shift = ImGui.getIO().getKeyShift();
        boolean undoPressed = control && ImGui.isKeyPressed(90, false);
        boolean redoPressed = control
                && (ImGui.isKeyPressed(89, false)
                || (shift && ImGui.isKeyPressed(90, false)));
        boolean destructiveClipShortcut =
                ImGui.isKeyPressed(261, false)
                        || (control && ImGui.isKeyPressed(66, false));
        // While the track popup is requested or open, these shortcuts are consumed without any
        // action.
        if (popupRequested || popupVisible) {
            return undoPressed || redoPressed || destructiveClipShortcut;
        }
        // Actor-deletion history takes priority. If a handler declines, the id is dropped and the
        // key falls through to the clip shortcuts below.
        UUID historyActor = actorHistoryId;
        if (historyActor != null && undoPressed && !shift) {
            if (actorDeletionUndo.test(historyActor)) {
                return true;
            }
            actorHistoryId = null;
        }
        if (historyActor != null && redoPressed) {
            if (actorDeletionRedo.test(historyActor)) {
                return true;
            }
            actorHistoryId = null;
        }
        // Undo, redo, split and delete act only while the selected clip still exists in the
        // document; with no valid selection, Ctrl+Z returns false here.
        UUID selected = selectedClip.get();
        if (selected == null || document.get().find(selected).isEmpty()) {
            return false;
        }
        if (control && ImGui.isKeyPressed(90, false)) {
            if (shift) {
                redo.run();
            } else {
                undo.run();
            }
            return true;
        }
        if (control && ImGui.isKeyPressed(89, false)) {
            redo.run();
            return true;
        }
        TimelineClip clip = document.get().find(selected).orElse(null);
        if (clip == null) {
            return false;
        }
        int playhead = currentTick.getAsInt();
        // Splits only when the playhead is strictly inside the clip: for a clip spanning 100 to
        // 200, playheads at 100 or 200 do nothing and 150 splits. A fresh random UUID is passed to
        // the command.
        if (control && ImGui.isKeyPressed(66, false)
                && playhead > clip.startTick() && playhead < clip.endTickExclusive()) {
            commandExecutor.accept(new SplitClipCommand(clip.clipId(), playhead,
                    UUID.randomUUID()));
            return true;
        }
        // The selection is cleared after deletion.
        if (ImGui.isKeyPressed(261, false)) {
            commandExecutor.accept(new DeleteClipCommand(clip.clipId()));
            clipSelection.accept(null);
            return true;
        }
        return false;
    }

    /**
     * Returns the first clip of the actor whose on-screen span, clamped to the content area and
     * widened by EDGE_HIT_WIDTH on both sides, contains mouseX. For overlapping clips, list order
     * decides which one wins.
     */
    private TimelineClip findClipAt(List<? extends TimelineClip> clips,
            UUID actorId, OfficialTimelineGeometry geometry, float mouseX) {
        for (TimelineClip clip : clips) {
            UUID owner = actorId(clip);
            if (!owner.equals(actorId)) {
                continue;
            }
            float left = Math.max(geometry.contentLeft(),
                    geometry.xForTick(clip.startTick()));
            float right = Math.min(geometry.windowRight(),
                    geometry.xForTick(clip.endTickExclusive()));
            if (mouseX >= left - EDGE_HIT_WIDTH
                    && mouseX <= right + EDGE_HIT_WIDTH) {
                return clip;
            }
        }
        return null;
    }

    /**
     * Must run every frame, because beginPopup and endPopup are paired here. The actor is checked
     * against the current list both when opening and while open, and the popup closes if the actor
     * is gone. The deletion callback runs only after endPopup, outside the popup's scope.
     */
    private void renderActorTrackPopup(List<ProjectActor> actors) {
        UUID deleteRequested = null;
        if (popupRequested) {
            popupRequested = false;
            UUID actorId = contextActorId;
            boolean actorExists = actorId != null && actors.stream()
                    .anyMatch(actor -> actor.definition().id().equals(actorId));
            if (actorExists) {
                ImGui.openPopup(ACTOR_TRACK_POPUP_ID);
            } else {
                contextActorId = null;
            }
        }
        popupVisible = ImGui.beginPopup(ACTOR_TRACK_POPUP_ID);
        if (!popupVisible) {
            return;
        }
        try {
            UUID actorId = contextActorId;
            boolean actorExists = actorId != null && actors.stream()
                    .anyMatch(actor -> actor.definition().id().equals(actorId));
            if (!actorExists) {
                contextActorId = null;
                ImGui.closeCurrentPopup();
                return;
            }
            boolean canDelete = actorDeletionEnabled.getAsBoolean();
            if (!canDelete) {
                ImGui.beginDisabled();
            }
            // The "##" suffix gives the menu item a fixed ImGui ID whatever text deleteTrackLabel
            // returns.
            boolean pressed = ImGui.menuItem(deleteTrackLabel.get()
                    + "##DeleteFlashbackActorReplayActorTrack");
            if (!canDelete) {
                ImGui.endDisabled();
            }
            if (canDelete && pressed) {
                deleteRequested = actorId;
                contextActorId = null;
                ImGui.closeCurrentPopup();
            }
        } finally {
            ImGui.endPopup();
        }
        if (deleteRequested != null) {
            actorDeletion.accept(deleteRequested);
        }
    }

    /**
     * Any clip that is not an ActorClip is cast to ActorPresenceTimelineClip, so other clip types
     * throw ClassCastException.
     */
    private static UUID actorId(TimelineClip clip) {
        return clip instanceof ActorClip action
                ? action.actorId()
                : ((ActorPresenceTimelineClip) clip).actorId();
    }

    /**
     * Both ends are clamped to the content area, so a clip entirely off-screen collapses to zero
     * width and is skipped. For example, with contentLeft 120, a clip from x=50 to x=110 becomes
     * 120 to 120.
     */
    private void drawTimelineClip(ImDrawList draw,
            TimelineClip clip, OfficialTimelineGeometry geometry, float top,
            float bottom, int colour) {
        float left = Math.max(geometry.contentLeft(),
                Math.min(geometry.windowRight(),
                        geometry.xForTick(clip.startTick())));
        float right = Math.max(geometry.contentLeft(),
                Math.min(geometry.windowRight(),
                        geometry.xForTick(clip.endTickExclusive())));
        if (right <= left) {
            return;
        }
        draw.addRectFilled(left, top, right, bottom, colour, 1F);
        if (clip.clipId().equals(selectedClip.get())) {
            draw.addLine(left, top, left, bottom, 0xFFFFFFFF, 1F);
            draw.addLine(right, top, right, bottom, 0xFFFFFFFF, 1F);
        }
        float mouseX = ImGui.getMousePosX();
        float mouseY = ImGui.getMousePosY();
        if (mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom) {
            // Seconds are shown at 20 ticks per second, so a 50-tick clip reads 2.50s.
            ImGui.setTooltip("%d - %d ticks (%.2fs)".formatted(
                    clip.startTick(), clip.endTickExclusive(),
                    clip.durationTicks() / 20D));
        }
    }

    /**
     * Returns the clip unchanged unless it is the one being dragged. In that case it returns the
     * drag preview at the current mouse x.
     */
    private TimelineClip preview(TimelineClip clip,
            OfficialTimelineGeometry geometry) {
        Drag active = drag;
        if (active == null || !active.original().clipId().equals(clip.clipId())) {
            return clip;
        }
        return preview(active, geometry, ImGui.getMousePosX());
    }

    /**
     * Example with a clip from 100 to 200, source start 0. MOVE by -150 clamps at 0, giving 0 to
     * 100. TRIM_LEFT by +30 gives 130 to 200 with source start 30, keeping content aligned; by -20
     * it stays at 100. TRIM_RIGHT by -150 gives 100 to 101; by +50 it stays at 200, because trims
     * can only shorten a clip.
     */
    private TimelineClip preview(Drag active,
            OfficialTimelineGeometry geometry, float mouseX) {
        TimelineClip original = active.original();
        long delta = geometry.tickForX(mouseX) - active.mouseStartTick();
        return switch (active.mode()) {
            case MOVE -> {
                long start = Math.max(0L, original.startTick() + delta);
                yield original.withTiming(start,
                        start + original.durationTicks(),
                        original.sourceStartTick());
            }
            case TRIM_LEFT -> {
                long start = Math.max(original.startTick(),
                        Math.min(original.endTickExclusive() - 1L,
                                original.startTick() + delta));
                yield original.withTiming(start, original.endTickExclusive(),
                        original.sourceStartTick()
                                + start - original.startTick());
            }
            case TRIM_RIGHT -> {
                long end = Math.max(original.startTick() + 1L,
                        Math.min(original.endTickExclusive(),
                                original.endTickExclusive() + delta));
                yield original.withTiming(original.startTick(), end,
                        original.sourceStartTick());
            }
        };
    }

    /**
     * Maps the selected clip to its owning actor, or null when no clip is selected or the clip is
     * missing from the snapshot.
     */
    private UUID selectedActorForClip(TimelineDocument snapshot) {
        UUID selected = selectedClip.get();
        TimelineClip clip = selected == null ? null : snapshot.find(selected).orElse(null);
        if (clip instanceof ActorClip action) {
            return action.actorId();
        }
        if (clip instanceof ActorPresenceTimelineClip presence) {
            return presence.actorId();
        }
        return null;
    }

    /**
     * Drops one character at a time from the end until the text plus an ellipsis fits, measuring
     * each candidate. If no prefix fits, it returns the ellipsis alone, which may still be wider
     * than availableWidth.
     */
    private static String elide(String text, float availableWidth) {
        if (text.isEmpty() || availableWidth <= 0F) {
            return "";
        }
        if (ImGui.calcTextSizeX(text) <= availableWidth) {
            return text;
        }
        String suffix = "\u2026";
        int end = text.length();
        while (end > 0
                && ImGui.calcTextSizeX(text.substring(0, end) + suffix)
                > availableWidth) {
            end--;
        }
        return end == 0 ? suffix : text.substring(0, end) + suffix;
    }

    /**
     * Tracks are neither drawn nor interactive with a null geometry, an empty actor list, a window
     * narrower than 80 px, or a viewport shorter than one lane.
     */
    private static boolean validGeometry(List<ProjectActor> actors,
            OfficialTimelineGeometry geometry) {
        return geometry != null && !actors.isEmpty()
                && geometry.windowWidth() >= 80F
                && geometry.viewportBottom() - geometry.viewportTop()
                >= geometry.laneHeight();
    }

    /**
     * Rebuilt on every call from the current collapsed set, so toggling collapse takes effect on
     * the next call.
     */
    private ActorTimelineLayout layout(List<ProjectActor> actors,
            OfficialTimelineGeometry geometry) {
        return ActorTimelineLayout.build(actors, geometry, collapsedActors,
                actorLabel, visibilityLabel, actionsLabel);
    }

    private enum DragMode {
        MOVE,
        TRIM_LEFT,
        TRIM_RIGHT
    }

    /**
     * original is the clip as it was at press time; mouseStartTick is the tick under the cursor at
     * that moment.
     */
    private record Drag(TimelineClip original, DragMode mode, long mouseStartTick) {}
}
