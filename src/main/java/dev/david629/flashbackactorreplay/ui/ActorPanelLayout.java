/*
 * Pure, stateless sizing helpers for the actor panel: fixed size bounds plus heights and widths
 * clamped from the space a caller has left.
 */
package dev.david629.flashbackactorreplay.ui;

public final class ActorPanelLayout {
    public static final float DEFAULT_WIDTH = 340.0f;
    public static final float DEFAULT_HEIGHT = 720.0f;
    public static final float MIN_WIDTH = 280.0f;
    public static final float MAX_WIDTH = 520.0f;
    public static final float MIN_HEIGHT = 360.0f;
    public static final float MAX_HEIGHT = 1200.0f;

    private static final float CURSOR_FIELD_MIN_WIDTH = 96.0f;
    private static final float CURSOR_FIELD_MAX_WIDTH = 210.0f;
    private static final float CURSOR_RIGHT_CLEARANCE = 18.0f;

    private ActorPanelLayout() {
    }

    // Header plus up to six visible rows, limited to about half of the available height (never below 96).
    public static float actorListHeight(final int actorCount, final float availableHeight) {
        // Zero or negative counts still reserve one row, so an empty list keeps its height.
        final int rows = Math.max(1, actorCount);
        final float desired = 42.0f + (Math.min(rows, 6) * 54.0f);
        return Math.max(96.0f, Math.min(desired, Math.max(96.0f, availableHeight * 0.48f)));
    }

    public static float splitButtonWidth(final float availableWidth, final float spacing) {
        // Negative spacing counts as none; width 300 with spacing 8 gives 146 per half, never
        // under 60.
        return Math.max(60.0f, (availableWidth - Math.max(0.0f, spacing)) * 0.5f);
    }

    public static float cursorFieldWidth(final float availableWidth) {
        final float widthWithClearance = availableWidth - CURSOR_RIGHT_CLEARANCE;
        // Result stays within 96..210, so very narrow panels may ignore the right clearance.
        return Math.max(CURSOR_FIELD_MIN_WIDTH, Math.min(CURSOR_FIELD_MAX_WIDTH, widthWithClearance));
    }
}
