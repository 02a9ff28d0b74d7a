/*
 * Shared timing checks and tick arithmetic, reporting failures as TimelineEditException.
 */
package dev.david629.flashbackactorreplay.timeline;

final class TimelineRules {
    private TimelineRules() {}

    /**
     * Requires start ≥ 0, end > start (so every clip lasts at least one tick) and source ≥ 0.
     */
    static void validateTiming(long startTick, long endTickExclusive, long sourceStartTick) {
        if (startTick < 0L) {
            throw new TimelineEditException("Clip start tick is negative");
        }
        if (endTickExclusive <= startTick) {
            throw new TimelineEditException("Clip end tick must be after its start");
        }
        if (sourceStartTick < 0L) {
            throw new TimelineEditException("Clip source tick is negative");
        }
    }

    /**
     * Turns overflow into TimelineEditException with the label in the message, keeping the cause.
     */
    static long addExact(long left, long right, String label) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new TimelineEditException(label + " overflows the tick range", exception);
        }
    }
}
