// Stand-in for Flashback 0.39.5's ExportDoneWindow: tells where the last export went until dismissed.
package com.moulberry.flashback.editor.ui.windows;

import imgui.moulberry90.ImGui;

import java.nio.file.Path;

public final class ExportDoneWindow {
    private static volatile Path exported;

    private ExportDoneWindow() {}

    public static void exportDone(Path output) {
        exported = output;
    }

    public static void render() {
        Path output = exported;
        if (output == null) return;
        ImGui.begin("Export done###FlashbackExportDone");
        ImGui.textUnformatted("Exported to " + output);
        if (ImGui.button("OK##ExportDone", 0F, 0F)) exported = null;
        ImGui.end();
    }
}
