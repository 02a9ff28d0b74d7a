// Stand-in for Minecraft 1.21.1's RegistryWrapper (class_7225): read-only registry access by registry key.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;

public interface class_7225<T> {
    /** RegistryWrapper.Impl: one registry's entries by key. */
    interface class_7226<T> extends class_7225<T> {
        Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key);
    }

    /** RegistryWrapper.WrapperLookup: every registry by its key. */
    interface class_7874 {
        <T> class_7226<T> method_46762(class_5321<? extends class_2378<? extends T>> registryRef);

        default <V> class_6903<V> method_57093(DynamicOps<V> delegate) { return new class_6903<>(delegate, this); }
    }
}
