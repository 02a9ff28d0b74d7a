// Stand-in for Minecraft 1.21.1's World (class_1937): a flat world, solid below the ground level, loaded everywhere.
package net.minecraft;

public abstract class class_1937 {
    private static final class_5321<class_2378<class_1937>> DIMENSIONS = class_5321.method_29180(class_2960.method_60656("dimension"));
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("the_nether"));
    public static final class_5321<class_1937> field_25181 = class_5321.method_29179(DIMENSIONS, class_2960.method_60656("the_end"));
    private static final int BORDER = 29_999_984;
    private final class_5321<class_1937> registryKey;

    protected class_1937(class_5321<class_1937> registryKey) { this.registryKey = registryKey; }

    public abstract class_1297 method_8469(int id);

    public abstract class_5455 method_30349();

    public class_5321<class_1937> method_27983() { return registryKey; }

    /** Stand-in: the top of the flat ground (a superflat world's grass surface). */
    public double groundY() { return -60.0; }

    public boolean method_22340(class_2338 pos) { return Math.abs(pos.method_10263()) < BORDER && Math.abs(pos.method_10260()) < BORDER; }

    /** Space is empty when the box stays out of the ground; the flat world has nothing else that collides. */
    public boolean method_8587(class_1297 entity, class_238 box) { return box.field_1322 >= groundY() - 1.0E-7; }

    public class_7699 method_45162() { return class_7699.VANILLA; }
}
