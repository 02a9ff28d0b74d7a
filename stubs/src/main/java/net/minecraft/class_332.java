// Stand-in for Minecraft 1.21.1's DrawContext (class_332): the GUI draw calls, which draw nothing here.
package net.minecraft;

/**
 * Draw calls have empty bodies, unlike Minecraft's DrawContext, which renders them.
 */
public class class_332 {
    private final class_4587 matrices = new class_4587();

    public class_4587 method_51448() { return matrices; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25302(class_2960 texture, int x, int y, int u, int v, int width, int height) {
    }

    public void method_52706(class_2960 texture, int x, int y, int width, int height) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
    }

    public void method_51446(class_327 textRenderer, class_1799 stack, int x, int y) {
    }
}
