// Stand-in for Minecraft 1.21.1's PlayerSkinProvider (class_1071): gives every profile its default skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Supplier;

public class class_1071 {
    private static final String[] DEFAULT_SKINS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    public Supplier<class_8685> method_52858(GameProfile profile) {
        class_8685 skin = defaultSkin(profile.getId());
        return () -> skin;
    }

    /** One of the nine default skins, picked by the UUID; half of them slim. */
    static class_8685 defaultSkin(UUID uuid) {
        int index = Math.floorMod(uuid.hashCode(), DEFAULT_SKINS.length * 2);
        String model = index % 2 == 0 ? "slim" : "wide";
        return new class_8685("minecraft:textures/entity/player/" + model + "/" + DEFAULT_SKINS[index / 2] + ".png", index % 2 == 0);
    }
}
