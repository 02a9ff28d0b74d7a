// Stand-in for Flashback 0.39.5's ReplayUI: the overlay drawn over the replay every frame.
package com.moulberry.flashback.editor.ui;

import com.moulberry.flashback.editor.ui.windows.ExportDoneWindow;

public final class ReplayUI {
    private ReplayUI() {}

    public static void drawOverlayInternal() {
        ExportDoneWindow.render();
    }
}
