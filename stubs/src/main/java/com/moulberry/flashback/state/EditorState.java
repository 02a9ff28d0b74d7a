// Stand-in for Flashback 0.39.5's EditorState: the replay files using this state, the per-player skin
// overrides and the scene.
package com.moulberry.flashback.state;

import com.mojang.authlib.GameProfile;
import com.moulberry.flashback.FilePlayerSkin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class EditorState {
    public final Set<String> usedByPaths = new LinkedHashSet<>();
    public final Map<UUID, GameProfile> skinOverride = new HashMap<>();
    public final Map<UUID, FilePlayerSkin> skinOverrideFromFile = new HashMap<>();
    private final EditorScene scene = new EditorScene();

    public EditorScene getCurrentScene() { return scene; }
}
