// Stand-in for a Flashback 0.39.5 keyframe track, reduced to camera keyframes by tick.
package com.moulberry.flashback.keyframe;

import org.joml.Vector3d;

import java.util.TreeMap;

public final class KeyframeTrack {
    public final String name;
    public final TreeMap<Integer, CameraKeyframe> keyframes = new TreeMap<>();

    public record CameraKeyframe(Vector3d position, double yaw, double pitch, double roll) {}

    public KeyframeTrack(String name) {
        this.name = name;
    }
}
