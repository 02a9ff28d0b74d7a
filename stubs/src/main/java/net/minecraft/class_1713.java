// Stand-in for Minecraft 1.21.1's SlotActionType (class_1713): the kinds of inventory clicks.
package net.minecraft;

public enum class_1713 {
    PICKUP, QUICK_MOVE, SWAP, THROW, QUICK_CRAFT;

    public static final class_1713 field_7790 = PICKUP;
    public static final class_1713 field_7794 = QUICK_MOVE;
    public static final class_1713 field_7791 = SWAP;
    public static final class_1713 field_7795 = THROW;
    public static final class_1713 field_7789 = QUICK_CRAFT;
}
