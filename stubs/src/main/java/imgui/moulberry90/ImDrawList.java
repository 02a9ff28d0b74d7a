// Stand-in for imgui-java's ImDrawList (imgui.moulberry90): draws nothing; it keeps the clip stack
// and puts each text, and each rounded filled rectangle (a box such as a timeline clip), that falls
// inside the clip rectangle on the frame's read-out with its position.
package imgui.moulberry90;

import java.util.ArrayDeque;
import java.util.Deque;

public final class ImDrawList {
    private final Deque<float[]> clips = new ArrayDeque<>();

    public void pushClipRect(float minX, float minY, float maxX, float maxY, boolean intersectWithCurrent) {
        float[] current = clips.peek();
        if (intersectWithCurrent && current != null) {
            clips.push(new float[] {Math.max(minX, current[0]), Math.max(minY, current[1]),
                    Math.min(maxX, current[2]), Math.min(maxY, current[3])});
        } else {
            clips.push(new float[] {minX, minY, maxX, maxY});
        }
    }

    public void popClipRect() {
        if (clips.isEmpty()) throw new IllegalStateException("popClipRect without pushClipRect");
        clips.pop();
    }

    public void addRectFilled(float minX, float minY, float maxX, float maxY, int colour) {}

    public void addRectFilled(float minX, float minY, float maxX, float maxY, int colour, float rounding) {
        if (visible(minX, minY)) {
            ImGuiHost.show("box@" + Math.round(minX) + "," + Math.round(minY) + "-" + Math.round(maxX) + "," + Math.round(maxY));
        }
    }

    public void addLine(float x1, float y1, float x2, float y2, int colour) {}

    public void addLine(float x1, float y1, float x2, float y2, int colour, float thickness) {}

    public void addTriangleFilled(float x1, float y1, float x2, float y2, float x3, float y3, int colour) {}

    public void addText(float x, float y, int colour, String text) {
        if (visible(x, y)) ImGuiHost.show("text@" + Math.round(x) + "," + Math.round(y) + " " + text);
    }

    private boolean visible(float x, float y) {
        float[] clip = clips.peek();
        return clip == null || x >= clip[0] && x < clip[2] && y >= clip[1] && y < clip[3];
    }

    /** Called at the end of each frame: every push needs its pop. */
    void finishFrame() {
        int open = clips.size();
        clips.clear();
        if (open != 0) throw new IllegalStateException(open + " clip rectangle(s) left pushed");
    }
}
