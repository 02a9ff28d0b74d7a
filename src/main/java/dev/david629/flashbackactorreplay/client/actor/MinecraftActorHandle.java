/*
 * Mutable, package-private holder that pairs an actor id with its class_746 entity and collects
 * that actor's pending action events and its jump, hotbar, attack and use input flags.
 */
package dev.david629.flashbackactorreplay.client.actor;

import dev.david629.flashbackactorreplay.actor.ActorActionEvent;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_746;

final class MinecraftActorHandle {

    final UUID actorId;

    final class_746 entity;

    final List<ActorActionEvent> pendingEvents = new ArrayList<>();

    boolean jumping;

    boolean jumpPressed;

    /**
     * One press flag per hotbar slot, indexed by slot number.
     */
    final boolean[] hotbarPressed = new boolean[ActorInventory.HOTBAR_SIZE];

    boolean attackPressed;

    boolean usePressed;

    MinecraftActorHandle(final UUID actorId, final class_746 entity) {
        this.actorId = actorId;
        this.entity = entity;
    }
}
