// Stand-in for Minecraft 1.21.1's GameRenderer (class_757): owns the camera.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    public class_4184 method_19418() { return camera; }

    /** The game picks an entity's post-processing shader here; the stand-in has no shaders. */
    public void method_3167(class_1297 entity) {
    }
}
