/*
 * Immutable record of a class_746 player's state: position, velocity, rotation, hotbar selection,
 * inventory, health, hunger, ability and mode flags, pose, camera perspective, HUD visibility, and
 * current and previous game mode.
 */
package dev.david629.flashbackactorreplay.client.actor;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_243;
import net.minecraft.class_4050;
import net.minecraft.class_5498;
import net.minecraft.class_746;

/**
 * The generated constructor stores the inventory list reference it is given without copying it,
 * and equality covers every component, including the player reference.
 */
record ObserverSnapshot(class_746 player,
                        class_243 position,
                        class_243 velocity,
                        float yaw,
                        float pitch,
                        float headYaw,
                        float bodyYaw,
                        int selectedHotbarSlot,
                        boolean cursorLocked,
                        List<class_1799> inventory,
                        float health,
                        int hunger,
                        boolean invisible,
                        boolean invulnerable,
                        boolean flying,
                        boolean allowFlying,
                        boolean creativeMode,
                        boolean allowModifyWorld,
                        boolean noClip,
                        boolean noGravity,
                        class_4050 pose,
                        class_5498 perspective,
                        boolean hudHidden,
                        class_1934 gameMode,
                        class_1934 previousGameMode) {
}
