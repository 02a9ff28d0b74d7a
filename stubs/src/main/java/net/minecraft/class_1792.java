// Stand-in for Minecraft 1.21.1's Item (class_1792): name, stack size, durability, use time and creative tab of an item.
package net.minecraft;

public class class_1792 {
    final String name;
    final int maxCount;
    final int maxDamage;
    final int maxUseTime;
    /** Stand-in: the id path of the creative tab that lists this item, or "" for none. */
    final String group;

    class_1792(String name, int maxCount, int maxDamage, int maxUseTime, String group) {
        this.name = name;
        this.maxCount = maxCount;
        this.maxDamage = maxDamage;
        this.maxUseTime = maxUseTime;
        this.group = group;
    }

    /** The item's default value of a component type (damageable items have max_damage and damage 0), or null. */
    Object defaultComponent(class_9331<?> type) {
        if (maxDamage > 0 && type == class_9334.field_50072) return maxDamage;
        if (maxDamage > 0 && type == class_9334.field_49629) return 0;
        return null;
    }

    @Override
    public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this)); }
}
