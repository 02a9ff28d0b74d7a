// Stand-in for Minecraft 1.21.1's ItemEnchantmentsComponent (class_9304): enchantment levels of a stack.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class class_9304 {
    public static final class_9304 field_49385 = new class_9304(Map.of());
    /**
     * Holds only the levels, without the game's showInTooltip flag, so equals, hashCode and
     * toString compare and print the levels alone.
     */
    private final Map<class_6880<class_1887>, Integer> levels;

    class_9304(Map<class_6880<class_1887>, Integer> levels) { this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels)); }

    public Set<class_6880<class_1887>> method_57534() { return levels.keySet(); }

    public int method_57536(class_6880<class_1887> enchantment) { return levels.getOrDefault(enchantment, 0); }

    @Override
    public boolean equals(Object other) { return other instanceof class_9304 component && component.levels.equals(levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }

    @Override
    public String toString() { return "ItemEnchantments{" + levels + "}"; }

    /** ItemEnchantmentsComponent.Builder. */
    public static class class_9305 {
        private final Map<class_6880<class_1887>, Integer> levels;

        public class_9305(class_9304 component) { this.levels = new LinkedHashMap<>(component.levels); }

        /** A level of 0 or less removes the enchantment. */
        public void method_57547(class_6880<class_1887> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        public class_9304 method_57549() { return new class_9304(levels); }
    }
}
