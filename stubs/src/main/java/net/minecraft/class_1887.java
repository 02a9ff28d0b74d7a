// Stand-in for Minecraft 1.21.1's Enchantment (class_1887): the stand-in's enchantments exist only as registry entries.
package net.minecraft;

public final class class_1887 {
    /** Stand-in: the enchantment registry every stand-in world carries. */
    public static final class_2370<class_1887> REGISTRY = new class_2370<>(class_7924.field_41265);

    static {
        for (String id : new String[] {"sharpness", "smite", "knockback", "fire_aspect", "looting", "sweeping_edge", "efficiency",
                "silk_touch", "fortune", "power", "punch", "flame", "infinity", "protection", "fire_protection", "blast_protection",
                "projectile_protection", "feather_falling", "respiration", "aqua_affinity", "thorns", "unbreaking", "mending"}) {
            REGISTRY.register(id, new class_1887());
        }
    }

    private class_1887() {
    }
}
