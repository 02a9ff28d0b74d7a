package dev.david629.flashbackactorreplay.timeline;

/** All mutating editor operations implement this single sealed edit contract. */
public sealed interface TimelineCommand
        permits MoveClipCommand,
                TrimClipCommand,
                SplitClipCommand,
                DeleteClipCommand,
                UpdateAudioPropertiesCommand,
                SetSourceOffsetCommand {
    /** Applies the edit to an immutable document and returns the resulting document. */
    TimelineDocument apply(TimelineDocument document);
}
