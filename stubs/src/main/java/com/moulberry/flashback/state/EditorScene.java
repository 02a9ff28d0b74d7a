// Stand-in for Flashback 0.39.5's EditorScene: the scene's keyframe tracks.
package com.moulberry.flashback.state;

import com.moulberry.flashback.keyframe.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;

public final class EditorScene {
    public final List<KeyframeTrack> keyframeTracks = new ArrayList<>();
}
