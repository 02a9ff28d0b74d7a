// Stand-in for Minecraft 1.21.1's Perspective (class_5498): the camera perspective option.
package net.minecraft;

public enum class_5498 {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public static final class_5498 field_26664 = FIRST_PERSON;

    public boolean method_31034() { return this == FIRST_PERSON; }
}
