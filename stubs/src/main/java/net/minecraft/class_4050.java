// Stand-in for Minecraft 1.21.1's EntityPose (class_4050): name() and valueOf() use the game's own pose names.
package net.minecraft;

public enum class_4050 {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING;

    public static final class_4050 field_18076 = STANDING;
    public static final class_4050 field_18077 = FALL_FLYING;
    public static final class_4050 field_18079 = SWIMMING;
    public static final class_4050 field_18081 = CROUCHING;
}
