/*
 * Holds the mod identifier and a shared logger named after it; the class cannot be instantiated.
 */
package dev.david629.flashbackactorreplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlashbackActorReplay {
    public static final String MOD_ID = "flashback_actor_replay";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private FlashbackActorReplay() {}
}
