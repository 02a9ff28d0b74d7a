// Stand-in for imgui-java's ImGuiIO (imgui.moulberry90): the modifiers and display size of this frame.
package imgui.moulberry90;

public final class ImGuiIO {
    boolean keyCtrl, keyShift;
    float displayWidth = 1280F, displayHeight = 720F;

    public boolean getKeyCtrl() { return keyCtrl; }

    public boolean getKeyShift() { return keyShift; }

    // The stand-in has no text fields, so nothing ever takes the keyboard for typing.
    public boolean getWantTextInput() { return false; }

    public float getDisplaySizeX() { return displayWidth; }

    public float getDisplaySizeY() { return displayHeight; }
}
