// Stand-in for Minecraft 1.21.1's MatrixStack (class_4587): a stack of translations (the stand-in draws nothing).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();

    public class_4587() { stack.push(new float[3]); }

    public void method_22903() { stack.push(stack.peek().clone()); }

    public void method_22909() { stack.pop(); }

    public void method_46416(float x, float y, float z) {
        float[] top = stack.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    /** Stand-in: the current translation. */
    public float[] translation() { return stack.peek().clone(); }
}
