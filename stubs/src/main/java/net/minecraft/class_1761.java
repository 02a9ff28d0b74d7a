// Stand-in for Minecraft 1.21.1's ItemGroup (class_1761): a creative inventory tab and the stacks it shows.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike Minecraft's ItemGroup, which keeps separate display and search-tab stacks, this stub
 * returns the same list from both getters.
 */
public class class_1761 {
    private final class_2561 displayName;
    private final String icon;
    private final class_7916 type;
    private final class_2960 texture;
    private List<class_1799> displayStacks = List.of();

    class_1761(String displayName, String icon, class_7916 type, String texture) {
        this.displayName = class_2561.method_43470(displayName);
        this.icon = icon;
        this.type = type;
        this.texture = class_2960.method_60656("textures/gui/container/creative_inventory/" + texture);
    }

    public class_2561 method_7737() { return displayName; }

    public class_2960 method_7742() { return texture; }

    public class_1799 method_7747() { return new class_1799(class_7923.item(icon), 1); }

    public class_7916 method_47312() { return type; }

    /** Category tabs show only when they have stacks; the other tabs always show. */
    public boolean method_47311() { return type != class_7916.field_41052 || !displayStacks.isEmpty(); }

    public Collection<class_1799> method_47313() { return displayStacks; }

    public Collection<class_1799> method_45414() { return displayStacks; }

    void setDisplayStacks(List<class_1799> stacks) { displayStacks = List.copyOf(new ArrayList<>(stacks)); }

    @Override
    public String toString() { return "ItemGroup{" + displayName.getString() + "}"; }

    /** ItemGroup.Type. */
    public enum class_7916 {
        CATEGORY, INVENTORY, SEARCH;

        public static final class_7916 field_41052 = CATEGORY;
        public static final class_7916 field_41053 = INVENTORY;
        public static final class_7916 field_41055 = SEARCH;
    }
}
