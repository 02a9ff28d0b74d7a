// Stand-in for imgui-java's ImBoolean (imgui.moulberry90.type): a boolean a widget can change.
package imgui.moulberry90.type;

public final class ImBoolean {
    private boolean value;

    public ImBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() { return value; }

    public void set(boolean value) { this.value = value; }
}
