// Stand-in for Minecraft 1.21.1's ComponentChanges (class_9326): a stack's components that differ from its item's defaults.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class class_9326 {
    private final Map<class_9331<?>, Optional<?>> changes;

    class_9326(Map<class_9331<?>, Optional<?>> changes) { this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes)); }

    /** Each changed type with its value, or an empty Optional where the item's default was removed. */
    public Set<Map.Entry<class_9331<?>, Optional<?>>> method_57846() { return changes.entrySet(); }

    @Override
    public String toString() { return changes.toString(); }
}
