/*
 * Stacks one fixed-height header row per actor, plus visibility and actions child rows for each
 * actor not in the collapsed set, downward from the geometry's actor-lane top. It then hit-tests
 * mouse positions against those rows. build walks the actors once, and rowAt scans the resulting
 * immutable list.
 */
package dev.david629.flashbackactorreplay.client.timeline;

import dev.david629.flashbackactorreplay.actor.ActorTrack;
import dev.david629.flashbackactorreplay.project.ProjectActor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ActorTimelineLayout {
    /**
     * Rows in top-to-bottom order with no gaps between them.
     */
    private final List<Row> rows;
    /**
     * Sum of all row heights, not counting the lane-top offset.
     */
    private final float totalHeight;

    private ActorTimelineLayout(List<Row> rows, float totalHeight) {
        this.rows = List.copyOf(rows);
        this.totalHeight = totalHeight;
    }

    public static ActorTimelineLayout build(
            List<ProjectActor> actors,
            OfficialTimelineGeometry geometry,
            Set<UUID> collapsedActors,
            Function<String, String> actorLabel,
            Supplier<String> visibilityLabel,
            Supplier<String> actionsLabel
    ) {
        Objects.requireNonNull(actors, "actors");
        Objects.requireNonNull(geometry, "geometry");
        Objects.requireNonNull(collapsedActors, "collapsedActors");
        ArrayList<Row> rows = new ArrayList<>();
        // Example: laneHeight 20 and two actors with the second collapsed give rows at offsets 0,
        // 20, 40 and 60 from the lane top, and a totalHeight of 80.
        float top = geometry.actorLaneTop();
        for (ProjectActor actor : actors) {
            ActorTrack track = ActorTrack.from(actor);
            UUID actorId = track.actorId();
            // Child rows take their ids from this with ':visibility' and ':actions' suffixes and
            // point back to it as parentId; header rows have no parent.
            String parentId = "actor:" + actorId;
            boolean expanded = !collapsedActors.contains(actorId);
            // A zero or negative laneHeight makes the Row constructor throw, so build fails on the
            // first actor.
            rows.add(new Row(actorId, parentId, null, RowType.ACTOR, actorLabel.apply(track.title()), 0, top, top + geometry.laneHeight(), expanded, true));
            top += geometry.laneHeight();
            // Collapsed actors show only their header row.
            if (!expanded) {
                continue;
            }
            rows.add(new Row(actorId, parentId + ":visibility", parentId, RowType.VISIBILITY, visibilityLabel.get(), 1, top, top + geometry.laneHeight(), true, true));
            top += geometry.laneHeight();
            rows.add(new Row(actorId, parentId + ":actions", parentId, RowType.ACTIONS, actionsLabel.get(), 1, top, top + geometry.laneHeight(), true, true));
            top += geometry.laneHeight();
        }
        return new ActorTimelineLayout(rows, top - geometry.actorLaneTop());
    }

    public List<Row> rows() {
        return rows;
    }

    public float totalHeight() {
        return totalHeight;
    }

    /**
     * Rejects points outside the window horizontally, with both edges inclusive, or outside the
     * viewport vertically, with the top inclusive and the bottom exclusive. Rows use half-open
     * spans too, so a point on a shared edge belongs to the lower row, and spans are compared as
     * stored with no scroll offset.
     */
    public Row rowAt(OfficialTimelineGeometry geometry, float mouseX, float mouseY) {
        if (mouseX < geometry.windowX() || mouseX > geometry.windowRight()
                || mouseY < geometry.viewportTop() || mouseY >= geometry.viewportBottom()) {
            return null;
        }
        for (Row row : rows) {
            if (mouseY >= row.top && mouseY < row.bottom) {
                return row;
            }
        }
        return null;
    }

    public enum RowType {
        ACTOR,
        VISIBILITY,
        ACTIONS
    }

    /**
     * visible is always true when built here, and expanded is false only on a collapsed actor's
     * header.
     */
    public record Row(
            UUID actorId,
            String rowId,
            String parentId,
            RowType type,
            String label,
            int depth,
            float top,
            float bottom,
            boolean expanded,
            boolean visible
    ) {
        /**
         * Rejects a null id, type or label and any zero or negative height; parentId may be null.
         */
        public Row {
            Objects.requireNonNull(actorId, "actorId");
            Objects.requireNonNull(rowId, "rowId");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(label, "label");
            if (bottom <= top || depth < 0) {
                throw new IllegalArgumentException("Invalid actor timeline row");
            }
        }
    }
}
