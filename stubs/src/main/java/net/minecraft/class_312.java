// Stand-in for Minecraft 1.21.1's Mouse (class_312): cursor lock, look movement, clicks, scrolling and file drops.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;

public class class_312 {
    private final class_310 field_1779;
    private boolean cursorLocked;
    private double x;
    private double y;
    private int heldButton = -1;

    public class_312(class_310 client) { this.field_1779 = client; }

    private double scaledX() { return x * field_1779.scaledWidth() / class_310.WINDOW_WIDTH; }

    private double scaledY() { return y * field_1779.scaledHeight() / class_310.WINDOW_HEIGHT; }

    /** The wheel scrolls the open screen, else the player's hotbar. */
    public void method_1598(long window, double horizontal, double vertical) {
        if (field_1779.field_1755 != null) {
            field_1779.field_1755.method_25401(scaledX(), scaledY(), horizontal, vertical);
        } else if (field_1779.field_1724 != null && vertical != 0) {
            field_1779.field_1724.method_31548().method_7373(vertical);
        }
    }

    /** Cursor moved to window pixel x, y: turns the player while locked, or drags in the open screen. */
    public void method_1600(long window, double x, double y) {
        double dx = x - this.x;
        double dy = y - this.y;
        this.x = x;
        this.y = y;
        if (field_1779.field_1755 != null) {
            if (heldButton >= 0) field_1779.field_1755.method_25403(scaledX(), scaledY(), heldButton, dx, dy);
        } else if (cursorLocked && field_1779.field_1724 != null) {
            field_1779.field_1724.changeLookDirection(dx, dy);
        }
    }

    /** A button pressed (action 1) or released (0): goes to the open screen, else to the key bindings. */
    public void method_1601(long window, int button, int action, int mods) {
        boolean pressed = action == 1;
        heldButton = pressed ? button : -1;
        class_437 screen = field_1779.field_1755;
        if (screen != null) {
            if (pressed) screen.method_25402(scaledX(), scaledY(), button);
            else screen.method_25406(scaledX(), scaledY(), button);
            return;
        }
        if (pressed && !cursorLocked) method_1612();
        class_3675.class_306 key = class_3675.class_307.MOUSE.method_1447(button);
        class_304.method_1416(key, pressed);
        if (pressed) class_304.method_1420(key);
    }

    public void method_1612() {
        if (!field_1779.method_1569() || cursorLocked) return;
        cursorLocked = true;
        x = class_310.WINDOW_WIDTH / 2.0;
        y = class_310.WINDOW_HEIGHT / 2.0;
    }

    public void method_1610() {
        if (!cursorLocked) return;
        cursorLocked = false;
        x = class_310.WINDOW_WIDTH / 2.0;
        y = class_310.WINDOW_HEIGHT / 2.0;
    }

    public boolean method_1613() { return cursorLocked; }

    /** Files dropped on the window go to the open screen. */
    public void method_29616(long window, List<Path> paths, int invalidFilesCount) {
        if (field_1779.field_1755 != null) field_1779.field_1755.method_29638(paths);
    }
}
