// Stand-in for Minecraft 1.21.1's ScreenHandler (class_1703): a menu's slots, the carried stack and the game's click rules.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class class_1703 {
    private final List<class_1735> slots = new ArrayList<>();
    private final Set<class_1735> dragSlots = new LinkedHashSet<>();
    private class_1799 cursorStack = class_1799.field_8037;
    private int dragButton = -1;

    /**
     * The menu type and sync id are dropped. Minecraft's ScreenHandler keeps both for its screens
     * and packets.
     */
    protected class_1703(class_3917<?> type, int syncId) {
    }

    public abstract class_1799 method_7601(class_1657 player, int slot);

    public abstract boolean method_7597(class_1657 player);

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = slots.size();
        slots.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) { return slots.get(index); }

    public class_1799 method_34255() { return cursorStack; }

    public void method_34254(class_1799 stack) { cursorStack = stack; }

    /** Packs a drag stage (0 start, 1 add slot, 2 end) and the mouse button into one click button. */
    public static int method_7591(int stage, int buttonId) { return stage & 3 | (buttonId & 3) << 2; }

    /** Left (0) or right (1) pickup and place, shift-click moves, and drag-spreading over slots. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (actionType == class_1713.field_7789) {
            drag(slotIndex, button, player);
            return;
        }
        if (dragButton >= 0) {
            endDrag();
            return;
        }
        // Clicks outside any slot are ignored, whereas Minecraft drops the carried stack there.
        // SWAP and THROW clicks also do nothing in this stub, while the game swaps with a hotbar
        // slot or throws the item.
        if (slotIndex < 0 || slotIndex >= slots.size() || button != 0 && button != 1) return;
        if (actionType == class_1713.field_7790) {
            pickup(slots.get(slotIndex), button);
        } else if (actionType == class_1713.field_7794) {
            class_1799 moved = method_7601(player, slotIndex);
            while (!moved.method_7960() && moved.method_7909() == slots.get(slotIndex).method_7677().method_7909()) {
                moved = method_7601(player, slotIndex);
            }
        }
    }

    /**
     * Here no slot can refuse a stack or a take, and carried items such as bundles get no say in
     * the click. In Minecraft, slots and items can do both.
     */
    private void pickup(class_1735 slot, int button) {
        class_1799 inSlot = slot.method_7677();
        class_1799 cursor = cursorStack;
        if (inSlot.method_7960()) {
            if (!cursor.method_7960()) cursor = slot.method_32755(cursor, button == 0 ? cursor.method_7947() : 1);
        } else if (cursor.method_7960()) {
            cursor = inSlot.method_7971(button == 0 ? inSlot.method_7947() : (inSlot.method_7947() + 1) / 2);
            if (inSlot.method_7960()) slot.method_53512(class_1799.field_8037);
            else slot.method_7668();
        } else if (class_1799.method_31577(inSlot, cursor)) {
            cursor = slot.method_32755(cursor, button == 0 ? cursor.method_7947() : 1);
        } else if (cursor.method_7947() <= slot.method_7676(cursor)) {
            slot.method_53512(cursor);
            cursor = inSlot;
        }
        cursorStack = cursor.method_7960() ? class_1799.field_8037 : cursor;
    }

    private void drag(int slotIndex, int packed, class_1657 player) {
        int stage = packed & 3;
        if (stage == 0) {
            endDrag();
            int button = packed >> 2 & 3;
            if (!cursorStack.method_7960() && (button < 2 || player.method_31549().field_7477)) dragButton = button;
            return;
        }
        if (dragButton < 0) return;
        if (stage == 1) {
            if (slotIndex < 0 || slotIndex >= slots.size()) return;
            class_1735 slot = slots.get(slotIndex);
            boolean fits = !slot.method_7681() || class_1799.method_31577(slot.method_7677(), cursorStack);
            if (fits && (dragButton == 2 || cursorStack.method_7947() > dragSlots.size())) dragSlots.add(slot);
            return;
        }
        List<class_1735> targets = new ArrayList<>(dragSlots);
        int button = dragButton;
        endDrag();
        if (stage != 2 || targets.isEmpty()) return;
        if (targets.size() == 1) {
            pickup(targets.getFirst(), button);
            return;
        }
        // Left spreads the carried stack evenly, right puts one in each slot, middle fills each slot.
        int each = button == 0 ? cursorStack.method_7947() / targets.size() : button == 1 ? 1 : cursorStack.method_7914();
        for (class_1735 slot : targets) {
            class_1799 current = slot.method_7677();
            int moved = Math.min(each, slot.method_7676(cursorStack) - current.method_7947());
            if (button != 2) moved = Math.min(moved, cursorStack.method_7947());
            if (moved <= 0) continue;
            class_1799 placed = cursorStack.method_7972();
            placed.method_7939(current.method_7947() + moved);
            slot.method_53512(placed);
            if (button != 2) cursorStack.method_7934(moved);
        }
        if (cursorStack.method_7960()) cursorStack = class_1799.field_8037;
    }

    private void endDrag() {
        dragButton = -1;
        dragSlots.clear();
    }

    /** Merges stack into slots [start, end): first onto equal stacks, then into the first empty slot. */
    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean changed = false;
        List<class_1735> range = new ArrayList<>(slots.subList(startIndex, endIndex));
        if (fromLast) java.util.Collections.reverse(range);
        for (class_1735 slot : range) {
            if (stack.method_7960()) break;
            class_1799 current = slot.method_7677();
            if (current.method_7960() || !class_1799.method_31577(current, stack)) continue;
            int moved = Math.min(stack.method_7947(), slot.method_7676(current) - current.method_7947());
            if (moved <= 0) continue;
            current.method_7933(moved);
            stack.method_7934(moved);
            slot.method_7668();
            changed = true;
        }
        for (class_1735 slot : range) {
            if (stack.method_7960()) break;
            if (slot.method_7681()) continue;
            slot.method_53512(stack.method_7971(slot.method_7676(stack)));
            changed = true;
            break;
        }
        return changed;
    }
}
