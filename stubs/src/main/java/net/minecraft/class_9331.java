// Stand-in for Minecraft 1.21.1's ComponentType (class_9331): the type of an item stack data component.
package net.minecraft;

import com.mojang.serialization.Codec;

public interface class_9331<T> {
    /** The codec that saves values of this type, or null for a type that is never saved. */
    Codec<T> method_57875();
}
