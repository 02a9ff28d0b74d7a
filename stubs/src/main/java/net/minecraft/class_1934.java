// Stand-in for Minecraft 1.21.1's GameMode (class_1934): each mode sets the player's abilities.
package net.minecraft;

public enum class_1934 {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public static final class_1934 field_9220 = CREATIVE;

    void setAbilities(class_1656 abilities) {
        abilities.field_7477 = this == CREATIVE;
        abilities.field_7478 = this == CREATIVE || this == SPECTATOR;
        abilities.field_7479 = this == SPECTATOR || this == CREATIVE && abilities.field_7479;
        abilities.field_7480 = this == CREATIVE || this == SPECTATOR;
        abilities.field_7476 = this == SURVIVAL || this == CREATIVE;
    }
}
