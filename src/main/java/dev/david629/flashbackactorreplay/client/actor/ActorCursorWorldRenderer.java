/*
 * Draws a small box around an actor's cursor position in the world view. The position is shifted
 * by the camera position before drawing. Nothing is drawn while exporting or when the actor,
 * matrix stack or consumers are missing.
 */
package dev.david629.flashbackactorreplay.client.actor;

import dev.david629.flashbackactorreplay.project.ProjectActor;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_761;

public final class ActorCursorWorldRenderer {
    private ActorCursorWorldRenderer() {
    }

    public static void render(WorldRenderContext context, ProjectActor actor, boolean exporting) {
        // Returns early during export, so the box never appears in exported output.
        if (exporting || actor == null || context.matrixStack() == null || context.consumers() == null) return;

        class_243 cameraPosition = context.camera().method_19326();
        // Subtracting the camera position gives coordinates relative to the camera, for example a
        // cursor x of 105.5 with a camera x of 100 draws at 5.5.
        double x = actor.cursorPosition().x() - cameraPosition.field_1352;
        double y = actor.cursorPosition().y() - cameraPosition.field_1351;
        double z = actor.cursorPosition().z() - cameraPosition.field_1350;
        // Half the edge length, so the box spans 0.24 blocks on each axis around the cursor.
        double radius = 0.12;
        class_761.method_22980(
                context.matrixStack(),
                context.consumers().getBuffer(class_1921.method_23594()),
                x - radius, y - radius, z - radius,
                x + radius, y + radius, z + radius,
                0.24F, 0.78F, 0.82F, 0.92F
        );
    }
}
