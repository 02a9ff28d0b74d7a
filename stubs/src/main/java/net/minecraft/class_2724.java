// Stand-in for Minecraft 1.21.1's PlayerRespawnS2CPacket (class_2724): respawn with the spawn info.
package net.minecraft;

public record class_2724(class_8589 comp_1728) {
}
