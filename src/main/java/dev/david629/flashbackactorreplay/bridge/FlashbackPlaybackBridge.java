/*
 * Controls playback of the open replay: pause, resume, speed and seeks, where a tracked seek
 * returns an id that is later polled for completion or cancelled.
 */
package dev.david629.flashbackactorreplay.bridge;

public interface FlashbackPlaybackBridge {
    boolean isReplayOpen();

    boolean isPaused();

    void pause();

    void resume();

    void seek(int tick);

    long requestTrackedSeek(int tick);

    boolean consumeTrackedSeekCompletion(long requestId);

    void cancelTrackedSeek(long requestId);

    void setPlaybackSpeed(float speed);

    float playbackSpeed();
}
