// Stand-in for Flashback 0.39.5's FilePlayerSkin: a skin override loaded from an image file.
package com.moulberry.flashback;

import net.minecraft.class_8685;

import java.nio.file.Path;

public final class FilePlayerSkin {
    private final Path file;
    private final boolean slim;

    public FilePlayerSkin(Path file, boolean slim) {
        this.file = file.toAbsolutePath().normalize();
        this.slim = slim;
    }

    public class_8685 getSkin() {
        return new class_8685(file.toString(), slim);
    }
}
