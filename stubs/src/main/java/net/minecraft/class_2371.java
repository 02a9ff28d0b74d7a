// Stand-in for Minecraft 1.21.1's DefaultedList (class_2371): a fixed-size list that holds no nulls.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Here clear() throws, unlike Minecraft's DefaultedList, which refills every slot with the default
 * value.
 */
public class class_2371<E> extends AbstractList<E> {
    private final List<E> delegate;

    private class_2371(List<E> delegate) { this.delegate = delegate; }

    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        return new class_2371<>(new ArrayList<>(Collections.nCopies(size, Objects.requireNonNull(defaultValue))));
    }

    @Override
    public E get(int index) { return delegate.get(index); }

    @Override
    public E set(int index, E element) { return delegate.set(index, Objects.requireNonNull(element)); }

    @Override
    public int size() { return delegate.size(); }
}
