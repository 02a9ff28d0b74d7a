// Stand-in for Minecraft 1.21.1's FeatureSet (class_7699): the stand-in has one feature set, the vanilla one.
package net.minecraft;

public final class class_7699 {
    static final class_7699 VANILLA = new class_7699();

    private class_7699() {
    }
}
