// Stand-in for Flashback 0.39.5's MainMenuBar: the entries of the editor's menu bar.
package com.moulberry.flashback.editor.ui.windows;

import com.moulberry.flashback.Flashback;

import imgui.moulberry90.ImGui;

public final class MainMenuBar {
    private MainMenuBar() {}

    public static void renderInner() {
        if (ImGui.beginMenu("File##FlashbackFile")) {
            if (ImGui.menuItem("Close replay##FlashbackClose")) Flashback.closeReplay();
            ImGui.endMenu();
        }
    }
}
