/*
 * Kinds of actor operation failure, each carrying a translation key for display. The five
 * reset-related kinds share the reset_failed key, and FINISH_FAILED uses save_failed.
 */
package dev.david629.flashbackactorreplay.client.actor;

public enum ActorOperationFailure {
    /**
     * NONE carries an empty key, so it has no message of its own to look up.
     */
    NONE(""),
    SEEK_REQUEST_REJECTED("flashback_actor_replay.record.reset_failed"),
    SEEK_TIMEOUT("flashback_actor_replay.record.reset_failed"),
    SESSION_CHANGED_DURING_RESET("flashback_actor_replay.record.reset_failed"),
    ACTOR_RESTORE_FAILED("flashback_actor_replay.record.reset_failed"),
    RECORDING_START_FAILED("flashback_actor_replay.record.reset_failed"),
    FINISH_FAILED("flashback_actor_replay.record.save_failed");

    private final String translationKey;

    ActorOperationFailure(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }
}
