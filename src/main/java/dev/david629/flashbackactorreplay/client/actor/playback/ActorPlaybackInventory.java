/*
 * Immutable inventory view for playback, with exactly nine hotbar slots, a selected slot in 0..8,
 * an off-hand stack and an armor entry for every slot. merge builds one from a base inventory,
 * with a sampled frame's held items and armor laid over it when a frame is present.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record ActorPlaybackInventory(List<ActorItemStack> hotbar,
                                     int selectedHotbarSlot,
                                     ActorItemStack offHand,
                                     Map<ActorArmorSlot, ActorItemStack> armor) {

    public ActorPlaybackInventory {
        // List.copyOf gives an unmodifiable copy and rejects null elements.
        hotbar = List.copyOf(Objects.requireNonNull(hotbar, "hotbar"));
        if (hotbar.size() != ActorInventory.HOTBAR_SIZE) {
            throw new IllegalArgumentException("playback hotbar must contain exactly nine slots");
        }
        if (selectedHotbarSlot < 0 || selectedHotbarSlot >= ActorInventory.HOTBAR_SIZE) {
            throw new IllegalArgumentException("selected hotbar slot must be in range 0..8");
        }
        Objects.requireNonNull(offHand, "offHand");
        final EnumMap<ActorArmorSlot, ActorItemStack> completeArmor = new EnumMap<>(ActorArmorSlot.class);
        completeArmor.putAll(Objects.requireNonNull(armor, "armor"));
        // putIfAbsent also replaces a null value kept by EnumMap, so after this loop every armor
        // slot holds a stack, with ActorItemStack.EMPTY as the default.
        for (final ActorArmorSlot slot : ActorArmorSlot.values()) {
            completeArmor.putIfAbsent(slot, ActorItemStack.EMPTY);
        }
        armor = Map.copyOf(completeArmor);
    }

    /**
     * Without a frame, the base inventory is used unchanged. With a frame, only the selected slot
     * of a copied base hotbar is overwritten, and the off-hand and armor come wholly from the
     * frame. If base slot 3 holds X and the frame selects slot 3 holding Y, slot 3 becomes Y and
     * the other eight slots keep their base stacks.
     */
    public static ActorPlaybackInventory merge(final ActorInventory base, final Optional<ActorFrame> sampledFrame) {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(sampledFrame, "sampledFrame");
        if (sampledFrame.isEmpty()) {
            return new ActorPlaybackInventory(base.hotbar(), base.selectedHotbarSlot(), base.offHand(), base.armor());
        }
        final ActorFrame frame = sampledFrame.orElseThrow();
        final ArrayList<ActorItemStack> hotbar = new ArrayList<>(base.hotbar());
        hotbar.set(frame.selectedHotbarSlot(), frame.mainHand());
        return new ActorPlaybackInventory(hotbar, frame.selectedHotbarSlot(), frame.offHand(), frame.armor());
    }
}
