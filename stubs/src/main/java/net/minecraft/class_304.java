// Stand-in for Minecraft 1.21.1's KeyBinding (class_304): a bound key that counts presses and knows whether it is held.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_304 {
    private static final Map<class_3675.class_306, List<class_304>> KEY_TO_BINDINGS = new ConcurrentHashMap<>();
    private final String translationKey;
    private final String category;
    private final class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.boundKey = type.method_1447(code);
        KEY_TO_BINDINGS.computeIfAbsent(boundKey, key -> new ArrayList<>()).add(this);
    }

    /** A press of key: every binding on it counts one press. */
    public static void method_1420(class_3675.class_306 key) {
        for (class_304 binding : KEY_TO_BINDINGS.getOrDefault(key, List.of())) binding.timesPressed++;
    }

    /** Key held down or released: every binding on it follows. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_3675.setKeyHeld(key, pressed);
        for (class_304 binding : KEY_TO_BINDINGS.getOrDefault(key, List.of())) binding.method_23481(pressed);
    }

    /** Releases every binding and drops its presses not yet handled, as when a screen opens. */
    public static void method_1437() {
        for (List<class_304> bindings : KEY_TO_BINDINGS.values()) {
            for (class_304 binding : bindings) {
                binding.timesPressed = 0;
                binding.method_23481(false);
            }
        }
    }

    public boolean method_1434() { return pressed; }

    /** Takes one counted press; false when none is left. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) { this.pressed = pressed; }

    public class_2561 method_16007() { return boundKey.method_27445(); }

    public String method_1431() { return translationKey; }

    public String method_1423() { return category; }
}
