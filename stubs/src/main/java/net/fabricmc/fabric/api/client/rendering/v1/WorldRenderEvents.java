// Stand-in for Fabric API's WorldRenderEvents: START and AFTER_ENTITIES, fired by the stand-in game's frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only START and AFTER_ENTITIES exist in this stub; Fabric API's class defines more world render
 * stages.
 */
public final class WorldRenderEvents {
    public static final Event<Start> START = new Event<>(listeners -> context -> listeners.forEach(l -> l.onStart(context)));
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(listeners -> context -> listeners.forEach(l -> l.afterEntities(context)));

    private WorldRenderEvents() {}

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }
}
