/*
 * Applies timeline edits through a CommandStack, which holds the current TimelineDocument and an
 * undo and redo history. Each command either yields a new document and a history entry, or throws
 * TimelineEditException and leaves the current instance as it was. Undo returns the exact earlier
 * instance, a history limit drops the oldest entries, an edit that changes nothing records
 * nothing, and a real edit clears redo.
 */
package dev.david629.flashbackactorreplay.timeline;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimelineCommandsTest {
    private static final UUID ACTOR = new UUID(1, 1);
    private static final UUID SOURCE = new UUID(1, 2);
    private static final UUID TAKE = new UUID(2, 1);
    private static final UUID VOICE = new UUID(2, 2);
    private static final UUID RIGHT = new UUID(2, 3);

    /**
     * An actor take over 100..160 and an audio clip over 0..100 with a source offset of 0 and the
     * given fades.
     */
    private static TimelineDocument document(long fadeIn, long fadeOut) {
        return new TimelineDocument(List.of(
                new ActorClip(TAKE, ACTOR, 100, 160, 0, true),
                new AudioClip(VOICE, SOURCE, 0, 100, 0, 1.0, false, true, fadeIn, fadeOut)));
    }

    @Test
    void commandsEditTheDocumentAndUndoRedoWalkTheHistory() {
        TimelineDocument start = document(20, 30);
        CommandStack stack = new CommandStack(start);
        // Moves the take from 100..160 to 400..460; the length of 60 is kept.
        stack.execute(new MoveClipCommand(TAKE, 400));
        // Trimming 10 from the left and 20 from the right shortens each fade by its own edge's cut.
        stack.execute(new TrimClipCommand(VOICE, 10, 80));
        // The offset goes from 0 to 10 because the left edge moved 10. Fade-in is 20 - 10 = 10 and
        // fade-out is 30 - 20 = 10.
        assertEquals(new AudioClip(VOICE, SOURCE, 10, 80, 10, 1.0, false, true, 10, 10),
                stack.current().find(VOICE).orElseThrow());
        // The right half resumes the source where the left stops; fades stay at the outer edges.
        stack.execute(new SplitClipCommand(VOICE, 50, RIGHT));
        assertEquals(List.of(
                new ActorClip(TAKE, ACTOR, 400, 460, 0, true),
                new AudioClip(VOICE, SOURCE, 10, 50, 10, 1.0, false, true, 10, 0),
                new AudioClip(RIGHT, SOURCE, 50, 80, 50, 1.0, false, true, 0, 10)), stack.current().clips());
        stack.execute(new UpdateAudioPropertiesCommand(RIGHT, 2.5, true, 5, 5));
        stack.execute(new SetSourceOffsetCommand(TAKE, 12));
        stack.execute(new DeleteClipCommand(VOICE));
        TimelineDocument end = new TimelineDocument(List.of(
                new ActorClip(TAKE, ACTOR, 400, 460, 12, true),
                new AudioClip(RIGHT, SOURCE, 50, 80, 50, 2.5, true, true, 5, 5)));
        assertEquals(end, stack.current());

        // Six commands ran, so six undos succeed before undo returns false.
        int undone = 0;
        while (stack.undo()) undone++;
        assertEquals(6, undone);
        // Same instance, not just an equal one: undo restores the original document object.
        assertSame(start, stack.current());
        while (stack.redo()) undone--;
        assertEquals(0, undone);
        assertEquals(end, stack.current());
    }

    @Test
    void aRejectedEditChangesNothing() {
        // Fades 60 + 30 = 90 fit within the 100-tick clip, so the starting document is valid.
        CommandStack stack = new CommandStack(document(60, 30));
        TimelineDocument before = stack.current();
        List<TimelineCommand> rejected = List.of(
                new TrimClipCommand(VOICE, 0, 120),            // trim only shrinks
                new TrimClipCommand(VOICE, 0, 50),             // the kept fade-in of 60 no longer fits
                new SplitClipCommand(VOICE, 0, RIGHT),         // a split at an edge leaves an empty half
                new SplitClipCommand(VOICE, 50, TAKE),         // the right half needs an unused UUID
                new UpdateAudioPropertiesCommand(VOICE, 4.01, false, 0, 0),
                new UpdateAudioPropertiesCommand(VOICE, Double.NaN, false, 0, 0),
                new UpdateAudioPropertiesCommand(TAKE, 1, false, 0, 0),   // not an audio clip
                new MoveClipCommand(TAKE, Long.MAX_VALUE - 10),            // the end would overflow
                new DeleteClipCommand(RIGHT));                             // unknown clip
        // After each rejection the document is the same instance and there is nothing to undo.
        for (TimelineCommand command : rejected) {
            assertThrows(TimelineEditException.class, () -> stack.execute(command), command.toString());
            assertSame(before, stack.current());
            assertFalse(stack.canUndo());
        }
        // The rules every clip is built under: non-empty, non-negative ranges and source ticks.
        assertThrows(TimelineEditException.class, () -> new ActorClip(TAKE, ACTOR, 5, 5, 0, true));
        assertThrows(TimelineEditException.class, () -> new ActorClip(TAKE, ACTOR, -1, 5, 0, true));
        assertThrows(TimelineEditException.class, () -> new SetSourceOffsetCommand(TAKE, -1));
        assertThrows(TimelineEditException.class, () -> new MoveClipCommand(TAKE, -1));
        // A document holding the same clip twice is rejected.
        assertThrows(TimelineEditException.class,
                () -> new TimelineDocument(List.of(before.clips().get(0), before.clips().get(0))));
    }

    @Test
    void historyIsBoundedAndANoOpEditKeepsRedo() {
        // History limit 2.
        CommandStack stack = new CommandStack(document(0, 0), 2);
        // Moves to 200, 300 and 400, which is three entries against a limit of 2, so the oldest
        // one is dropped.
        for (long start = 200; start <= 400; start += 100) stack.execute(new MoveClipCommand(TAKE, start));
        // Undo takes the take back from 400 to 300.
        assertTrue(stack.undo());
        // Moving to where the clip already is records nothing and leaves the redo branch intact.
        stack.execute(new MoveClipCommand(TAKE, 300));
        assertTrue(stack.canRedo());
        // Back to 200. A further undo fails because the limit of 2 dropped the earlier entry.
        assertTrue(stack.undo());
        assertFalse(stack.undo());
        assertEquals(200, stack.current().find(TAKE).orElseThrow().startTick());
        // A real change empties the redo branch.
        stack.execute(new MoveClipCommand(TAKE, 250));
        assertFalse(stack.canRedo());
    }
}
