// Stand-in for Minecraft 1.21.1's Registry (class_2378): values by id; lookups by id go through method_57065.
package net.minecraft;

import com.mojang.serialization.DataResult;

import java.util.Optional;

public interface class_2378<T> extends Iterable<T> {
    class_2960 method_10221(T value);

    class_6880<T> method_47983(T value);

    /** Stand-in: the reference registered under id. */
    Optional<class_6880.class_6883<T>> entryById(class_2960 id);

    /** The value registered under id, or null. */
    default T method_10223(class_2960 id) {
        return method_57065(id).result().map(class_6880::comp_349).orElse(null);
    }

    private DataResult<class_6880.class_6883<T>> method_57065(class_2960 id) {
        return entryById(id).map(DataResult::success).orElseGet(() -> DataResult.error("Unknown registry key: " + id));
    }
}
