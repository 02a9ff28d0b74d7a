// Stand-in for Minecraft 1.21.1's Registries (class_7923): the static registries, with a modest set of real items.
package net.minecraft;

public class class_7923 {
    public static final class_2378<class_9331<?>> field_49658 = new class_2370<>(class_7924.DATA_COMPONENT_TYPE);
    public static final class_7922<class_1792> field_41178 = new class_2370<>(class_7924.field_41197);

    static {
        class_9334.bootstrap();
        // id, name, max count, max damage, use ticks, creative tab
        String[] items = {
            "air,Air,64,0,0,",
            "stone,Stone,64,0,0,building_blocks", "cobblestone,Cobblestone,64,0,0,building_blocks",
            "grass_block,Grass Block,64,0,0,building_blocks", "dirt,Dirt,64,0,0,building_blocks",
            "oak_log,Oak Log,64,0,0,building_blocks", "oak_planks,Oak Planks,64,0,0,building_blocks",
            "bricks,Bricks,64,0,0,building_blocks", "glass,Glass,64,0,0,building_blocks", "sand,Sand,64,0,0,building_blocks",
            "wooden_sword,Wooden Sword,1,59,0,combat", "iron_sword,Iron Sword,1,250,0,combat",
            "diamond_sword,Diamond Sword,1,1561,0,combat", "bow,Bow,1,384,72000,combat", "arrow,Arrow,64,0,0,combat",
            "shield,Shield,1,336,72000,combat",
            "leather_helmet,Leather Cap,1,55,0,combat", "leather_chestplate,Leather Tunic,1,80,0,combat",
            "leather_leggings,Leather Pants,1,75,0,combat", "leather_boots,Leather Boots,1,65,0,combat",
            "iron_helmet,Iron Helmet,1,165,0,combat", "iron_chestplate,Iron Chestplate,1,240,0,combat",
            "iron_leggings,Iron Leggings,1,225,0,combat", "iron_boots,Iron Boots,1,195,0,combat",
            "diamond_helmet,Diamond Helmet,1,363,0,combat", "diamond_chestplate,Diamond Chestplate,1,528,0,combat",
            "diamond_leggings,Diamond Leggings,1,495,0,combat", "diamond_boots,Diamond Boots,1,429,0,combat",
            "wooden_pickaxe,Wooden Pickaxe,1,59,0,tools_and_utilities", "iron_pickaxe,Iron Pickaxe,1,250,0,tools_and_utilities",
            "diamond_pickaxe,Diamond Pickaxe,1,1561,0,tools_and_utilities", "iron_axe,Iron Axe,1,250,0,tools_and_utilities",
            "iron_shovel,Iron Shovel,1,250,0,tools_and_utilities", "fishing_rod,Fishing Rod,1,64,0,tools_and_utilities",
            "flint_and_steel,Flint and Steel,1,64,0,tools_and_utilities", "elytra,Elytra,1,432,0,tools_and_utilities",
            "torch,Torch,64,0,0,tools_and_utilities",
            "apple,Apple,64,0,32,food_and_drinks", "bread,Bread,64,0,32,food_and_drinks",
            "cooked_beef,Steak,64,0,32,food_and_drinks", "golden_apple,Golden Apple,64,0,32,food_and_drinks",
            "carrot,Carrot,64,0,32,food_and_drinks", "milk_bucket,Milk Bucket,1,0,32,food_and_drinks",
        };
        class_2370<class_1792> registry = (class_2370<class_1792>) field_41178;
        for (String line : items) {
            String[] part = line.split(",", -1);
            // Each row gives an item only a name, stack size, durability, use time and tab; the
            // game's items also carry food, tool, armor and other settings.
            registry.register(part[0], new class_1792(part[1], Integer.parseInt(part[2]), Integer.parseInt(part[3]), Integer.parseInt(part[4]), part[5]));
        }
    }

    /** Stand-in: the item registered under minecraft:path. */
    public static class_1792 item(String path) {
        return field_41178.entryById(class_2960.method_60656(path)).orElseThrow(() -> new IllegalArgumentException("No item " + path)).comp_349();
    }
}
