/*
 * Lets the addon place actor lanes under the official timeline tracks, using TimelineWindow's
 * static layout fields. In renderInner, geometry is captured after the official keyframe elements
 * draw and used to reserve rows. It is then consumed after the first endChild to draw the lanes,
 * and the first List.size() call is widened so the layout counts the extra rows. Clicks, drag
 * releases and key presses go to AddonHooks first, and the official handler is cancelled when the
 * addon claims the event. One helper builds every geometry from the same static fields.
 */
package dev.david629.flashbackactorreplay.mixin.official;

import com.moulberry.flashback.editor.ui.windows.TimelineWindow;
import com.moulberry.flashback.playback.ReplayServer;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.state.EditorScene;

import dev.david629.flashbackactorreplay.client.AddonHooks;
import dev.david629.flashbackactorreplay.client.HookHeartbeat;
import dev.david629.flashbackactorreplay.client.timeline.OfficialTimelineGeometry;

import imgui.moulberry90.ImGui;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = TimelineWindow.class, remap = false)
public abstract class OfficialTimelineWindowMixin {

    /**
     * These are static shadows of the window's layout state. Every handler here is static to
     * match, and each reads whatever values the official code last wrote.
     */
    @Shadow private static float x;
    @Shadow private static float y;
    @Shadow private static float height;
    @Shadow private static float width;
    @Shadow private static int middleX;
    @Shadow private static int middleY;
    @Shadow private static float timelineWidth;
    @Shadow private static int timelineOffset;
    @Shadow private static int minTicks;
    @Shadow private static float availableTicks;
    @Shadow private static float mouseX;
    @Shadow private static float mouseY;
    @Shadow private static EditorScene editorScene;

    /**
     * Carries geometry from the reserve hook to the render hook within one renderInner call, and
     * is null when no reservation is pending.
     */
    private static OfficialTimelineGeometry flashbackActorReplay$pendingGeometry;

    @Inject(
            method = "renderInner",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/moulberry/flashback/editor/ui/windows/TimelineWindow;renderKeyframeElements(FFII)V",
                    shift = At.Shift.AFTER
            ),
            require = 0,
            remap = false
    )
    private static void flashbackActorReplay$reserveActorLanes(
            ReplayServer replayServer,
            FlashbackMeta metadata,
            CallbackInfo callbackInfo
    ) {
        HookHeartbeat.mark(
                HookHeartbeat.Point.OFFICIAL_TIMELINE
        );

        // Content y is the window top plus middleY minus the child's scroll, so the lanes move
        // with the tracks; for example, y 100, middleY 40 and scroll 25 give 115.
        flashbackActorReplay$pendingGeometry =
                flashbackActorReplay$geometry(
                        y + middleY - ImGui.getScrollY()
                );

        AddonHooks.reserveOfficialTimelineRows(
                flashbackActorReplay$pendingGeometry
        );
    }

    @Inject(
            method = "renderInner",
            at = @At(
                    value = "INVOKE",
                    target = "Limgui/moulberry90/ImGui;endChild()V",
                    ordinal = 0,
                    shift = At.Shift.AFTER
            ),
            require = 0,
            remap = false
    )
    private static void flashbackActorReplay$renderActorLanesBelowOfficialPlayhead(
            ReplayServer replayServer,
            FlashbackMeta metadata,
            CallbackInfo callbackInfo
    ) {
        OfficialTimelineGeometry geometry =
                flashbackActorReplay$pendingGeometry;

        // Cleared before use, so a frame in which the reserve hook did not run cannot draw with
        // stale geometry.
        flashbackActorReplay$pendingGeometry = null;

        if (geometry != null) {
            AddonHooks.renderOfficialTimeline(
                    geometry
            );
        }
    }

    /**
     * Only the first List.size() call in renderInner is replaced. Adding the addon's extra row
     * count there makes whatever the official code derives from that count include the actor rows;
     * for example, 3 tracks and 2 actor rows give 5.
     */
    @Redirect(
            method = "renderInner",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/List;size()I",
                    ordinal = 0
            ),
            require = 0,
            remap = false
    )
    private static int flashbackActorReplay$includeActorRowsInScrollHeight(
            List<?> officialTracks
    ) {
        return officialTracks.size()
                + AddonHooks.officialTimelineExtraRowCount();
    }

    @Inject(
            method = "handleClick",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void flashbackActorReplay$claimActorLaneClick(
            ReplayServer replayServer,
            int totalTicks,
            float contentY,
            CallbackInfo callbackInfo
    ) {
        // The right button is tested before the left, so a frame with both reports 1. A value of
        // -1 means no click and skips the addon entirely.
        int mouseButton = ImGui.isMouseClicked(1, false)
                ? 1
                : ImGui.isMouseClicked(0, false)
                ? 0
                : -1;

        if (mouseButton >= 0
                && AddonHooks.beginOfficialTimelinePointer(
                flashbackActorReplay$geometry(contentY),
                mouseX,
                mouseY,
                mouseButton
        )) {
            // Cancelling skips the official handleClick body for a click the addon has claimed.
            callbackInfo.cancel();
        }
    }

    @Inject(
            method = "releaseGrabbed",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void flashbackActorReplay$releaseActorLaneDrag(
            ReplayServer replayServer,
            int totalTicks,
            float contentY,
            CallbackInfo callbackInfo
    ) {
        OfficialTimelineGeometry geometry =
                flashbackActorReplay$geometry(contentY);

        // Finishing runs on every release, even when no addon pointer began, and the hover test is
        // reached only when finishing consumed nothing.
        boolean consumed =
                AddonHooks.finishOfficialTimelinePointer(
                        geometry,
                        mouseX
                );

        // A release over an actor lane is kept from the official code even when no addon drag was
        // in progress.
        if (consumed
                || AddonHooks.officialTimelineActorLaneHovered(
                geometry,
                mouseX,
                mouseY
        )) {
            callbackInfo.cancel();
        }
    }

    @Inject(
            method = "handleKeyPresses",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void flashbackActorReplay$handleActorLaneShortcuts(
            ReplayServer replayServer,
            int timelineStartY,
            int zoomBarY,
            CallbackInfo callbackInfo
    ) {
        // A true result means the addon handled a shortcut, which skips the official key handling
        // for that call.
        if (AddonHooks.handleOfficialTimelineShortcuts()) {
            callbackInfo.cancel();
        }
    }

    private static OfficialTimelineGeometry flashbackActorReplay$geometry(
            float contentY
    ) {
        // One lane is a text line with spacing plus one more vertical item spacing; for example,
        // 17 + 4 gives 21 pixels.
        float laneHeight =
                ImGui.getTextLineHeightWithSpacing()
                        + ImGui.getStyle().getItemSpacingY();

        // The track count falls back to 0 when no editor scene is loaded.
        return new OfficialTimelineGeometry(
                x,
                contentY,
                width,
                y + middleY,
                y + height,
                middleX,
                timelineOffset,
                minTicks,
                availableTicks,
                timelineWidth,
                laneHeight,
                editorScene == null
                        ? 0
                        : editorScene.keyframeTracks.size()
        );
    }
}
