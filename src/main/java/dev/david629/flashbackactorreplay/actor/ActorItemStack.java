/*
 * An immutable, validated snapshot of an item stack: namespaced item id, count, damage, custom
 * name, enchantment levels, model data and extra string components. The constructor rejects
 * malformed ids and negative count or damage, and it copies both maps.
 */
package dev.david629.flashbackactorreplay.actor;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/** A serializable snapshot of an item stack. */
public record ActorItemStack(
        String itemId,
        int count,
        int damage,
        String customName,
        Map<String, Integer> enchantments,
        String customModelData,
        Map<String, String> dataComponents) {
    /**
     * The id must be a lowercase namespace:path, such as minecraft:diamond_sword; slashes are
     * allowed in the path but not in the namespace.
     */
    private static final Pattern RESOURCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * This shared empty stack fills unset armor slots in ActorFrame.
     */
    public static final ActorItemStack EMPTY = new ActorItemStack(
            "minecraft:air", 0, 0, "", Map.of(), "", Map.of());

    public ActorItemStack {
        Objects.requireNonNull(itemId, "itemId");
        Objects.requireNonNull(customName, "customName");
        Objects.requireNonNull(customModelData, "customModelData");
        if (!RESOURCE_ID.matcher(itemId).matches()) {
            throw new IllegalArgumentException("invalid item resource location: " + itemId);
        }
        if (count < 0) throw new IllegalArgumentException("count must not be negative");
        if (damage < 0) throw new IllegalArgumentException("damage must not be negative");
        enchantments = Map.copyOf(Objects.requireNonNull(enchantments, "enchantments"));
        dataComponents = Map.copyOf(Objects.requireNonNull(dataComponents, "dataComponents"));
    }

    /**
     * Either a zero count or air makes a stack empty, so minecraft:stone with count 0 is empty
     * too.
     */
    public boolean isEmpty() { return count == 0 || itemId.equals("minecraft:air"); }
}
