/*
 * Simulates a pointer drag on an actor's actions row of the timeline and checks that
 * FlashbackTimelineBridge issues exactly one MoveClipCommand. The bridge gets its document and
 * command sink as functions, and the remaining callbacks are stubs. Input goes through ImGuiHost
 * frames: the press is handed to beginPointer inside one frame, and render notices the release
 * only in the next frame.
 */
package dev.david629.flashbackactorreplay.client.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.project.SkinReference;
import dev.david629.flashbackactorreplay.timeline.ActorClip;
import dev.david629.flashbackactorreplay.timeline.MoveClipCommand;
import dev.david629.flashbackactorreplay.timeline.TimelineCommand;
import dev.david629.flashbackactorreplay.timeline.TimelineDocument;

import imgui.moulberry90.ImGui;
import imgui.moulberry90.ImGuiHost;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class FlashbackTimelineBridgeTest {
    // 1000 ticks over 820 px starting at x = 170; one official track, so the actor's rows start at
    // y = 500 + 2 + 2 * 21 = 544: header 544-565, visibility 565-586, actions 586-607.
    private final OfficialTimelineGeometry geometry =
            new OfficialTimelineGeometry(0F, 500F, 1000F, 460F, 720F, 160F, 170, 0, 1000F, 820F, 21F, 1);

    @Test
    void dragOnAnActorLaneMovesTheClip() {
        ActorDefinition definition = ActorDefinition.createStable(new UUID(1, 1), "alex", "Alex",
                "profile:alex", new ActorTransform(ActorVec3.ZERO, 0F, 0F));
        List<ProjectActor> actors = List.of(new ProjectActor(definition,
                SkinReference.profile(new UUID(2, 2), SkinReference.Model.WIDE), ActorInventory.empty(), ActorVec3.ZERO));
        UUID clipId = new UUID(3, 3);
        // The clip starts at tick 100 and ends at 160.
        TimelineDocument document = new TimelineDocument(List.of(
                new ActorClip(clipId, definition.id(), 100, 160, 0, true)));
        List<TimelineCommand> executed = new ArrayList<>();
        // executed::add collects every command the bridge issues, and label -> label passes labels
        // through unchanged.
        FlashbackTimelineBridge bridge = new FlashbackTimelineBridge(() -> document, executed::add,
                () -> {}, () -> {}, () -> 0, id -> {}, () -> null, id -> {}, () -> null, label -> label,
                () -> "Visibility", () -> "Actions", id -> {}, () -> true, () -> "Delete track",
                id -> false, id -> false);

        // With no geometry yet the click is left to the host.
        assertFalse(bridge.beginPointer(actors, null, 300F, 596F, 0));
        // Press on the clip body at tick 130 in the actions row, as the timeline's click hook does.
        ImGuiHost.mouseMove(geometry.xForTick(130), 596F);
        ImGuiHost.mouseButton(0, true);
        ImGuiHost.newFrame();
        // True here means the bridge claimed the press on the clip body.
        assertTrue(bridge.beginPointer(actors, geometry, ImGui.getMousePosX(), ImGui.getMousePosY(), 0));
        bridge.render(actors, geometry);
        ImGuiHost.endFrame();
        // Drag 100 ticks to the right and let go: the lanes' render sees the release.
        ImGuiHost.mouseMove(geometry.xForTick(230), 596F);
        ImGuiHost.mouseButton(0, false);
        ImGuiHost.newFrame();
        bridge.render(actors, geometry);
        ImGuiHost.endFrame();

        // The 100-tick drag moves the clip start from 100 to 200, and the command is committed
        // once, on release.
        assertEquals(List.of(new MoveClipCommand(clipId, 200)), executed);
        // The actor's header row was drawn with the name Alex.
        assertTrue(ImGuiHost.screen().stream().anyMatch(line -> line.endsWith(" Alex")), ImGuiHost.screen().toString());
    }
}
