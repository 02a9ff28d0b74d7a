/*
 * Routes automatic marker events into the open project. collect does nothing unless a replay and a
 * project are open; otherwise it passes the event and current tick to an AutomaticMarkerCollector
 * and saves any marker it yields through ProjectSession. The collector is cached per project id
 * and rebuilt when the project changes. replayOpening and settingsChanged drop it so the next
 * collect builds a fresh one, and diagnostic keeps a status string for the latest outcome.
 */
package dev.david629.flashbackactorreplay.client.marker;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerCollector;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerEvent;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;
import dev.david629.flashbackactorreplay.project.FarpProject;

import java.util.Map;
import java.util.UUID;

/** Applies collected automatic marker events to the open project session. */
public final class MarkerSessionCoordinator {
    private final FlashbackBridge bridge;
    private final ProjectSession projectSession;
    /**
     * Paired with collectorProjectId; both are null until the first collect after construction,
     * replayOpening or settingsChanged.
     */
    private AutomaticMarkerCollector collector;
    private UUID collectorProjectId;
    private String diagnostic = "Automatic markers are ready";

    public MarkerSessionCoordinator(FlashbackBridge bridge, ProjectSession projectSession) {
        this.bridge = bridge;
        this.projectSession = projectSession;
    }

    public String diagnostic() { return diagnostic; }

    public void collect(AutomaticMarkerType type, String sourceKey, String label, Map<String, String> metadata) {
        if (!bridge.isReplayOpen()) return;
        FarpProject project = projectSession.project().orElse(null);
        if (project == null) return;
        // A different project id replaces the collector, while the same project with changed
        // settings keeps its collector and only updates its settings.
        if (collector == null || !project.projectId().equals(collectorProjectId)) {
            collectorProjectId = project.projectId();
            collector = new AutomaticMarkerCollector(project.projectId(), project.settings().automaticMarkers());
        } else if (!collector.settings().equals(project.settings().automaticMarkers())) {
            collector.updateSettings(project.settings().automaticMarkers());
        }
        try {
            // A negative tick from the bridge is clamped to 0.
            collector.collect(new AutomaticMarkerEvent(type, Math.max(0, bridge.currentTick()), sourceKey, label, metadata))
                .ifPresent(marker -> {
                    try {
                        // A save failure is wrapped in MarkerSaveFailure so the checked exception
                        // can leave the ifPresent lambda and be caught below.
                        projectSession.addMarker(marker);
                        diagnostic = "Marker added: " + marker.label();
                    } catch (Exception e) { throw new MarkerSaveFailure(e); }
                });
        } catch (MarkerSaveFailure e) {
            // Only save failures are caught here, and the collector is kept, so later events still
            // try to save; exceptions from collector.collect itself reach the caller.
            diagnostic = "Marker disabled: " + e.getCause().getMessage();
            FlashbackActorReplay.LOGGER.warn("Unable to save automatic marker", e.getCause());
        }
    }

    public void replayOpening() {
        // Recreated lazily on the next collect to bind the newly opened project and its settings.
        collector = null;
        collectorProjectId = null;
        diagnostic = "Automatic markers are ready";
    }

    public void settingsChanged() {
        // Recreated with the current settings instead of carrying older in-memory state.
        collector = null;
        collectorProjectId = null;
        diagnostic = "Automatic marker settings changed";
    }

    private static final class MarkerSaveFailure extends RuntimeException {
        MarkerSaveFailure(Throwable cause) { super(cause); }
    }
}
