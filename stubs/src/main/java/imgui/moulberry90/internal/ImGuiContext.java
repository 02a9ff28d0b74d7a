// Stand-in for imgui-java's ImGuiContext (imgui.moulberry90.internal): the context the host's first
// frame created; it lives as long as the game, so its pointer is always valid.
package imgui.moulberry90.internal;

public final class ImGuiContext {
    public boolean isNotValidPtr() { return false; }
}
