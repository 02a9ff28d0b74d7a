/*
 * Holds the current document and undo/redo deques of before/after snapshot pairs, with the newest
 * pair at the front of each deque. execute applies a command and records the pair. undo and redo
 * move a pair between the deques and set current to its before or after snapshot.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

/** Bounded undo/redo history backed by immutable document snapshots. */
public final class CommandStack {
    public static final int DEFAULT_MAX_HISTORY = 256;

    private final int maxHistory;
    private final Deque<HistoryEntry> undo = new ArrayDeque<>();
    private final Deque<HistoryEntry> redo = new ArrayDeque<>();
    private TimelineDocument current;

    public CommandStack(TimelineDocument initial) {
        this(initial, DEFAULT_MAX_HISTORY);
    }

    public CommandStack(TimelineDocument initial, int maxHistory) {
        this.current = Objects.requireNonNull(initial, "initial");
        if (maxHistory < 1 || maxHistory > 10_000) {
            throw new IllegalArgumentException("maxHistory must be within 1..10000");
        }
        this.maxHistory = maxHistory;
    }

    public TimelineDocument current() {
        return current;
    }

    public TimelineDocument execute(TimelineCommand command) {
        Objects.requireNonNull(command, "command");
        TimelineDocument before = current;
        // If apply throws, nothing has changed yet, so a rejected edit leaves the document and
        // history untouched.
        TimelineDocument after = Objects.requireNonNull(command.apply(before), "command result");
        // An edit that yields an equal document, such as a move to the current start, adds no
        // history and keeps redo.
        if (after.equals(before)) {
            return before;
        }
        undo.addFirst(new HistoryEntry(before, after));
        // Drops the oldest entries from the back; with 256 as the limit, the 257th edit discards
        // the first.
        while (undo.size() > maxHistory) {
            undo.removeLast();
        }
        // Redo entries branch from an older state, so a new edit discards them.
        redo.clear();
        current = after;
        return after;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public boolean undo() {
        HistoryEntry entry = undo.pollFirst();
        if (entry == null) {
            return false;
        }
        current = entry.before();
        redo.addFirst(entry);
        return true;
    }

    public boolean redo() {
        HistoryEntry entry = redo.pollFirst();
        if (entry == null) {
            return false;
        }
        current = entry.after();
        undo.addFirst(entry);
        return true;
    }

    /** Drops undo/redo history without discarding the current document. */
    public void clearHistory() {
        undo.clear();
        redo.clear();
    }

    public int undoSize() {
        return undo.size();
    }

    public int redoSize() {
        return redo.size();
    }

    public CommandStack copy() {
        // Entries hold immutable documents, so the copy can share them; edits to either stack
        // leave the other unchanged.
        CommandStack copy = new CommandStack(current, maxHistory);
        copy.undo.addAll(undo);
        copy.redo.addAll(redo);
        return copy;
    }

    private record HistoryEntry(TimelineDocument before, TimelineDocument after) {}
}
