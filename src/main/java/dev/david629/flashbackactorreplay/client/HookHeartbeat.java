/*
 * Records which hook points have fired, in one set kept for the whole process and one set for the
 * current replay. mark adds a point to both sets. beginReplaySession, clearReplaySession and
 * resetReplaySession all empty the per-replay set except for MENU. Every method synchronizes on
 * the class, so marks and clears never interleave.
 */
package dev.david629.flashbackactorreplay.client;

import java.util.EnumSet;

public final class HookHeartbeat {
    public enum Point { REPLAY_OPEN, MENU, EDITOR_FRAME, OFFICIAL_TIMELINE, EXPORT, SEEK_COMPLETION }
    /**
     * Only ever added to, so seen stays true once a point has fired.
     */
    private static final EnumSet<Point> SEEN_EVER = EnumSet.noneOf(Point.class);
    private static final EnumSet<Point> SEEN_THIS_REPLAY = EnumSet.noneOf(Point.class);
    private HookHeartbeat() {}
    public static synchronized void mark(Point point) {
        SEEN_EVER.add(point);
        SEEN_THIS_REPLAY.add(point);
    }
    public static synchronized boolean seen(Point point) { return SEEN_EVER.contains(point); }
    public static synchronized boolean seenThisReplay(Point point) {
        return SEEN_THIS_REPLAY.contains(point);
    }
    public static synchronized void beginReplaySession() {
        clearReplaySession();
    }
    // MENU is kept across replay sessions.
    public static synchronized void clearReplaySession() {
        SEEN_THIS_REPLAY.remove(Point.REPLAY_OPEN);
        SEEN_THIS_REPLAY.remove(Point.EDITOR_FRAME);
        SEEN_THIS_REPLAY.remove(Point.OFFICIAL_TIMELINE);
        SEEN_THIS_REPLAY.remove(Point.EXPORT);
        SEEN_THIS_REPLAY.remove(Point.SEEK_COMPLETION);
    }
    /**
     * Behaves the same as beginReplaySession, since both only call clearReplaySession.
     */
    public static synchronized void resetReplaySession() {
        clearReplaySession();
    }
}
