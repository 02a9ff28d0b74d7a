// Stand-in for imgui-java 1.90's ImGui (relocated to imgui.moulberry90): the static calls the mod
// makes, with no layout and no drawing. Items answer from ImGuiHost's input (a click or drag aimed at
// their label, the mouse, keys) and are put on the frame's read-out.
package imgui.moulberry90;

import imgui.moulberry90.internal.ImGuiContext;
import imgui.moulberry90.type.ImBoolean;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ImGui {
    static final ImDrawList DRAW_LIST = new ImDrawList();
    private static final ImGuiStyle STYLE = new ImGuiStyle();
    private static final float FONT_SIZE = 13F, CHAR_WIDTH = 7F, WINDOW_PADDING = 8F, INDENT = 21F;
    private static final Deque<Scope> SCOPES = new ArrayDeque<>();
    private static final Set<String> OPEN_MENUS = new HashSet<>();
    private static final Set<String> OPEN_POPUPS = new HashSet<>();
    private static final Set<String> POPUPS_OPENED_THIS_FRAME = new HashSet<>();
    private static final Map<String, float[]> WINDOW_SIZES = new HashMap<>();
    private static float[] nextWindowSize, nextWindowConstraints;
    private static int indent;
    private static boolean popupItemClicked;
    private static boolean lastItemClicked, lastItemEdited;

    /** kind: W window, C child, M menu, P popup, I pushed ID, D disabled. */
    private record Scope(char kind, String id, float width, float height) {}

    private ImGui() {}

    public static ImGuiContext getCurrentContext() { return ImGuiHost.context; }

    public static ImGuiIO getIO() { return ImGuiHost.IO; }

    public static ImGuiStyle getStyle() { return STYLE; }

    /**
     * Every window shares this one list here, while ImGui gives each window its own.
     */
    public static ImDrawList getWindowDrawList() {
        frame();
        return DRAW_LIST;
    }

    // Windows and children

    public static void setNextWindowSizeConstraints(float minWidth, float minHeight, float maxWidth, float maxHeight) {
        nextWindowConstraints = new float[] {minWidth, minHeight, maxWidth, maxHeight};
    }

    /** cond 4 (FirstUseEver) applies the size only to a window not seen before. */
    public static void setNextWindowSize(float width, float height, int cond) {
        nextWindowSize = new float[] {width, height, cond};
    }

    public static boolean begin(String title) {
        frame();
        String id = id(title);
        float[] size = WINDOW_SIZES.get(id);
        // Any cond but 4 applies the size each time here, while ImGui applies Once (2) and
        // Appearing (8) only once or when the window appears.
        if (nextWindowSize != null && (size == null || nextWindowSize[2] != 4)) size = nextWindowSize.clone();
        if (size == null) size = new float[] {400F, 300F};
        if (nextWindowConstraints != null) {
            size[0] = Math.max(nextWindowConstraints[0], Math.min(nextWindowConstraints[2], size[0]));
            size[1] = Math.max(nextWindowConstraints[1], Math.min(nextWindowConstraints[3], size[1]));
        }
        WINDOW_SIZES.put(id, size);
        nextWindowSize = nextWindowConstraints = null;
        ImGuiHost.show("== " + visible(title) + " ==");
        push('W', id, size[0] - 2 * WINDOW_PADDING, size[1] - 2 * WINDOW_PADDING);
        // ImGui returns false for a collapsed or clipped window, but this stub always returns
        // true.
        return true;
    }

    public static void end() {
        pop('W');
    }

    /** A width or height of 0 takes what is left of the parent, a negative one leaves that much. */
    public static boolean beginChild(String id, float width, float height, boolean border) {
        frame();
        push('C', id, width > 0 ? width : getContentRegionAvailX() + width,
                height > 0 ? height : getContentRegionAvailY() + height);
        return true;
    }

    public static void endChild() {
        pop('C');
    }

    public static float getContentRegionAvailX() {
        return Math.max(0F, region().width - indent * INDENT);
    }

    public static float getContentRegionAvailY() {
        // ImGui subtracts what the items above the cursor already used, but this returns the
        // region's whole height.
        return region().height;
    }

    /** Nothing is laid out, so nothing ever scrolls. */
    public static float getScrollY() { return 0F; }

    // IDs, disabled blocks, indentation and read-out layout

    public static void pushID(String id) {
        frame();
        push('I', id, 0F, 0F);
    }

    public static void popID() {
        pop('I');
    }

    public static void beginDisabled() {
        frame();
        push('D', "", 0F, 0F);
    }

    public static void endDisabled() {
        pop('D');
    }

    public static void indent() {
        indent++;
        ImGuiHost.depth++;
    }

    public static void unindent() {
        // ImGui's unindent has no such check, but this stub throws.
        if (indent == 0) throw new IllegalStateException("unindent without indent");
        indent--;
        ImGuiHost.depth--;
    }

    public static void sameLine() {
        ImGuiHost.joinNext = true;
    }

    public static void separator() {
        show("----");
    }

    public static void dummy(float width, float height) {}

    public static void alignTextToFramePadding() {}

    public static void setNextItemWidth(float width) {}

    // Text

    public static void textUnformatted(String text) {
        show(text);
    }

    public static void textDisabled(String text) {
        show("[grey] " + text);
    }

    public static void textColored(int abgr, String text) {
        show("[" + String.format("#%08X", abgr) + "] " + text);
    }

    public static void setTooltip(String text) {
        show("tooltip: " + text);
    }

    /**
     * ImGui measures the font's glyph widths, but this counts 7 px per code point, so 'Play' gives
     * 28.
     */
    public static float calcTextSizeX(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public static float getTextLineHeightWithSpacing() {
        return FONT_SIZE + STYLE.getItemSpacingY();
    }

    // Items

    public static boolean button(String label, float width, float height) {
        // Width and height are ignored here, while ImGui sizes the button by them, with 0 fitting
        // the label.
        return item("button", label);
    }

    public static boolean selectable(String label, boolean selected) {
        return item(selected ? "selectable [x]" : "selectable [ ]", label);
    }

    public static boolean checkbox(String label, ImBoolean value) {
        boolean clicked = item(value.get() ? "checkbox [x]" : "checkbox [ ]", label);
        if (clicked) value.set(!value.get());
        return clicked;
    }

    public static boolean dragFloat(String label, float[] value, float speed, float min, float max, String format) {
        frame();
        Float dragged = null;
        for (Iterator<Map.Entry<String, Float>> it = ImGuiHost.drags.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Float> drag = it.next();
            if (matches(drag.getKey(), label)) {
                it.remove();
                dragged = drag.getValue();
                break;
            }
        }
        lastItemClicked = false;
        lastItemEdited = dragged != null && !disabled();
        // This clamps even when min >= max, so min = max = 0 forces 0, while ImGui treats such a
        // range as unbounded; speed is ignored too.
        if (lastItemEdited) value[0] = Math.max(min, Math.min(max, dragged));
        show("drag " + shownLabel(label) + " = " + String.format(format, value[0]));
        return lastItemEdited;
    }

    /**
     * ImGui reports whether the mouse is over the last item, but this answers whether that item
     * was clicked this frame.
     */
    public static boolean isItemHovered() {
        return lastItemClicked;
    }

    /** True right after a drag field took a dragged value (the host's drag ends in the same frame). */
    public static boolean isItemDeactivatedAfterEdit() {
        return lastItemEdited;
    }

    // Menus and popups: a click on a menu opens it until one of its items is clicked or it is
    // clicked again.

    public static boolean beginMenu(String label) {
        frame();
        String id = id(label);
        boolean clicked = takeClick(label);
        if (clicked && !OPEN_MENUS.remove(id)) OPEN_MENUS.add(id);
        boolean open = OPEN_MENUS.contains(id);
        show((open ? "menu [open] " : "menu ") + shownLabel(label));
        if (open) push('M', id, 0F, 0F);
        return open;
    }

    public static void endMenu() {
        pop('M');
    }

    public static boolean menuItem(String label) {
        boolean clicked = item("menu item", label);
        if (clicked) {
            OPEN_MENUS.clear();
            closeCurrentPopup();
        }
        return clicked;
    }

    public static void openPopup(String id) {
        frame();
        String popup = id(id);
        OPEN_POPUPS.add(popup);
        POPUPS_OPENED_THIS_FRAME.add(popup);
    }

    public static boolean beginPopup(String id) {
        frame();
        String popup = id(id);
        if (!OPEN_POPUPS.contains(popup)) return false;
        show("popup " + shownLabel(id));
        push('P', popup, 0F, 0F);
        return true;
    }

    public static void closeCurrentPopup() {
        for (Scope scope : SCOPES) {
            if (scope.kind == 'P') {
                OPEN_POPUPS.remove(scope.id);
                return;
            }
        }
    }

    public static void endPopup() {
        pop('P');
    }

    // Mouse and keyboard

    public static float getMousePosX() { return ImGuiHost.mouseX; }

    public static float getMousePosY() { return ImGuiHost.mouseY; }

    /**
     * The repeat flag is ignored, while ImGui with repeat true also reports clicks auto-repeated
     * while the button is held.
     */
    public static boolean isMouseClicked(int button, boolean repeat) {
        return ImGuiHost.clicked[button];
    }

    public static boolean isMouseReleased(int button) {
        return ImGuiHost.released[button];
    }

    /**
     * ImGui clips the rectangle to the current window's clip rectangle by default, but this tests
     * the bare rectangle.
     */
    public static boolean isMouseHoveringRect(float minX, float minY, float maxX, float maxY) {
        return ImGuiHost.mouseX >= minX && ImGuiHost.mouseX < maxX
                && ImGuiHost.mouseY >= minY && ImGuiHost.mouseY < maxY;
    }

    /** key is a GLFW key code. */
    public static boolean isKeyPressed(int key, boolean repeat) {
        return ImGuiHost.keys.contains(key);
    }

    // Frame bookkeeping (called by ImGuiHost)

    static void finishFrame() {
        // A mouse click that chose nothing inside an open popup closes it, as does Escape (256).
        boolean dismiss = ImGuiHost.keys.contains(256)
                || (ImGuiHost.clicked[0] || ImGuiHost.clicked[1]) && !popupItemClicked;
        // ImGui closes a popup on a click outside it, but here any click that hit no popup item,
        // wherever it lands, closes every popup not opened this frame.
        if (dismiss) OPEN_POPUPS.retainAll(POPUPS_OPENED_THIS_FRAME);
        POPUPS_OPENED_THIS_FRAME.clear();
        popupItemClicked = lastItemClicked = lastItemEdited = false;
        nextWindowSize = nextWindowConstraints = null;
        int open = SCOPES.size();
        String innermost = open == 0 ? "" : SCOPES.peek().kind + " " + SCOPES.peek().id;
        SCOPES.clear();
        indent = 0;
        if (open != 0) throw new IllegalStateException(open + " ImGui scope(s) left open, innermost " + innermost);
    }

    private static boolean item(String kind, String label) {
        frame();
        boolean clicked = takeClick(label) && !disabled();
        show(kind + " " + shownLabel(label));
        lastItemClicked = clicked;
        lastItemEdited = false;
        if (clicked && SCOPES.stream().anyMatch(scope -> scope.kind == 'P')) popupItemClicked = true;
        return clicked;
    }

    private static boolean takeClick(String label) {
        for (Iterator<String> it = ImGuiHost.clicks.iterator(); it.hasNext(); ) {
            if (matches(it.next(), label)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * A request names an item by its whole label, its visible text or its ID after "##"; a prefix
     * "scope/" also requires that ID on the pushID stack (e.g. an actor's id before "##DeleteActor").
     */
    private static boolean matches(String request, String label) {
        int slash = request.lastIndexOf('/');
        if (slash > 0) {
            String scope = request.substring(0, slash);
            if (SCOPES.stream().noneMatch(s -> s.kind == 'I' && s.id.equals(scope))) return false;
            request = request.substring(slash + 1);
        }
        String visible = visible(label);
        return request.equals(label) || !visible.isEmpty() && request.equals(visible)
                || request.equals(idPart(label));
    }

    private static String visible(String label) {
        int hashes = label.indexOf("##");
        return hashes < 0 ? label : label.substring(0, hashes);
    }

    private static String idPart(String label) {
        int hashes = label.lastIndexOf("##");
        return hashes < 0 ? label : label.substring(hashes + 2).replaceFirst("^#", "");
    }

    private static String shownLabel(String label) {
        String visible = visible(label);
        String text = visible.isEmpty() ? "##" + idPart(label) : "'" + visible + "'";
        return disabled() ? text + " (disabled)" : text;
    }

    /** "###id" keeps only the id, as ImGui does, so a window keeps its size when its title changes. */
    private static String id(String label) {
        int triple = label.indexOf("###");
        return triple < 0 ? label : label.substring(triple);
    }

    private static void show(String line) {
        frame();
        ImGuiHost.show(line);
    }

    private static boolean disabled() {
        return SCOPES.stream().anyMatch(scope -> scope.kind == 'D');
    }

    private static Scope region() {
        for (Scope scope : SCOPES) if (scope.kind == 'W' || scope.kind == 'C') return scope;
        return new Scope('W', "", ImGuiHost.IO.displayWidth, ImGuiHost.IO.displayHeight);
    }

    private static void push(char kind, String id, float width, float height) {
        SCOPES.push(new Scope(kind, id, width, height));
        if (kind != 'I' && kind != 'D') ImGuiHost.depth++;
    }

    private static void pop(char kind) {
        frame();
        Scope top = SCOPES.peek();
        if (top == null || top.kind != kind) {
            throw new IllegalStateException("end of '" + kind + "' does not match " + (top == null ? "nothing" : "'" + top.kind + "' " + top.id));
        }
        SCOPES.pop();
        if (kind != 'I' && kind != 'D') ImGuiHost.depth--;
    }

    private static void frame() {
        if (!ImGuiHost.inFrame) throw new IllegalStateException("ImGui call outside ImGuiHost.newFrame/endFrame");
    }
}
