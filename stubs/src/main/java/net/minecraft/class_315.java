// Stand-in for Minecraft 1.21.1's GameOptions (class_315): the vanilla key bindings, the HUD toggle and the perspective.
package net.minecraft;

public class class_315 {
    public final class_304 field_1894 = key("key.forward", 87, "key.categories.movement");
    public final class_304 field_1913 = key("key.left", 65, "key.categories.movement");
    public final class_304 field_1881 = key("key.back", 83, "key.categories.movement");
    public final class_304 field_1849 = key("key.right", 68, "key.categories.movement");
    public final class_304 field_1903 = key("key.jump", 32, "key.categories.movement");
    public final class_304 field_1832 = key("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1867 = key("key.sprint", 341, "key.categories.movement");
    public final class_304 field_1822 = key("key.inventory", 69, "key.categories.inventory");
    public final class_304 field_1869 = key("key.drop", 81, "key.categories.inventory");
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.MOUSE, 0, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.MOUSE, 1, "key.categories.gameplay");
    public final class_304[] field_1852 = new class_304[9];
    public boolean field_1842;
    private class_5498 perspective = class_5498.field_26664;

    /**
     * The game's constructor also loads saved options from disk, but this stub always starts with
     * the default bindings.
     */
    public class_315() {
        for (int slot = 0; slot < field_1852.length; slot++) field_1852[slot] = key("key.hotbar." + (slot + 1), 49 + slot, "key.categories.inventory");
    }

    private static class_304 key(String translationKey, int code, String category) {
        return new class_304(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public class_5498 method_31044() { return perspective; }

    public void method_31043(class_5498 perspective) { this.perspective = perspective; }
}
