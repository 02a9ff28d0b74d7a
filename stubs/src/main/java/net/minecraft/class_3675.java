// Stand-in for Minecraft 1.21.1's InputUtil (class_3675): keys, their names and which keyboard keys are held.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    private static final Set<Integer> HELD_KEYS = ConcurrentHashMap.newKeySet();

    /** Whether a keyboard key (GLFW code) is held down. */
    public static boolean method_15987(long window, int code) { return HELD_KEYS.contains(code); }

    static void setKeyHeld(class_306 key, boolean held) {
        if (key.type != class_307.KEYSYM) return;
        if (held) HELD_KEYS.add(key.code);
        else HELD_KEYS.remove(key.code);
    }

    /** InputUtil.Type: keyboard keys by GLFW code, or mouse buttons. */
    public enum class_307 {
        KEYSYM, MOUSE;

        public static final class_307 field_1668 = KEYSYM;
        private final Map<Integer, class_306> keys = new ConcurrentHashMap<>();

        public class_306 method_1447(int code) { return keys.computeIfAbsent(code, ignored -> new class_306(this, code)); }
    }

    /** InputUtil.Key: one key of a type. */
    public static final class class_306 {
        private static final Map<Integer, String> NAMES = Map.ofEntries(Map.entry(32, "Space"), Map.entry(256, "Escape"),
                Map.entry(257, "Enter"), Map.entry(258, "Tab"), Map.entry(259, "Backspace"), Map.entry(261, "Delete"),
                Map.entry(340, "Left Shift"), Map.entry(341, "Left Control"), Map.entry(342, "Left Alt"),
                Map.entry(344, "Right Shift"), Map.entry(345, "Right Control"));
        private final class_307 type;
        private final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public int method_1444() { return code; }

        /** The name a person sees: "B", "F6", "Left Shift", "Left Button"... */
        public class_2561 method_27445() {
            String name;
            if (type == class_307.MOUSE) name = code == 0 ? "Left Button" : code == 1 ? "Right Button" : code == 2 ? "Middle Button" : "Button " + (code + 1);
            else if (code >= 65 && code <= 90 || code >= 48 && code <= 57) name = String.valueOf((char) code);
            else if (code >= 290 && code <= 314) name = "F" + (code - 289);
            else name = NAMES.getOrDefault(code, "Key " + code);
            return class_2561.method_43470(name);
        }

        @Override
        public String toString() { return type + ":" + code; }
    }
}
