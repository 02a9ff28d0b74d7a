// Stand-in for Flashback 0.39.5's ReplayServer: the replay clock of one open replay file. The game
// loop calls tick 20 times a second; it lands a requested jump or advances at the desired tick rate.
package com.moulberry.flashback.playback;

import com.moulberry.flashback.keyframe.KeyframeTrack;
import com.moulberry.flashback.keyframe.handler.MinecraftKeyframeHandler;
import com.moulberry.flashback.record.FlashbackMeta;
import com.moulberry.flashback.state.EditorState;

import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class ReplayServer {
    public volatile boolean replayPaused;
    private final Path replayFile;
    private final FlashbackMeta metadata;
    private final EditorState editorState = new EditorState();
    private final MinecraftKeyframeHandler keyframeHandler = new MinecraftKeyframeHandler();
    private volatile int replayTick;
    private volatile int jumpToTick = -1;
    private volatile float desiredTickRate = 20F;
    private float tickProgress;
    private volatile long lastTickNanos = System.nanoTime();

    public ReplayServer(Path replayFile, FlashbackMeta metadata) {
        this.replayFile = replayFile;
        this.metadata = metadata;
    }

    public Path getReplayFile() { return replayFile; }

    public FlashbackMeta getMetadata() { return metadata; }

    public EditorState getEditorState() { return editorState; }

    public int getReplayTick() { return replayTick; }

    public int getTotalReplayTicks() { return metadata.totalTicks(); }

    /** The replay tick plus the part of the next tick that has passed since the last one. */
    public double getPartialReplayTick() {
        if (replayPaused || jumpToTick >= 0 || replayTick >= getTotalReplayTicks()) return replayTick;
        double sinceTick = (System.nanoTime() - lastTickNanos) / 50_000_000.0 * desiredTickRate / 20.0;
        return replayTick + Math.min(0.999, tickProgress + sinceTick);
    }

    /** Asks for a jump that the next tick lands (clamped to the replay). */
    public void goToReplayTick(int tick) {
        jumpToTick = Math.max(0, Math.min(getTotalReplayTicks(), tick));
    }

    /** The tick a requested jump goes to, or -1 when none is pending. */
    public int jumpToTick() { return jumpToTick; }

    /** The client shows the replay once no jump is pending. */
    public boolean doClientRendering() { return jumpToTick < 0; }

    /** Ticks per second; the flag is kept for the signature, the stand-in has one speed. */
    public void setDesiredTickRate(float tickRate, boolean flag) {
        if (!(tickRate > 0F) || !Float.isFinite(tickRate)) throw new IllegalArgumentException("tick rate " + tickRate);
        desiredTickRate = tickRate;
    }

    public float getDesiredTickRate(boolean flag) { return desiredTickRate; }

    /** One server tick (one return only, so that injections at TAIL always run). */
    public void tick(BooleanSupplier hasTimeLeft) {
        lastTickNanos = System.nanoTime();
        int jump = jumpToTick;
        int before = replayTick;
        if (jump >= 0) {
            replayTick = jump;
            tickProgress = 0F;
            jumpToTick = -1;
        } else if (!replayPaused && replayTick < getTotalReplayTicks()) {
            tickProgress += desiredTickRate / 20F;
            int steps = (int) tickProgress;
            tickProgress -= steps;
            replayTick = Math.min(getTotalReplayTicks(), replayTick + steps);
        }
        if (jump >= 0 || replayTick != before) applyCameraKeyframes();
    }

    /** Each track's latest camera keyframe at or before the replay tick moves the camera. */
    private void applyCameraKeyframes() {
        for (KeyframeTrack track : editorState.getCurrentScene().keyframeTracks) {
            Map.Entry<Integer, KeyframeTrack.CameraKeyframe> entry = track.keyframes.floorEntry(replayTick);
            if (entry != null) {
                KeyframeTrack.CameraKeyframe keyframe = entry.getValue();
                keyframeHandler.applyCameraPosition(keyframe.position(), keyframe.yaw(), keyframe.pitch(), keyframe.roll());
            }
        }
    }
}
