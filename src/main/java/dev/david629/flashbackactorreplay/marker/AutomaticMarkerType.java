package dev.david629.flashbackactorreplay.marker;

/** What an automatic marker records; stored by name. */
public enum AutomaticMarkerType {
    PLAYER_DEATH,
    EXPLOSION,
    DIMENSION_CHANGE,
    BOSS_EVENT,
    RECORDING_START,
    RECORDING_END
}
