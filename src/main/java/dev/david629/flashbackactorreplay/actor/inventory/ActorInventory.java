/*
 * Holds a nine-slot hotbar, a selected index, an off-hand stack and armor stacks as an immutable
 * value. Every with or select method builds a new record through the canonical constructor, which
 * validates again and copies again. The constructor fills any missing armor slot with the empty
 * stack, so the armor map has an entry for every slot. Callers turn number keys 1 to 9 into slots
 * with slotFromNumberKey before selecting.
 */
package dev.david629.flashbackactorreplay.actor.inventory;

import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable inventory state for live edits and 1-9 hotbar buttons.
 *
 * <p>This type keeps slot arithmetic centralized and deterministic for unit
 * tests.</p>
 */
public record ActorInventory(
		List<ActorItemStack> hotbar,
		int selectedHotbarSlot,
		ActorItemStack offHand,
		Map<ActorArmorSlot, ActorItemStack> armor) {

	public static final int HOTBAR_SIZE = 9;

	public ActorInventory {
		// Copying first means later changes to the caller's list cannot alter this record.
		hotbar = List.copyOf(Objects.requireNonNull(hotbar, "hotbar"));
		if (hotbar.size() != HOTBAR_SIZE) {
			throw new IllegalArgumentException("actor hotbar must contain exactly nine slots");
		}
		if (hotbar.stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("hotbar slots must not be null");
		}
		requireHotbarSlot(selectedHotbarSlot);
		Objects.requireNonNull(offHand, "offHand");
		// Merging into a full EnumMap gives each slot a value, so an empty input map yields
		// all-empty armor.
		EnumMap<ActorArmorSlot, ActorItemStack> armorCopy = new EnumMap<>(ActorArmorSlot.class);
		armorCopy.putAll(Objects.requireNonNull(armor, "armor"));
		for (ActorArmorSlot slot : ActorArmorSlot.values()) {
			armorCopy.putIfAbsent(slot, ActorItemStack.EMPTY);
		}
		armor = Map.copyOf(armorCopy);
	}

	public static ActorInventory empty() {
		return new ActorInventory(
				Collections.nCopies(HOTBAR_SIZE, ActorItemStack.EMPTY),
				0,
				ActorItemStack.EMPTY,
				Map.of());
	}

	public ActorItemStack mainHand() {
		// The constructor keeps selectedHotbarSlot in 0..8, so no range check is needed here.
		return this.hotbar.get(this.selectedHotbarSlot);
	}

	public ActorItemStack hotbarSlot(int slot) {
		requireHotbarSlot(slot);
		return this.hotbar.get(slot);
	}

	public ActorInventory withHotbarSlot(int slot, ActorItemStack stack) {
		requireHotbarSlot(slot);
		// Copies into a mutable list, replaces one slot and rebuilds, which leaves this instance
		// unchanged.
		ArrayList<ActorItemStack> updated = new ArrayList<>(this.hotbar);
		updated.set(slot, Objects.requireNonNull(stack, "stack"));
		return new ActorInventory(updated, this.selectedHotbarSlot, this.offHand, this.armor);
	}

	public ActorInventory selectHotbarSlot(int slot) {
		requireHotbarSlot(slot);
		return new ActorInventory(this.hotbar, slot, this.offHand, this.armor);
	}

	/** Wrapping selection: a positive wheel delta moves left, a negative one moves right. */
	public ActorInventory scrollHotbar(int wheelDelta) {
		if (wheelDelta == 0) return this;
		// Only the sign counts, so each call moves one slot. Slot 0 with delta 3 gives direction
		// -1, and floorMod(-1, 9) wraps to 8; slot 8 with delta -1 wraps to 0.
		int direction = wheelDelta > 0 ? -1 : 1;
		return selectHotbarSlot(Math.floorMod(this.selectedHotbarSlot + direction, HOTBAR_SIZE));
	}

	public ActorInventory withOffHand(ActorItemStack stack) {
		return new ActorInventory(this.hotbar, this.selectedHotbarSlot, Objects.requireNonNull(stack, "stack"), this.armor);
	}

	public ActorInventory withArmor(ActorArmorSlot slot, ActorItemStack stack) {
		EnumMap<ActorArmorSlot, ActorItemStack> updated = new EnumMap<>(ActorArmorSlot.class);
		updated.putAll(this.armor);
		// Overwrites one entry in a copy; the other slots carry over unchanged because the map
		// already holds every slot.
		updated.put(Objects.requireNonNull(slot, "slot"), Objects.requireNonNull(stack, "stack"));
		return new ActorInventory(this.hotbar, this.selectedHotbarSlot, this.offHand, updated);
	}

	public static int slotFromNumberKey(int numberKey) {
		if (numberKey < 1 || numberKey > HOTBAR_SIZE) {
			throw new IllegalArgumentException("number key must be in range 1..9");
		}
		// Key 1 maps to slot 0 and key 9 to slot 8.
		return numberKey - 1;
	}

	private static void requireHotbarSlot(int slot) {
		if (slot < 0 || slot >= HOTBAR_SIZE) {
			throw new IllegalArgumentException("hotbar slot must be in range 0..8");
		}
	}
}
