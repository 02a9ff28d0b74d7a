// Stand-in for Minecraft 1.21.1's SkinTextures (class_8685): which skin texture a player shows.
package net.minecraft;

public record class_8685(String texture, boolean slim) {
}
