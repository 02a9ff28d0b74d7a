package dev.david629.flashbackactorreplay.client.inventory;

import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;

import net.minecraft.class_7225;

/**
 * Narrow seam between inventory editing and the currently loaded Minecraft session.
 */
public interface ActorInventoryAccess {
    /** Current selected target's effective inventory. */
    ActorInventory readInventory();

    /** Submit a complete target-specific inventory snapshot. */
    void submitInventory(ActorInventory inventory) throws Exception;

    /** Registry context for item codecs and item lookup. */
    class_7225.class_7874 registryLookup();

    /** Disables inventory editing for the remainder of the current session. */
    void disableForSession(Throwable cause);

    /**
     * Implementations may report false to hide editing. This default always reports editing as
     * available.
     */
    default boolean isAvailable() {
        return true;
    }
}
