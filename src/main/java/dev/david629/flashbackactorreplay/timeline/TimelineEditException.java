package dev.david629.flashbackactorreplay.timeline;

/** Thrown when an edit would make a timeline invalid. */
public final class TimelineEditException extends IllegalArgumentException {
    /**
     * Extends IllegalArgumentException, so callers can catch invalid edits along with other bad
     * arguments.
     */
    public TimelineEditException(String message) {
        super(message);
    }

    public TimelineEditException(String message, Throwable cause) {
        super(message, cause);
    }
}
