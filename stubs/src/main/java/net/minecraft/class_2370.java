// Stand-in for Minecraft 1.21.1's SimpleRegistry (class_2370): values registered in order under ids.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Register always puts ids in the minecraft namespace, and this stub never freezes, unlike
 * Minecraft's SimpleRegistry, which refuses new entries once frozen.
 */
public class class_2370<T> implements class_7922<T>, class_7225.class_7226<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) { this.key = key; }

    public class_5321<? extends class_2378<T>> key() { return key; }

    public <V extends T> V register(String path, V value) {
        class_2960 id = class_2960.method_60656(path);
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        class_6880.class_6883<T> entry = new class_6880.class_6883<>(class_5321.method_29179(key, id), value);
        byId.put(id, entry);
        byValue.put(value, entry);
        return value;
    }

    @Override
    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> entry = byValue.get(value);
        return entry == null ? null : entry.method_40230().orElseThrow().method_29177();
    }

    @Override
    public class_6880<T> method_47983(T value) {
        class_6880.class_6883<T> entry = byValue.get(value);
        if (entry == null) throw new IllegalArgumentException("Not registered in " + key + ": " + value);
        return entry;
    }

    @Override
    public Optional<class_6880.class_6883<T>> entryById(class_2960 id) { return Optional.ofNullable(byId.get(id)); }

    @Override
    public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> entryKey) { return entryById(entryKey.method_29177()); }

    @Override
    public Iterator<T> iterator() { return byId.values().stream().map(class_6880::comp_349).iterator(); }
}
