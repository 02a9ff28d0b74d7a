// Stand-in for Minecraft 1.21.1's ItemGroups (class_7706): the creative tabs, filled from the item registry.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_7706 {
    private static final Map<String, class_1761> CATEGORIES = new LinkedHashMap<>();
    private static final class_1761 SEARCH = new class_1761("Search Items", "stone", class_1761.class_7916.field_41055, "tab_item_search.png");
    private static final class_1761 INVENTORY = new class_1761("Survival Inventory", "diamond_chestplate", class_1761.class_7916.field_41053, "tab_inventory.png");
    private static class_7225.class_7874 displayedLookup;

    static {
        CATEGORIES.put("building_blocks", new class_1761("Building Blocks", "bricks", class_1761.class_7916.field_41052, "tab_items.png"));
        CATEGORIES.put("combat", new class_1761("Combat", "diamond_sword", class_1761.class_7916.field_41052, "tab_items.png"));
        CATEGORIES.put("tools_and_utilities", new class_1761("Tools & Utilities", "diamond_pickaxe", class_1761.class_7916.field_41052, "tab_items.png"));
        CATEGORIES.put("food_and_drinks", new class_1761("Food & Drinks", "apple", class_1761.class_7916.field_41052, "tab_items.png"));
    }

    public static class_1761 method_47328() { return CATEGORIES.get("building_blocks"); }

    public static class_1761 method_47344() { return SEARCH; }

    /**
     * Lists only six tabs; the game has more, such as spawn eggs and operator blocks.
     */
    public static List<class_1761> method_47341() {
        List<class_1761> groups = new ArrayList<>(CATEGORIES.values());
        groups.add(SEARCH);
        groups.add(INVENTORY);
        return groups;
    }

    public static List<class_1761> method_47335() { return method_47341().stream().filter(class_1761::method_47311).toList(); }

    /** Fills every tab from the item registry; returns whether the lookup changed since the last call. */
    public static boolean method_47330(class_7699 enabledFeatures, boolean operatorEnabled, class_7225.class_7874 lookup) {
        // Only the lookup is compared, by identity, and the feature set and operator flag are
        // ignored; the game also refills when either of those changes.
        if (lookup == displayedLookup) return false;
        displayedLookup = lookup;
        Map<String, List<class_1799>> stacks = new LinkedHashMap<>();
        List<class_1799> all = new ArrayList<>();
        for (class_1792 item : class_7923.field_41178) {
            if (item.group.isEmpty()) continue;
            class_1799 stack = new class_1799(item, 1);
            stacks.computeIfAbsent(item.group, group -> new ArrayList<>()).add(stack);
            all.add(stack);
        }
        CATEGORIES.forEach((id, group) -> group.setDisplayStacks(stacks.getOrDefault(id, List.of())));
        SEARCH.setDisplayStacks(all);
        return true;
    }
}
