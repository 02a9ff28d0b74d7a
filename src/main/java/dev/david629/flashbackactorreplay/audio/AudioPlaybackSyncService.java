/*
 * Play, pause, seek and speed commands that each return a PlaybackOperationResult, plus a state
 * snapshot, with no checked exceptions.
 */
package dev.david629.flashbackactorreplay.audio;

public interface AudioPlaybackSyncService extends AutoCloseable {
    PlaybackOperationResult play();
    PlaybackOperationResult pause();
    PlaybackOperationResult seek(double seconds);
    PlaybackOperationResult setSpeed(double speed);
    PlaybackSnapshot snapshot();
    @Override void close();
}
