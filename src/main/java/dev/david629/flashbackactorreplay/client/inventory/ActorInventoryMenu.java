/*
 * Holds one actor's equipment in a 14-slot class_1277 and exposes it as class_1703 slots, so
 * screen clicks change a local copy rather than the actor. reload decodes an ActorInventory into
 * the slots and snapshot encodes them back. Both go through MinecraftItemStackCodec with the
 * caller's registry lookup. click handles field_7795 and field_7791 itself and hands every other
 * type to method_7593, while method_7601 moves stacks between the hotbar and the other slots.
 * snapshot reads only the 14 slots and never the carried cursor stack, which
 * reconcileCursorOnClose merges back.
 */
package dev.david629.flashbackactorreplay.client.inventory;

import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.minecraft.MinecraftItemStackCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_7225;

/** Vanilla inventory screen topology backed by an inventory snapshot for one selected actor. */
public final class ActorInventoryMenu extends class_1703 {
    /**
     * Slots 0-8 are the hotbar (HOTBAR_END is exclusive) and 9 is the off hand, followed by feet
     * through head at 10-13. reload, snapshot and method_7601 all depend on this order, and
     * SLOT_COUNT is one past HEAD_SLOT.
     */
    public static final int HOTBAR_START = 0;
    public static final int HOTBAR_END = 9;
    public static final int OFFHAND_SLOT = 9;
    public static final int FEET_SLOT = 10;
    public static final int LEGS_SLOT = 11;
    public static final int CHEST_SLOT = 12;
    public static final int HEAD_SLOT = 13;
    public static final int SLOT_COUNT = 14;

    /**
     * Backing store for every slot; container index i matches slot i because the constructor adds
     * the slots in index order.
     */
    private final class_1277 inventory = new class_1277(SLOT_COUNT);

    public ActorInventoryMenu(ActorInventory snapshot, class_7225.class_7874 lookup) {
        super(null, -1);
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(lookup, "lookup");
        // Slots must be added in ascending order so that method_7611(slot) in the other methods
        // returns the slot for the same container index.
        for (int slot = 0; slot < SLOT_COUNT; slot++) method_7621(new class_1735(inventory, slot, 0, 0));
        reload(snapshot, lookup);
    }

    /**
     * Overwrites all 14 slots. A null hotbar, off-hand or armor entry decodes as
     * ActorItemStack.EMPTY, so that slot is cleared instead of keeping its old contents.
     */
    public void reload(ActorInventory snapshot, class_7225.class_7874 lookup) {
        for (int slot = 0; slot < HOTBAR_END; slot++) inventory.method_5447(slot, decode(snapshot.hotbarSlot(slot), lookup));
        inventory.method_5447(OFFHAND_SLOT, decode(snapshot.offHand(), lookup));
        inventory.method_5447(FEET_SLOT, decode(snapshot.armor().get(ActorArmorSlot.FEET), lookup));
        inventory.method_5447(LEGS_SLOT, decode(snapshot.armor().get(ActorArmorSlot.LEGS), lookup));
        inventory.method_5447(CHEST_SLOT, decode(snapshot.armor().get(ActorArmorSlot.CHEST), lookup));
        inventory.method_5447(HEAD_SLOT, decode(snapshot.armor().get(ActorArmorSlot.HEAD), lookup));
    }

    /**
     * The menu does not store which hotbar slot is selected, so the caller passes it in. The
     * result is always a complete snapshot of all 14 slots.
     */
    public ActorInventory snapshot(int selectedHotbarSlot, class_7225.class_7874 lookup) {
        List<ActorItemStack> hotbar = new ArrayList<>(ActorInventory.HOTBAR_SIZE);
        for (int slot = 0; slot < HOTBAR_END; slot++) hotbar.add(MinecraftItemStackCodec.encode(inventory.method_5438(slot), lookup));
        Map<ActorArmorSlot, ActorItemStack> armor = new EnumMap<>(ActorArmorSlot.class);
        armor.put(ActorArmorSlot.FEET, encode(FEET_SLOT, lookup));
        armor.put(ActorArmorSlot.LEGS, encode(LEGS_SLOT, lookup));
        armor.put(ActorArmorSlot.CHEST, encode(CHEST_SLOT, lookup));
        armor.put(ActorArmorSlot.HEAD, encode(HEAD_SLOT, lookup));
        return new ActorInventory(hotbar, selectedHotbarSlot, encode(OFFHAND_SLOT, lookup), armor);
    }

    public class_1799 stack(int slot) {
        return method_7611(slot).method_7677();
    }

    public void click(int slot, int button, class_1713 type, class_1657 player) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(player, "player");
        // field_7795 is handled here instead of by method_7593, so the stack is changed in place
        // and nothing is passed to the player. Button 0 calls method_7934(1), and any other button
        // replaces the stack with field_8037.
        if (type == class_1713.field_7795) {
            // A negative slot targets the carried cursor stack rather than a slot.
            if (slot < 0) {
                class_1799 carried = method_34255();
                if (!carried.method_7960()) {
                    if (button == 0) carried.method_7934(1);
                    else method_34254(class_1799.field_8037);
                }
            } else {
                class_1799 stack = method_7611(slot).method_7677();
                if (!stack.method_7960()) {
                    if (button == 0) stack.method_7934(1);
                    else method_7611(slot).method_53512(class_1799.field_8037);
                    // Runs after both branches so that the slot is notified even when the stack
                    // was edited in place.
                    method_7611(slot).method_7668();
                }
            }
            return;
        }

        // field_7791 swaps the clicked slot with the hotbar slot numbered by button; buttons
        // outside 0-8 are ignored.
        if (type == class_1713.field_7791) {
            if (slot < 0 || button < 0 || button >= HOTBAR_END) return;
            class_1735 source = method_7611(slot);
            class_1735 hotbar = method_7611(button);
            // Swapping a hotbar slot with itself changes nothing.
            if (source == hotbar) return;
            // Both stacks are copied so that, after the swap, neither slot shares a stack object
            // with the other.
            class_1799 sourceStack = source.method_7677().method_7972();
            source.method_53512(hotbar.method_7677().method_7972());
            hotbar.method_53512(sourceStack);
            return;
        }

        // Every other click type uses the inherited method_7593 handling with the given player.
        method_7593(slot, button, type, player);
    }

    /**
     * Offers the carried stack to each slot in index order, hotbar first, and feeds the remainder
     * returned by method_32756 into the next slot. The cursor is then set to field_8037 whatever
     * remains.
     */
    public void reconcileCursorOnClose() {
        class_1799 carried = method_34255();
        if (carried.method_7960()) return;
        for (int slot = 0; slot < SLOT_COUNT && !carried.method_7960(); slot++) carried = method_7611(slot).method_32756(carried);
        method_34254(class_1799.field_8037);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        // Slot indices outside 0-13 return field_8037 without touching any slot.
        if (slot < 0 || slot >= SLOT_COUNT) return class_1799.field_8037;
        class_1735 source = method_7611(slot);
        if (!source.method_7681()) return class_1799.field_8037;
        // The copy is taken before method_7616 changes moving in place, so the return value shows
        // the stack as it was before the move.
        class_1799 original = source.method_7677().method_7972();
        class_1799 moving = source.method_7677();
        // Hotbar slots move into 9-13 and all other slots move into 0-8, with end exclusive; for
        // example, slot 3 gives start 9 and end 14.
        int start = slot < HOTBAR_END ? OFFHAND_SLOT : HOTBAR_START;
        int end = slot < HOTBAR_END ? SLOT_COUNT : HOTBAR_END;
        if (!method_7616(moving, start, end, false)) return class_1799.field_8037;
        // A fully moved stack empties the source slot; a partial move keeps the remainder and
        // calls method_7668 on the slot.
        if (moving.method_7960()) source.method_53512(class_1799.field_8037);
        else source.method_7668();
        return original;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Returns true for every player; no condition limits use of this menu.
        return true;
    }

    private ActorItemStack encode(int slot, class_7225.class_7874 lookup) {
        return MinecraftItemStackCodec.encode(inventory.method_5438(slot), lookup);
    }

    private static class_1799 decode(ActorItemStack stack, class_7225.class_7874 lookup) {
        return MinecraftItemStackCodec.decode(stack == null ? ActorItemStack.EMPTY : stack, lookup);
    }
}
