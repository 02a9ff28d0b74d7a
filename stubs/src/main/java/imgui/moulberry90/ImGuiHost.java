// Stand-in only (the binding has no such class): the host's side of the ImGui stand-in. The game loop
// feeds input between frames, brackets each frame with newFrame/endFrame and reads back what the last
// frame showed, one line per window title, text, item (with its label) or tooltip.
package imgui.moulberry90;

import imgui.moulberry90.internal.ImGuiContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ImGuiHost {
    static final ImGuiIO IO = new ImGuiIO();
    static ImGuiContext context;
    static boolean inFrame;
    // The input of the frame being built; mouse buttons 0 = left, 1 = right, 2 = middle.
    static float mouseX = -Float.MAX_VALUE, mouseY = -Float.MAX_VALUE;
    static final boolean[] clicked = new boolean[3], released = new boolean[3];
    static final Set<Integer> keys = new HashSet<>();
    static final List<String> clicks = new ArrayList<>();
    static final Map<String, Float> drags = new LinkedHashMap<>();
    // Read-out state: indentation and whether the next line joins the previous one (sameLine).
    static int depth;
    static boolean joinNext;

    private static final boolean[] nextClicked = new boolean[3], nextReleased = new boolean[3];
    private static final Set<Integer> nextKeys = new HashSet<>();
    private static final List<String> nextClicks = new ArrayList<>();
    private static final Map<String, Float> nextDrags = new LinkedHashMap<>();
    private static boolean heldCtrl, heldShift, nextCtrl, nextShift;
    private static List<String> shown = new ArrayList<>();
    private static List<String> lastFrame = List.of();

    private ImGuiHost() {}

    public static void displaySize(float width, float height) {
        IO.displayWidth = width;
        IO.displayHeight = height;
    }

    public static void mouseMove(float x, float y) {
        mouseX = x;
        mouseY = y;
    }

    public static void mouseButton(int button, boolean down) {
        (down ? nextClicked : nextReleased)[button] = true;
    }

    /** Modifier keys held from now on, until changed. */
    public static void modifiers(boolean ctrl, boolean shift) {
        heldCtrl = ctrl;
        heldShift = shift;
    }

    /** A key (GLFW code) pressed before the next frame, with the modifiers held for that press. */
    public static void keyPress(int key, boolean ctrl, boolean shift) {
        nextKeys.add(key);
        nextCtrl |= ctrl;
        nextShift |= shift;
    }

    /** Clicks the item (button, menu, menu item, selectable or checkbox) with this label next frame. */
    public static void clickItem(String label) {
        nextClicks.add(label);
    }

    /** Drags the field with this label to the value next frame and lets it go. */
    public static void dragItem(String label, float value) {
        nextDrags.put(label, value);
    }

    public static void newFrame() {
        if (inFrame) throw new IllegalStateException("newFrame inside a frame");
        if (context == null) context = new ImGuiContext();
        inFrame = true;
        for (int i = 0; i < 3; i++) {
            clicked[i] = nextClicked[i];
            released[i] = nextReleased[i];
            nextClicked[i] = nextReleased[i] = false;
        }
        move(nextKeys, keys);
        move(nextClicks, clicks);
        drags.clear();
        drags.putAll(nextDrags);
        nextDrags.clear();
        IO.keyCtrl = heldCtrl || nextCtrl;
        IO.keyShift = heldShift || nextShift;
        nextCtrl = nextShift = false;
        shown = new ArrayList<>();
        depth = 0;
        joinNext = false;
    }

    /** Ends the frame; a begin without its end (window, child, menu, popup, ID, disabled, clip) throws. */
    public static void endFrame() {
        if (!inFrame) throw new IllegalStateException("endFrame without newFrame");
        try {
            ImGui.finishFrame();
            ImGui.DRAW_LIST.finishFrame();
        } finally {
            inFrame = false;
            for (String label : clicks) shown.add("(nothing labelled '" + label + "' to click)");
            for (String label : drags.keySet()) shown.add("(no field labelled '" + label + "' to drag)");
            clicks.clear();
            drags.clear();
            lastFrame = List.copyOf(shown);
        }
    }

    /** What the last finished frame showed. */
    public static List<String> screen() {
        return lastFrame;
    }

    static void show(String line) {
        if (joinNext && !shown.isEmpty()) {
            shown.set(shown.size() - 1, shown.getLast() + "  " + line);
        } else {
            shown.add("  ".repeat(depth) + line);
        }
        joinNext = false;
    }

    private static <T> void move(java.util.Collection<T> from, java.util.Collection<T> to) {
        to.clear();
        to.addAll(from);
        from.clear();
    }
}
