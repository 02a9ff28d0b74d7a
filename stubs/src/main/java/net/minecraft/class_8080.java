// Stand-in for Minecraft 1.21.1's LimbAnimator (class_8080): the walking animation's position and speed.
package net.minecraft;

public class class_8080 {
    private float field_42109;
    private float field_42110;
    private float field_42111;

    /** Moves the speed toward the given speed and advances the position by it. */
    public void updateLimbs(float speed, float multiplier) {
        field_42109 = field_42110;
        field_42110 += (speed - field_42110) * multiplier;
        field_42111 += field_42110;
    }

    public float method_48570(float tickDelta) { return field_42109 + tickDelta * (field_42110 - field_42109); }

    public float method_48572(float tickDelta) { return field_42111 - field_42110 * (1.0F - tickDelta); }
}
