// Stand-in for Minecraft 1.21.1's DynamicRegistryManager (class_5455): the registries a world carries.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a lookup from the given registries by key; absent keys throw IllegalStateException.
 */
public interface class_5455 extends class_7225.class_7874 {
    static class_5455 of(class_2370<?>... registries) {
        Map<class_5321<?>, class_2370<?>> byKey = new LinkedHashMap<>();
        for (class_2370<?> registry : registries) byKey.put(registry.key(), registry);
        return new class_5455() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> class_7225.class_7226<T> method_46762(class_5321<? extends class_2378<? extends T>> registryRef) {
                class_2370<?> registry = byKey.get(registryRef);
                if (registry == null) throw new IllegalStateException("Missing registry: " + registryRef);
                return (class_7225.class_7226<T>) registry;
            }
        };
    }
}
