// Stand-in for Minecraft 1.21.1's RegistryOps (class_6903): a data format that also resolves registry ids.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final class_7225.class_7874 lookup;

    class_6903(DynamicOps<T> delegate, class_7225.class_7874 lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public DynamicOps<T> delegate() { return delegate; }

    public class_7225.class_7874 lookup() { return lookup; }
}
