// Stand-in for Minecraft 1.21.1's EquipmentSlot (class_1304): hands and armor slots (armor index 0-3 from feet to head).
package net.minecraft;

public enum class_1304 {
    MAINHAND(-1), OFFHAND(-1), FEET(0), LEGS(1), CHEST(2), HEAD(3);

    public static final class_1304 field_6166 = FEET;
    public static final class_1304 field_6172 = LEGS;
    public static final class_1304 field_6174 = CHEST;
    public static final class_1304 field_6169 = HEAD;
    final int armorIndex;

    class_1304(int armorIndex) { this.armorIndex = armorIndex; }
}
