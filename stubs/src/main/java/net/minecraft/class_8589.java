// Stand-in for Minecraft 1.21.1's CommonPlayerSpawnInfo (class_8589): the dimension a player spawns into.
package net.minecraft;

public record class_8589(class_5321<class_1937> comp_1554) {
}
