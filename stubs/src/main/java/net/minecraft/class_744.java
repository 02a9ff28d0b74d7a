// Stand-in for Minecraft 1.21.1's Input (class_744): the local player's movement input, read from the movement keys.
package net.minecraft;

public class class_744 {
    public float field_3907;
    public float field_3905;
    public boolean field_3904;
    public boolean field_3903;

    /** Reads the held movement keys (KeyboardInput.tick); no options means no input, as while a screen is open. */
    void tick(class_315 options) {
        field_3905 = options == null ? 0 : axis(options.field_1894, options.field_1881);
        field_3907 = options == null ? 0 : axis(options.field_1913, options.field_1849);
        field_3904 = options != null && options.field_1903.method_1434();
        field_3903 = options != null && options.field_1832.method_1434();
    }

    private static float axis(class_304 positive, class_304 negative) {
        return (positive.method_1434() ? 1.0F : 0.0F) - (negative.method_1434() ? 1.0F : 0.0F);
    }
}
