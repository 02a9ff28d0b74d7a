// Stand-in for Minecraft 1.21.1's PlayerListEntry (class_640): a tab-list player with game mode and skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;
    private class_1934 gameMode = class_1934.SURVIVAL;

    public class_640(GameProfile profile) { this.profile = profile; }

    public GameProfile method_2966() { return profile; }

    public class_1934 method_2958() { return gameMode; }

    void setGameMode(class_1934 gameMode) { this.gameMode = gameMode; }

    public class_8685 method_52810() { return class_310.method_1551().method_1582().method_52858(profile).get(); }
}
