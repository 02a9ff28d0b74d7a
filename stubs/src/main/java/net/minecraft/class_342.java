// Stand-in for Minecraft 1.21.1's TextFieldWidget (class_342): a one-line text box that takes typed characters when focused.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 implements class_364, class_4068 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private String text = "";
    private int maxLength = 32;
    private boolean visible = true;
    private boolean focused;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * This setter and the next two ignore their argument here, but the game stores the value.
     */
    public void method_1858(boolean drawsBackground) {
    }

    public void method_1868(int color) {
    }

    public void method_47404(class_2561 placeholder) {
    }

    public void method_1862(boolean visible) { this.visible = visible; }

    public void method_1863(Consumer<String> changedListener) { this.changedListener = changedListener; }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) setText(text.substring(0, maxLength));
    }

    public String method_1882() { return text; }

    /** Whether the field takes typed keys: shown and focused. */
    public boolean method_20315() { return visible && focused; }

    public void method_1852(String text) { setText(text.length() > maxLength ? text.substring(0, maxLength) : text); }

    private void setText(String text) {
        this.text = text;
        if (changedListener != null) changedListener.accept(text);
    }

    @Override
    public void method_25365(boolean focused) { this.focused = focused; }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any mouse button counts here, while the game's widget answers only the left one.
        return visible && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Characters always go on the end here, while the game inserts at its cursor and replaces
        // any selection.
        if (!visible || !focused || chr < ' ' || chr == 127) return false;
        if (text.length() < maxLength) setText(text + chr);
        return true;
    }

    /** Backspace deletes the last character. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!visible || !focused || keyCode != 259) return false;
        if (!text.isEmpty()) setText(text.substring(0, text.length() - 1));
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
