// Stand-in for Minecraft 1.21.1's AbstractClientPlayerEntity (class_742): a player seen by the client, with tab-list entry and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) { super(world, profile); }

    /**
     * Looks the tab-list entry up each call; the game caches the first non-null entry it finds.
     */
    protected class_640 method_3123() {
        class_634 handler = class_310.method_1551().method_1562();
        return handler == null ? null : handler.method_2871(method_5667());
    }

    @Override
    public boolean method_7325() {
        class_640 entry = method_3123();
        return entry != null && entry.method_2958() == class_1934.SPECTATOR;
    }

    @Override
    public boolean method_7337() {
        class_640 entry = method_3123();
        return entry != null && entry.method_2958() == class_1934.CREATIVE;
    }

    public class_8685 method_52814() {
        class_640 entry = method_3123();
        return entry == null ? class_1071.defaultSkin(method_5667()) : entry.method_52810();
    }
}
