// Stand-in for Minecraft 1.21.1's WorldRenderer (class_761): each frame hands every visible entity to the dispatcher.
package net.minecraft;

public class class_761 {
    /**
     * Every entity is drawn with this fixed packed light, where the game reads the light at each
     * entity.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private final class_310 client;
    private final class_898 entityRenderDispatcher;
    /** Stand-in: how many terrain rebuilds were asked for (the flat world has no chunk meshes). */
    public int terrainUpdates;

    public class_761(class_310 client, class_898 entityRenderDispatcher) {
        this.client = client;
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /** Renders a frame: moves the camera, then renders each entity except the camera entity in first person. */
    public void method_22710(float tickDelta, class_4587 matrices, class_4597 vertexConsumers) {
        entityRenderDispatcher.beginFrame();
        class_4184 camera = client.field_1773.method_19418();
        camera.update(client.method_1560(), tickDelta);
        if (client.field_1687 != null) {
            class_243 cameraPos = camera.method_19326();
            boolean firstPerson = client.field_1690.method_31044().method_31034();
            for (class_1297 entity : client.field_1687.method_18112()) {
                if (firstPerson && entity == camera.method_19331()) continue;
                method_22977(entity, cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350, tickDelta, matrices, vertexConsumers);
            }
        }
        entityRenderDispatcher.endFrame();
    }

    private void method_22977(class_1297 entity, double cameraX, double cameraY, double cameraZ, float tickDelta,
            class_4587 matrices, class_4597 vertexConsumers) {
        double x = class_3532.method_16436(tickDelta, entity.field_6038, entity.method_23317());
        double y = class_3532.method_16436(tickDelta, entity.field_5971, entity.method_23318());
        double z = class_3532.method_16436(tickDelta, entity.field_5989, entity.method_23321());
        float yaw = class_3532.method_16439(tickDelta, entity.field_5982, entity.method_36454());
        entityRenderDispatcher.method_3954(entity, x - cameraX, y - cameraY, z - cameraZ, yaw, tickDelta, matrices, vertexConsumers, FULL_BRIGHT);
    }

    public void method_3292() { terrainUpdates++; }

    /** Draws the twelve edges of a box as line vertices. */
    public static void method_22980(class_4587 matrices, class_4588 consumer, double x1, double y1, double z1, double x2, double y2,
            double z2, float red, float green, float blue, float alpha) {
        // Only the stack's translation is added to each corner, so rotation and scale are ignored
        // and no normals are written; the game transforms by the full matrix and emits normals.
        float[] t = matrices.translation();
        double[][] corners = new double[8][];
        for (int i = 0; i < 8; i++) corners[i] = new double[] {(i & 1) == 0 ? x1 : x2, (i & 2) == 0 ? y1 : y2, (i & 4) == 0 ? z1 : z2};
        for (int a = 0; a < 8; a++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                if ((a & bit) != 0) continue;
                for (double[] corner : new double[][] {corners[a], corners[a | bit]}) {
                    consumer.method_22912((float) corner[0] + t[0], (float) corner[1] + t[1], (float) corner[2] + t[2]).method_22915(red, green, blue, alpha);
                }
            }
        }
    }
}
