// Stand-in for Flashback 0.39.5's MinecraftKeyframeHandler: applies a camera keyframe to the client's
// camera entity (roll has no entity counterpart here).
package com.moulberry.flashback.keyframe.handler;

import net.minecraft.class_1297;
import net.minecraft.class_310;

import org.joml.Vector3d;

public class MinecraftKeyframeHandler {
    public void applyCameraPosition(Vector3d position, double yaw, double pitch, double roll) {
        class_1297 camera = class_310.method_1551().method_1560();
        if (camera == null) return;
        camera.method_5814(position.x, position.y, position.z);
        camera.method_36456((float) yaw);
        camera.method_36457((float) pitch);
    }
}
