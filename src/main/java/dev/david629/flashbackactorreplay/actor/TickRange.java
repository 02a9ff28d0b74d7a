/*
 * A non-empty, non-negative tick span that bounds clips. contains accepts fractional ticks:
 * [10,20) contains 19.9 but not 20, and its length is 10.
 */
package dev.david629.flashbackactorreplay.actor;

/** A half-open range: [startInclusive, endExclusive). */
public record TickRange(long startInclusive, long endExclusive) {
    public TickRange {
        if (startInclusive < 0 || endExclusive <= startInclusive) {
            throw new IllegalArgumentException("tick range must be non-empty and non-negative");
        }
    }

    public boolean contains(double tick) {
        return tick >= startInclusive && tick < endExclusive;
    }

    public long length() { return endExclusive - startInclusive; }
}
