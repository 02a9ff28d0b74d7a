// Stand-in for Fabric API's KeyBindingHelper: keeps the mods' key bindings for the Controls screen.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

import java.util.ArrayList;
import java.util.List;

public final class KeyBindingHelper {
    private static final List<class_304> MOD_KEY_BINDINGS = new ArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 binding) {
        MOD_KEY_BINDINGS.add(binding);
        return binding;
    }

    public static List<class_304> modKeyBindings() {
        return List.copyOf(MOD_KEY_BINDINGS);
    }
}
