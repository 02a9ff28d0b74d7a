/*
 * Lets render-side code read an actor's ActorRenderState and report each applied position without
 * knowing the concrete entity class. recordRenderApplication is the only mutator, and the getters
 * expose the counters and last values it keeps.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

/** Render-path access to the transient renderer state. */
public interface ActorRenderStateAccess {
    ActorRenderState flashbackActorReplay$getRenderState();

    void flashbackActorReplay$recordRenderApplication(long logicalTick, float alpha, double x, double y, double z);

    long flashbackActorReplay$getRenderApplicationCount();

    long flashbackActorReplay$getSubTickRenderChangeCount();

    long flashbackActorReplay$getSubTickPositionChangeCount();

    long flashbackActorReplay$getLastRenderedLogicalTick();

    float flashbackActorReplay$getLastRenderedAlpha();
}
