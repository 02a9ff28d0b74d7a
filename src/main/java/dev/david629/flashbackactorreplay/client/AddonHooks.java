/*
 * Static entry points that forward events and queries to the FlashbackActorReplayClient instance,
 * doing nothing when no instance exists. Void hooks go through guard and boolean hooks through
 * query. Each call catches any Throwable, hands it to the client's handleHookFailure with a
 * feature label, and returns instead of rethrowing, so a failure never reaches the caller. Query
 * hooks fall back to false and the row count falls back to 0, both when no client exists and when
 * the call fails.
 */
package dev.david629.flashbackactorreplay.client;

import dev.david629.flashbackactorreplay.client.timeline.OfficialTimelineGeometry;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class AddonHooks {
    private AddonHooks() {
    }

    public static void replayOpening(Path path) {
        guard("replay opening", client -> client.onReplayOpening(path));
    }

    public static void exportStarting(Object officialExportJob) {
        guard("export start", client -> client.onExportStarting(officialExportJob));
    }

    public static void exportFinished(Object officialExportJob) {
        guard("export finish", client -> client.onExportFinished(officialExportJob));
    }

    public static void renderMenu() {
        guard("menu render", FlashbackActorReplayClient::renderMenu);
    }

    public static void renderEditorFrame() {
        guard("editor render", FlashbackActorReplayClient::renderEditorFrame);
    }

    public static void renderOfficialTimeline(OfficialTimelineGeometry geometry) {
        guard("official timeline extension", client -> client.renderOfficialTimeline(geometry));
    }

    public static void reserveOfficialTimelineRows(OfficialTimelineGeometry geometry) {
        guard("official timeline row reservation", client -> client.reserveOfficialTimelineRows(geometry));
    }

    /**
     * Clamped to zero or more, so a client result of -3 yields 0. With no client, or on any
     * Throwable, the result is also 0.
     */
    public static int officialTimelineExtraRowCount() {
        FlashbackActorReplayClient client = FlashbackActorReplayClient.instance().orElse(null);
        if (client == null) return 0;
        try {
            return Math.max(0, client.officialTimelineExtraRowCount());
        } catch (Throwable throwable) {
            client.handleHookFailure("official timeline row count", throwable);
            return 0;
        }
    }

    public static boolean beginOfficialTimelinePointer(OfficialTimelineGeometry geometry, float mouseX, float mouseY, int mouseButton) {
        return query("official timeline pointer down", client -> client.beginOfficialTimelinePointer(geometry, mouseX, mouseY, mouseButton));
    }

    public static boolean finishOfficialTimelinePointer(OfficialTimelineGeometry geometry, float mouseX) {
        return query("official timeline pointer up", client -> client.finishOfficialTimelinePointer(geometry, mouseX));
    }

    public static boolean officialTimelineActorLaneHovered(OfficialTimelineGeometry geometry, float mouseX, float mouseY) {
        return query("official timeline actor hit test", client -> client.officialTimelineActorLaneHovered(geometry, mouseX, mouseY));
    }

    public static boolean handleOfficialTimelineShortcuts() {
        return query("official timeline actor shortcuts", FlashbackActorReplayClient::handleOfficialTimelineShortcuts);
    }

    public static void marker(AutomaticMarkerType type, String sourceKey, String label, Map<String, String> metadata) {
        guard("marker", client -> client.collectMarker(type, sourceKey, label, metadata));
    }

    /**
     * Catching Throwable, not just Exception, also keeps Errors from escaping into the calling
     * code. The feature string names the hook in the failure report.
     */
    private static void guard(String feature, Consumer<FlashbackActorReplayClient> action) {
        FlashbackActorReplayClient.instance().ifPresent(client -> {
            try {
                action.accept(client);
            } catch (Throwable throwable) {
                client.handleHookFailure(feature, throwable);
            }
        });
    }

    /**
     * Returns false both when there is no client and when the predicate throws, so callers cannot
     * tell either case apart from a genuine false answer.
     */
    private static boolean query(String feature, Predicate<FlashbackActorReplayClient> action) {
        FlashbackActorReplayClient client = FlashbackActorReplayClient.instance().orElse(null);
        if (client == null) return false;
        try {
            return action.test(client);
        } catch (Throwable throwable) {
            client.handleHookFailure(feature, throwable);
            return false;
        }
    }
}
