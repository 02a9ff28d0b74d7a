/*
 * Holds an actor's definition together with its skin, inventory and cursor position, and rejects a
 * null for any of the four at construction; FarpValidator then checks their contents.
 */
package dev.david629.flashbackactorreplay.project;

import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;

import java.util.Objects;

/** Actor stored in a project together with its skin, inventory and cursor position. */
public record ProjectActor(ActorDefinition definition,
		SkinReference skin, ActorInventory inventory,
		ActorVec3 cursorPosition) {
	public ProjectActor {
		Objects.requireNonNull(definition, "definition");
		Objects.requireNonNull(skin, "skin");
		Objects.requireNonNull(inventory, "inventory");
		Objects.requireNonNull(cursorPosition, "cursorPosition");
	}
}
