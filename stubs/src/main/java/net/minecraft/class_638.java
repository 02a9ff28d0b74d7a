// Stand-in for Minecraft 1.21.1's ClientWorld (class_638): the client's flat world holding entities by id.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_638 extends class_1937 {
    private static final class_5455 REGISTRIES = class_5455.of((class_2370<?>) class_7923.field_41178, class_1887.REGISTRY);
    private final Map<Integer, class_1297> entities = new LinkedHashMap<>();

    /** A flat overworld. */
    public class_638() { this(field_25179); }

    public class_638(class_5321<class_1937> dimension) { super(dimension); }

    @Override
    public class_1297 method_8469(int id) { return entities.get(id); }

    /** Adds the entity under its id, discarding one already there. */
    public void method_53875(class_1297 entity) {
        method_2945(entity.method_5628(), class_1297.class_5529.field_26999);
        entities.put(entity.method_5628(), entity);
    }

    public void method_2945(int id, class_1297.class_5529 reason) {
        class_1297 entity = entities.remove(id);
        if (entity != null) entity.method_5650(reason);
    }

    void forget(class_1297 entity) { entities.remove(entity.method_5628(), entity); }

    public Iterable<class_1297> method_18112() { return List.copyOf(entities.values()); }

    @Override
    public class_5455 method_30349() { return REGISTRIES; }

    /** Ages and ticks every entity once, each after saving its previous position. */
    void tickEntities() {
        for (class_1297 entity : method_18112()) {
            if (entity.method_31481() || entities.get(entity.method_5628()) != entity) continue;
            entity.resetPosition();
            entity.field_6012++;
            entity.method_5773();
        }
    }

    @Override
    public String toString() { return "ClientLevel[" + method_27983().method_29177() + "]"; }
}
