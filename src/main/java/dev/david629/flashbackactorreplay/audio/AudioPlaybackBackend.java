/*
 * Drives playback of one audio stream by position in seconds and by speed, and any operation may
 * throw. Duration is positive infinity unless an implementation overrides it.
 */
package dev.david629.flashbackactorreplay.audio;

public interface AudioPlaybackBackend extends AutoCloseable {
    void play(double positionSeconds, double speed) throws Exception;
    void pause() throws Exception;
    void seek(double positionSeconds) throws Exception;
    void setSpeed(double speed) throws Exception;
    double positionSeconds() throws Exception;
    default double durationSeconds() { return Double.POSITIVE_INFINITY; }
    @Override void close() throws Exception;
}
