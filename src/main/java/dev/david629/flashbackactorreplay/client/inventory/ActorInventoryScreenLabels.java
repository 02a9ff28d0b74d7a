/*
 * Bundles the ten pieces of text the actor inventory screen shows, from the title and search
 * placeholder to the slot names and the no-results and unavailable messages, ready to display.
 */
package dev.david629.flashbackactorreplay.client.inventory;

import java.util.Objects;

import net.minecraft.class_2561;

/** Already-localized Minecraft text used by the actor inventory screen. */
public record ActorInventoryScreenLabels(
    class_2561 title,
    class_2561 searchPlaceholder,
    class_2561 offHand,
    class_2561 armor,
    class_2561 headSlot,
    class_2561 chestSlot,
    class_2561 legsSlot,
    class_2561 feetSlot,
    class_2561 noResults,
    class_2561 unavailable
) {
    /**
     * Rejects a null component at construction and names it in the exception, so the screen can
     * use any field without its own null check.
     */
    public ActorInventoryScreenLabels {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(searchPlaceholder, "searchPlaceholder");
        Objects.requireNonNull(offHand, "offHand");
        Objects.requireNonNull(armor, "armor");
        Objects.requireNonNull(headSlot, "headSlot");
        Objects.requireNonNull(chestSlot, "chestSlot");
        Objects.requireNonNull(legsSlot, "legsSlot");
        Objects.requireNonNull(feetSlot, "feetSlot");
        Objects.requireNonNull(noResults, "noResults");
        Objects.requireNonNull(unavailable, "unavailable");
    }
}
