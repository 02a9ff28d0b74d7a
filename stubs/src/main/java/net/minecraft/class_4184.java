// Stand-in for Minecraft 1.21.1's Camera (class_4184): placed at the camera entity's eyes each frame.
package net.minecraft;

public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private class_1297 focusedEntity;

    public class_243 method_19326() { return pos; }

    public class_1297 method_19331() { return focusedEntity; }

    /** Follows the entity, interpolated by tickDelta between its last two ticks. */
    void update(class_1297 entity, float tickDelta) {
        focusedEntity = entity;
        if (entity == null) return;
        double eyes = entity.method_5829().method_17940() * 0.9;
        pos = new class_243(class_3532.method_16436(tickDelta, entity.field_6014, entity.method_23317()),
                class_3532.method_16436(tickDelta, entity.field_6036, entity.method_23318()) + eyes,
                class_3532.method_16436(tickDelta, entity.field_5969, entity.method_23321()));
    }
}
