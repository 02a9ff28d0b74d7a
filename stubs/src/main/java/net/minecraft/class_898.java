// Stand-in for Minecraft 1.21.1's EntityRenderDispatcher (class_898): keeps what it was asked to render in the last frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_898 {
    /** Stand-in: one entity render request, the position relative to the camera; a player's skin texture. */
    public record Rendered(class_1297 entity, double x, double y, double z, float yaw, float tickDelta, String skinTexture) {
    }

    private List<Rendered> frame = new ArrayList<>();
    private List<Rendered> lastFrame = List.of();

    public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta,
            class_4587 matrices, class_4597 vertexConsumers, int light) {
        String skin = entity instanceof class_742 player ? player.method_52814().texture() : null;
        frame.add(new Rendered(entity, x, y, z, yaw, tickDelta, skin));
    }

    void beginFrame() { frame = new ArrayList<>(); }

    void endFrame() { lastFrame = List.copyOf(frame); }

    /** Stand-in: the entities rendered in the last finished frame, in order. */
    public List<Rendered> lastFrame() { return lastFrame; }
}
