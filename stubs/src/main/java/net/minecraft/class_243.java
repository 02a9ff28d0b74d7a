// Stand-in for Minecraft 1.21.1's Vec3d (class_243): an immutable 3D vector.
package net.minecraft;

/**
 * Unlike Minecraft's Vec3d, equal coordinates don't make equal objects here.
 */
public class class_243 {
    public static final class_243 field_1353 = new class_243(0.0, 0.0, 0.0);
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    @Override
    public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
