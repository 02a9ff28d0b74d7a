// Stand-in for Flashback 0.39.5's TimelineWindow: a timeline across the bottom of the screen showing
// the whole replay, its keyframe tracks and the playhead. A left click right of the track names moves
// the playhead (and drags it until released); Space pauses or resumes.
package com.moulberry.flashback.editor.ui.windows;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.keyframe.KeyframeTrack;
import com.moulberry.flashback.playback.ReplayServer;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.state.EditorScene;

import imgui.moulberry90.ImDrawList;
import imgui.moulberry90.ImGui;

public final class TimelineWindow {
    private static float x, y, height, width, timelineWidth, availableTicks, mouseX, mouseY;
    private static int middleX, middleY, timelineOffset, minTicks;
    private static EditorScene editorScene;
    private static boolean grabbedPlayhead;

    private TimelineWindow() {}

    /** Called every frame by the game loop, inside an ImGui frame. */
    public static void render() {
        ReplayServer server = Flashback.getReplayServer();
        if (server == null) return;
        // The window spans the screen's width and its lower third; track names take the first 160 px.
        height = Math.round(ImGui.getIO().getDisplaySizeY() / 3F);
        width = ImGui.getIO().getDisplaySizeX();
        x = 0F;
        y = ImGui.getIO().getDisplaySizeY() - height;
        middleX = 160;
        middleY = 40;
        timelineOffset = middleX + 10;
        timelineWidth = width - timelineOffset - 10F;
        // Flashback's timeline can be zoomed to part of the replay, but this stub always shows all
        // of it, from tick 0 across max(1, total) ticks.
        minTicks = 0;
        availableTicks = Math.max(1, server.getTotalReplayTicks());
        mouseX = ImGui.getMousePosX();
        mouseY = ImGui.getMousePosY();
        editorScene = server.getEditorState().getCurrentScene();

        ImGui.setNextWindowSize(width, height, 0);
        ImGui.begin("Timeline###FlashbackTimeline");
        renderInner(server, server.getMetadata());
        float contentY = y + middleY - ImGui.getScrollY();
        int totalTicks = server.getTotalReplayTicks();
        if (ImGui.isMouseHoveringRect(x, y, x + width, y + height)
                && (ImGui.isMouseClicked(0, false) || ImGui.isMouseClicked(1, false))) {
            handleClick(server, totalTicks, contentY);
        }
        if (grabbedPlayhead && tickForX(mouseX) != server.getReplayTick()) server.goToReplayTick(tickForX(mouseX));
        if (ImGui.isMouseReleased(0)) releaseGrabbed(server, totalTicks, contentY);
        handleKeyPresses(server, server.getReplayTick(), totalTicks);
        ImGui.end();
    }

    private static void renderInner(ReplayServer replayServer, FlashbackMeta metadata) {
        // The first List.size() here sizes the scrolled track area (header lane plus one per track).
        int rows = editorScene.keyframeTracks.size() + 1;
        ImGui.textUnformatted("tick " + replayServer.getReplayTick() + " / " + metadata.totalTicks()
                + (replayServer.replayPaused ? " (paused)" : ""));
        ImGui.sameLine();
        if (ImGui.button(replayServer.replayPaused ? "Play##FlashbackPlay" : "Pause##FlashbackPlay", 0F, 0F)) {
            replayServer.replayPaused = !replayServer.replayPaused;
        }
        ImDrawList draw = ImGui.getWindowDrawList();
        for (int quarter = 0; quarter <= 4; quarter++) {
            int tick = minTicks + Math.round(availableTicks * quarter / 4F);
            draw.addText(xForTick(tick), y + 24F, 0xFFFFFFFF, Integer.toString(tick));
        }
        ImGui.beginChild("##FlashbackTimelineTracks", width, height - middleY, false);
        float laneHeight = ImGui.getTextLineHeightWithSpacing() + ImGui.getStyle().getItemSpacingY();
        ImGui.dummy(width, rows * laneHeight);
        renderKeyframeElements(x, y + middleY - ImGui.getScrollY(), minTicks, minTicks + Math.round(availableTicks));
        ImGui.endChild();
        float playheadX = xForTick(replayServer.getReplayTick());
        draw.addLine(playheadX, y + middleY, playheadX, y + height, 0xFF2020FF);
    }

    /** Track names in the label column and a diamond at each keyframe between the two ticks. */
    private static void renderKeyframeElements(float left, float contentY, int fromTick, int toTick) {
        ImDrawList draw = ImGui.getWindowDrawList();
        float laneHeight = ImGui.getTextLineHeightWithSpacing() + ImGui.getStyle().getItemSpacingY();
        float top = contentY + 2F + laneHeight;
        draw.pushClipRect(left, y + middleY, left + width, y + height, true);
        for (KeyframeTrack track : editorScene.keyframeTracks) {
            draw.addText(left + 4F, top, 0xFFFFFFFF, track.name);
            for (int tick : track.keyframes.subMap(fromTick, true, toTick, true).keySet()) {
                draw.addText(xForTick(tick), top, 0xFFFFFFFF, "<>");
            }
            top += laneHeight;
        }
        draw.popClipRect();
    }

    private static void handleClick(ReplayServer replayServer, int totalTicks, float contentY) {
        if (ImGui.isMouseClicked(0, false) && mouseX >= x + timelineOffset && mouseY >= y + middleY - 20F) {
            grabbedPlayhead = true;
            replayServer.goToReplayTick(tickForX(mouseX));
        }
    }

    private static void releaseGrabbed(ReplayServer replayServer, int totalTicks, float contentY) {
        grabbedPlayhead = false;
    }

    private static void handleKeyPresses(ReplayServer replayServer, int cursorTicks, int totalTicks) {
        if (ImGui.isKeyPressed(32, false)) replayServer.replayPaused = !replayServer.replayPaused;
    }

    private static float xForTick(int tick) {
        return x + timelineOffset + (tick - minTicks) / availableTicks * timelineWidth;
    }

    private static int tickForX(float pointerX) {
        float fraction = Math.max(0F, Math.min(1F, (pointerX - x - timelineOffset) / timelineWidth));
        return minTicks + Math.round(fraction * availableTicks);
    }
}
