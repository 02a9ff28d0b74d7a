// Stand-in for Minecraft 1.21.1's CustomModelDataComponent (class_9280): the custom_model_data number.
package net.minecraft;

public record class_9280(int comp_2382) {
}
