/*
 * Tracks at most one seek request per replay server through the steps begin, arm, complete and
 * consume. begin issues a fresh nonzero id and replaces any earlier request for that server, arm
 * marks it armed, completeAfterReplayTick marks it completed once its conditions hold, and consume
 * reports completion once by removing the entry. Every method synchronizes on the class, so id
 * counting and map updates never interleave.
 */
package dev.david629.flashbackactorreplay.bridge;

import java.util.IdentityHashMap;
import java.util.Map;

public final class OfficialSeekCompletion {
    public static final long NO_REQUEST = 0L;
    /**
     * IdentityHashMap compares keys with ==, so two distinct server objects that are equal() still
     * get separate requests.
     */
    private static final Map<Object, Request> REQUESTS = new IdentityHashMap<>();
    private static long nextRequestId;

    private OfficialSeekCompletion() {}

    public static synchronized long begin(Object replayServer, int targetTick) {
        if (replayServer == null) throw new IllegalArgumentException("replay server is required");
        if (targetTick < 0) throw new IllegalArgumentException("target tick must not be negative");
        // The counter starts at 0, so the first id handed out is 1.
        long requestId = ++nextRequestId;
        // Skip the reserved id if the counter wraps around.
        if (requestId == NO_REQUEST) requestId = ++nextRequestId;
        // Overwriting the entry makes any older id for this server stale, so arm, consume and
        // cancel called with that id then do nothing.
        REQUESTS.put(replayServer, new Request(requestId, targetTick, false, false));
        return requestId;
    }

    public static synchronized void arm(Object replayServer, long requestId) {
        Request request = REQUESTS.get(replayServer);
        if (request == null || request.requestId() != requestId || request.completed()) return;
        REQUESTS.put(replayServer, new Request(request.requestId(), request.targetTick(), true, false));
    }

    public static synchronized long observeArmedRequest(Object replayServer) {
        Request request = REQUESTS.get(replayServer);
        return request != null && request.armed() ? request.requestId() : NO_REQUEST;
    }

    public static synchronized void completeAfterReplayTick(
            Object replayServer,
            long observedRequestId,
            int jumpToTick,
            int targetTick,
            boolean clientRenderingReady
    ) {
        Request request = REQUESTS.get(replayServer);
        if (observedRequestId == NO_REQUEST
                || request == null
                || request.requestId() != observedRequestId
                || !request.armed()
                || request.completed()) return;
        // Example: after begin(server, 100) and arm, a call with jumpToTick -1, targetTick 100 and
        // rendering ready completes the request, while targetTick 99 or jumpToTick 100 leaves it
        // armed for a later call.
        if (jumpToTick != -1 || targetTick != request.targetTick() || !clientRenderingReady) return;
        REQUESTS.put(replayServer, new Request(request.requestId(), request.targetTick(), true, true));
    }

    public static synchronized boolean consume(Object replayServer, long requestId) {
        if (replayServer == null || requestId == NO_REQUEST) return false;
        Request request = REQUESTS.get(replayServer);
        if (request == null || request.requestId() != requestId || !request.completed()) return false;
        // Removing the entry makes a second consume with the same id return false.
        REQUESTS.remove(replayServer);
        return true;
    }

    public static synchronized void cancel(Object replayServer, long requestId) {
        if (replayServer == null || requestId == NO_REQUEST) return;
        Request request = REQUESTS.get(replayServer);
        // A stale id leaves a newer request for the same server in place.
        if (request != null && request.requestId() == requestId) REQUESTS.remove(replayServer);
    }

    public static synchronized void clear(Object replayServer) {
        if (replayServer != null) REQUESTS.remove(replayServer);
    }

    static synchronized void resetForTests() {
        REQUESTS.clear();
        nextRequestId = 0L;
    }

    private record Request(long requestId, int targetTick, boolean armed, boolean completed) {}
}
