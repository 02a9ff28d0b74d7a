// Stand-in for Minecraft 1.21.1's ExplosionS2CPacket (class_2664): where an explosion happened and how big it was.
package net.minecraft;

public class class_2664 {
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public class_2664(double x, double y, double z, float radius) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public double method_11475() { return x; }

    public double method_11477() { return y; }

    public double method_11478() { return z; }

    public float method_11476() { return radius; }
}
