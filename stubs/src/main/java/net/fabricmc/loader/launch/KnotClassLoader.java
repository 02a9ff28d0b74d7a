// Stand-in for Fabric Loader's transforming class loader: child-first, every game and mod class passes
// through the mixin transformer; the JDK, the loader and the libraries come from the parent.
package net.fabricmc.loader.launch;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;

final class KnotClassLoader extends ClassLoader {
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
        "com.llamalad7.mixinextras.", "net.fabricmc.loader.", "net.fabricmc.api.", "org.slf4j.",
        "com.google.gson.", "org.joml.", "org.jetbrains.annotations.", "org.junit.", "org.opentest4j.", "org.apiguardian."
    };
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";

    static {
        registerAsParallelCapable();
    }

    private final IMixinTransformer transformer;

    KnotClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("knot", parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) loaded = parentFirst(name) ? getParent().loadClass(name) : findClass(name);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // A class with no .class file (a mixin's synthetic or copied inner class) may still be made by the transformer.
        byte[] bytes = null;
        try (InputStream input = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (input != null) bytes = input.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
        byte[] transformed = transformer.transformClassBytes(name, name, bytes);
        if (transformed == null) throw new ClassNotFoundException(name);
        return defineClass(name, transformed, 0, transformed.length);
    }

    private static boolean parentFirst(String name) {
        if (name.startsWith(SYNTHETIC)) return false;
        for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return true;
        return false;
    }
}
