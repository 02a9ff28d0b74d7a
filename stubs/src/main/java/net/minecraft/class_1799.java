// Stand-in for Minecraft 1.21.1's ItemStack (class_1799): an item, a count and the components that differ from the item's.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(class_7923.item("air"), 0);
    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Optional<?>> changes = new LinkedHashMap<>();

    public class_1799(class_6880<class_1792> item, int count) { this(item.comp_349(), count); }

    class_1799(class_1792 item, int count) {
        this.item = Objects.requireNonNull(item, "item");
        this.count = count;
    }

    public boolean method_7960() { return this == field_8037 || item == field_8037.item || count <= 0; }

    public class_1792 method_7909() { return method_7960() ? field_8037.item : item; }

    public int method_7947() { return method_7960() ? 0 : count; }

    public void method_7939(int count) { if (this != field_8037) this.count = count; }

    public void method_7933(int amount) { method_7939(count + amount); }

    public void method_7934(int amount) { method_7939(count - amount); }

    /** Takes up to amount items off this stack into a new stack. */
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 split = method_7972();
        split.method_7939(taken);
        method_7934(taken);
        return split;
    }

    public int method_7914() { return item.maxCount; }

    public int method_7935(class_1309 user) { return item.maxUseTime; }

    /** The custom name, else the item's name. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : class_2561.method_43470(item.name);
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.changes.putAll(changes);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) current(type); }

    private Object current(class_9331<?> type) {
        Optional<?> changed = changes.get(type);
        return changed != null ? changed.orElse(null) : item.defaultComponent(type);
    }

    /** Sets a component; a value equal to the item's default leaves no change behind. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        T previous = (T) current(type);
        if (this == field_8037) return previous;
        if (value == null) {
            method_57381(type);
            return previous;
        }
        if (Objects.equals(item.defaultComponent(type), value)) changes.remove(type);
        else changes.put(type, Optional.of(value));
        return previous;
    }

    /** Removes a component, recording the removal when the item has it by default. */
    public <T> T method_57381(class_9331<? extends T> type) {
        T previous = method_57824(type);
        if (this == field_8037) return previous;
        if (item.defaultComponent(type) != null) changes.put(type, Optional.empty());
        else changes.remove(type);
        return previous;
    }

    public class_9326 method_57380() { return new class_9326(changes); }

    /** True for stacks of the same item with the same components (the counts may differ). */
    public static boolean method_31577(class_1799 first, class_1799 second) {
        return first.method_7909() == second.method_7909() && (first.method_7960() && second.method_7960() || first.changes.equals(second.changes));
    }

    @Override
    public String toString() { return method_7947() + " " + method_7909(); }
}
