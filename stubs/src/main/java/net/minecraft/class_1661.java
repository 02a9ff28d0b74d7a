// Stand-in for Minecraft 1.21.1's PlayerInventory (class_1661): 36 main slots (0-8 the hotbar), 4 armor, 1 off hand.
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    public int field_7545;
    private final List<class_2371<class_1799>> parts = List.of(field_7547, field_7548, field_7544);

    @Override
    public int method_5439() { return 41; }

    @Override
    public class_1799 method_5438(int slot) {
        for (class_2371<class_1799> part : parts) {
            if (slot < part.size()) return part.get(slot);
            slot -= part.size();
        }
        return class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        for (class_2371<class_1799> part : parts) {
            if (slot < part.size()) {
                part.set(slot, stack);
                return;
            }
            slot -= part.size();
        }
    }

    /**
     * Marking the inventory as changed does nothing here. Minecraft's player inventory counts each
     * change.
     */
    @Override
    public void method_5431() {
    }

    public class_1799 method_7391() { return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037; }

    /** Scrolling up selects the previous hotbar slot, wrapping around. */
    public void method_7373(double scrollAmount) {
        int direction = (int) Math.signum(scrollAmount);
        field_7545 = Math.floorMod(field_7545 - direction, 9);
    }
}
