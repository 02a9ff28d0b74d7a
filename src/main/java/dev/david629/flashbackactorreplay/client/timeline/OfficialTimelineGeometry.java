/*
 * Converts between timeline ticks and screen x positions, and finds where lanes start, from one
 * snapshot of a timeline window's layout. The compact constructor rejects non-finite or undrawable
 * values, so the tick and x conversions never divide by zero.
 */
package dev.david629.flashbackactorreplay.client.timeline;

public record OfficialTimelineGeometry(
        float windowX,
        float contentOriginY,
        float windowWidth,
        float viewportTop,
        float viewportBottom,
        float labelsWidth,
        int timelineOffset,
        int minTick,
        float availableTicks,
        float timelineWidth,
        float laneHeight,
        int officialTrackCount
) {
    public OfficialTimelineGeometry {
        if (!Float.isFinite(windowX) || !Float.isFinite(contentOriginY)
                || !Float.isFinite(windowWidth)
                || !Float.isFinite(viewportTop) || !Float.isFinite(viewportBottom)
                || !Float.isFinite(labelsWidth)
                || !Float.isFinite(availableTicks)
                || !Float.isFinite(timelineWidth) || !Float.isFinite(laneHeight)) {
            throw new IllegalArgumentException("Official timeline geometry must be finite");
        }
        // availableTicks and timelineWidth are the divisors in the conversions and must be
        // positive; labelsWidth and officialTrackCount may be zero.
        if (windowWidth <= 0.0F || viewportBottom <= viewportTop || labelsWidth < 0.0F
                || availableTicks <= 0.0F || timelineWidth <= 0.0F
                || laneHeight <= 0.0F || officialTrackCount < 0) {
            throw new IllegalArgumentException("Official timeline geometry is not drawable");
        }
    }

    public float windowRight() {
        return windowX + windowWidth;
    }

    public float contentLeft() {
        return windowX + labelsWidth + 1.0F;
    }

    // Actor lanes start below the official tracks and the header lane.
    public float actorLaneTop() {
        return contentOriginY + 2.0F + (officialTrackCount + 1) * laneHeight;
    }

    /**
     * Linear map: with windowX 10, timelineOffset 100, minTick 0, availableTicks 200 and
     * timelineWidth 400, tick 50 gives 10 + 100 + 50 / 200 * 400 = 210.
     */
    public float xForTick(long tick) {
        return windowX + timelineOffset
                + (tick - minTick) / availableTicks * timelineWidth;
    }

    public long tickForX(final float mouseX) {
        float fraction = (mouseX - windowX - timelineOffset) / timelineWidth;
        // Clamping keeps the result within minTick to minTick + availableTicks; with the numbers
        // above, x 210 gives fraction 0.25 and tick 50, while any x left of 110 gives minTick.
        fraction = Math.max(0.0F, Math.min(1.0F, fraction));
        return minTick + Math.round(fraction * availableTicks);
    }
}
