// Stand-in for imgui-java's ImGuiStyle (imgui.moulberry90): the default spacing.
package imgui.moulberry90;

public final class ImGuiStyle {
    public float getItemSpacingY() { return 4F; }
}
