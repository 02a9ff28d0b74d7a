/*
 * Reports the replay's current tick, its partial progress and total tick count.
 */
package dev.david629.flashbackactorreplay.bridge;

public interface FlashbackTimelineBridge {
    int currentTick();

    double partialTick();

    int totalTicks();
}
