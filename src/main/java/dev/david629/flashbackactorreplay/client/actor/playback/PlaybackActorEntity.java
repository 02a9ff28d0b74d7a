/*
 * Client-side actor entity that copies recorded ActorFrame data onto itself instead of simulating:
 * position, yaw and pitch values, flags, pose, walk animation, swing and item use. applyInitial
 * places it at a transform with local physics on. applySeekFrame pins it to one frame and
 * applyTickWindow spans two. Both of these switch local physics off, so method_5773 returns early
 * and method_6034 reports false. Each apply also replaces renderState, which updateRenderTime
 * advances between ticks. Render code reads renderState through ActorRenderStateAccess and reports
 * back via recordRenderApplication, whose counters show whether the drawn position moves within
 * one logical tick.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import com.mojang.authlib.GameProfile;

import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorHand;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.mixin.minecraft.LimbAnimatorAccessor;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;

import org.jetbrains.annotations.Nullable;

/** Replay-only player stand-in driven by recorded actor frames. */
final class PlaybackActorEntity extends class_742 implements ActorRenderStateAccess {

    /**
     * Read back through recordedPreviousPosition(). applyInitial sets it to the transform
     * position, a seek to the frame's previousPosition, and a tick window to the from frame's
     * position.
     */
    private ActorVec3 recordedPreviousPosition = ActorVec3.ZERO;
    /**
     * These two fields answer the method_6115 and method_6058 overrides. applyItemUse sets them
     * and clearVisualItemUse resets the flag.
     */
    private boolean visualUsingItem;
    private class_1268 visualActiveHand = class_1268.field_5808;
    /**
     * Starts true and is set true again only by applyInitial. Seeks, tick windows and
     * prepareForControl turn it off.
     */
    private boolean localPhysicsAuthority = true;
    /**
     * Null until a seek or tick window runs, and again after applyInitial or
     * clearRecordedRenderState.
     */
    private ActorRenderState renderState;
    private long renderApplicationCount;
    private long subTickRenderChangeCount;
    private long subTickPositionChangeCount;
    /**
     * These sentinels make the first recordRenderApplication call never count as a sub-tick
     * change, because a NaN alpha fails the isFinite test.
     */
    private long lastRenderedLogicalTick = Long.MIN_VALUE;
    private float lastRenderedAlpha = Float.NaN;
    private double lastRenderedX = Double.NaN;
    private double lastRenderedY = Double.NaN;
    private double lastRenderedZ = Double.NaN;

    PlaybackActorEntity(class_638 world, GameProfile profile) {
        super(world, profile);
        // field_5960 is the value snapshots report as noClip, which ready() requires to be false.
        this.field_5960 = false;
        this.method_5875(false);
        this.method_5803(true);
        this.method_5684(true);
    }

    @Override
    public boolean method_7325() {
        return false;
    }

    @Override
    public boolean method_7337() {
        return true;
    }

    @Override
    protected @Nullable class_640 method_3123() {
        class_310 minecraft = class_310.method_1551();
        // Calls super only when method_1562 on the client instance is non-null; otherwise it
        // returns null.
        return minecraft.method_1562() == null ? null : super.method_3123();
    }

    void applyInitial(ActorTransform transform, double officialPartialTick) {
        // Local physics stays on here; only the frame-driven methods and prepareForControl turn it
        // off.
        localPhysicsAuthority = true;
        ActorVec3 position = transform.position();
        recordedPreviousPosition = position;
        // The same position goes into the current and both previous-coordinate triples, so nothing
        // interpolates from a stale location.
        this.method_5814(position.x(), position.y(), position.z());
        this.field_6014 = position.x();
        this.field_6036 = position.y();
        this.field_5969 = position.z();
        this.field_6038 = position.x();
        this.field_5971 = position.y();
        this.field_5989 = position.z();
        this.method_18799(class_243.field_1353);
        this.field_6017 = 0.0f;
        // transform.yaw() fills every yaw setter and field, the head and body ones included, and
        // pitch fills its two slots.
        this.method_36456(transform.yaw());
        this.method_36457(transform.pitch());
        this.field_5982 = transform.yaw();
        this.field_6004 = transform.pitch();
        this.method_5847(transform.yaw());
        this.field_6259 = transform.yaw();
        this.method_5636(transform.yaw());
        this.field_6220 = transform.yaw();
        // resetFlags restores the default flags and pose, then age, walk animation, swing and item
        // use are reset, and renderState is cleared last so render code has nothing to interpolate
        // until a frame is applied.
        resetFlags();
        setOfficialAge(officialPartialTick);
        setWalkAnimation(0.0f, 0.0f, 0.0f);
        applySwing(ActorHand.NONE, 0.0f);
        applyItemUse(ActorHand.NONE, 0);
        renderState = null;
    }

    /** Applies the full state of a single recorded frame without interpolation. */
    void applySeekFrame(ActorFrame frame, double officialPartialTick, float swingProgress, int itemUseTicks) {
        localPhysicsAuthority = false;
        ActorVec3 position = frame.position();
        // Only this field keeps the frame's previousPosition. The current and previous coordinates
        // all use position, so nothing is blended across the jump.
        recordedPreviousPosition = frame.previousPosition();
        this.method_5814(position.x(), position.y(), position.z());
        this.field_6014 = position.x();
        this.field_6036 = position.y();
        this.field_5969 = position.z();
        this.field_6038 = position.x();
        this.field_5971 = position.y();
        this.field_5989 = position.z();
        this.method_18799(new class_243(frame.velocity().x(), frame.velocity().y(), frame.velocity().z()));
        this.method_36456(frame.yaw());
        this.method_36457(frame.pitch());
        this.field_5982 = frame.yaw();
        this.field_6004 = frame.pitch();
        // Head and body yaw come from their own frame fields, unlike applyInitial, which reuses
        // the single yaw.
        this.method_5847(frame.headYaw());
        this.field_6259 = frame.headYaw();
        this.method_5636(frame.bodyYaw());
        this.field_6220 = frame.bodyYaw();
        applyDiscreteState(frame, officialPartialTick, itemUseTicks);
        // Passing the recorded speed as both current and previous means no speed change is
        // blended. Velocity and flags are already set, so any fallback estimate uses this frame.
        setWalkAnimation(frame.walkAnimation(), frame.walkAnimationSpeed(), frame.walkAnimationSpeed());
        applySwing(frame.swingHand(), swingProgress);
        // The logical tick is the floored partial tick (41.7 gives 41). The checkpoint flag stops
        // updateRenderTime from moving it.
        renderState = ActorRenderState.checkpoint((long) Math.floor(officialPartialTick), frame);
    }

    /**
     * Continuous forward playback. Previous-tick fields take the "from" frame and current fields the "to"
     * frame, so Minecraft can interpolate position, yaw, limb phase and swing between them.
     */
    void applyTickWindow(ActorFrame from, ActorFrame to, double officialPartialTick,
            float fromSwingProgress, float toSwingProgress, int itemUseTicks) {
        localPhysicsAuthority = false;
        // Uses the from frame's position here, unlike a seek, which stores the frame's own
        // previousPosition.
        recordedPreviousPosition = from.position();
        // method_5814 gets the to position while all six previous-coordinate fields get the from
        // position, giving the two interpolation endpoints.
        this.method_5814(to.position().x(), to.position().y(), to.position().z());
        this.field_6014 = from.position().x();
        this.field_6036 = from.position().y();
        this.field_5969 = from.position().z();
        this.field_6038 = from.position().x();
        this.field_5971 = from.position().y();
        this.field_5989 = from.position().z();
        // Velocity comes from the from frame even though the current position belongs to the to
        // frame.
        this.method_18799(new class_243(from.velocity().x(), from.velocity().y(), from.velocity().z()));
        // Current yaw values pass through unwrapAngle so the to angle lands within a half turn of
        // the from angle; pitch is not unwrapped.
        this.method_36456(unwrapAngle(from.yaw(), to.yaw()));
        this.method_36457(to.pitch());
        this.field_5982 = from.yaw();
        this.field_6004 = from.pitch();
        this.method_5847(unwrapAngle(from.headYaw(), to.headYaw()));
        this.field_6259 = from.headYaw();
        this.method_5636(unwrapAngle(from.bodyYaw(), to.bodyYaw()));
        this.field_6220 = from.bodyYaw();
        // Flags, pose and item use are taken from the from frame, not the to frame.
        applyDiscreteState(from, officialPartialTick, itemUseTicks);
        // Walk position and current speed come from the to frame, and the previous speed comes
        // from the from frame.
        setWalkAnimation(to.walkAnimation(), to.walkAnimationSpeed(), from.walkAnimationSpeed());
        applySwingWindow(from.swingHand(), to.swingHand(), fromSwingProgress, toSwingProgress);
        // The floored partial tick becomes the logical tick and its fraction becomes alpha: 41.25
        // gives tick 41 and alpha 0.25.
        renderState = ActorRenderState.tickWindow((long) Math.floor(officialPartialTick), from, to, officialPartialTick);
    }

    /** Updates only the render clock; logical actor state is never overwritten. */
    void updateRenderTime(double officialPartialTick) {
        // Skips a null or checkpoint state. The stored logicalTick stays the one set by the last
        // apply even after the partial tick passes the next integer.
        if (renderState != null && !renderState.checkpoint()) renderState = renderState.withOfficialPartialTick(officialPartialTick);
    }

    /** Drops the current sub-tick render state. */
    void clearRecordedRenderState() {
        renderState = null;
    }

    @Override
    public ActorRenderState flashbackActorReplay$getRenderState() { return renderState; }

    @Override
    public void flashbackActorReplay$recordRenderApplication(
            long logicalTick, float alpha, double x, double y, double z
    ) {
        // Every call counts. A call is a sub-tick change only when it repeats the last logical
        // tick and alpha or any coordinate differs: tick 41 at alpha 0.2 and then 0.6 with a new x
        // raises both change counters.
        renderApplicationCount++;
        // The isFinite check on the stored alpha excludes the first call, whose stored alpha is
        // still NaN.
        if (logicalTick == lastRenderedLogicalTick && Float.isFinite(lastRenderedAlpha)
                && (alpha != lastRenderedAlpha || x != lastRenderedX || y != lastRenderedY
                || z != lastRenderedZ)) {
            subTickRenderChangeCount++;
            // Position changes are a subset of render changes, so an alpha-only change does not
            // count here.
            if (x != lastRenderedX || y != lastRenderedY || z != lastRenderedZ) {
                subTickPositionChangeCount++;
            }
        }
        // Stored on every call, so each comparison is against the immediately preceding call only.
        lastRenderedLogicalTick = logicalTick;
        lastRenderedAlpha = alpha;
        lastRenderedX = x;
        lastRenderedY = y;
        lastRenderedZ = z;
    }

    @Override
    public long flashbackActorReplay$getRenderApplicationCount() { return renderApplicationCount; }

    @Override
    public long flashbackActorReplay$getSubTickRenderChangeCount() { return subTickRenderChangeCount; }

    @Override
    public long flashbackActorReplay$getSubTickPositionChangeCount() { return subTickPositionChangeCount; }

    @Override
    public long flashbackActorReplay$getLastRenderedLogicalTick() { return lastRenderedLogicalTick; }

    @Override
    public float flashbackActorReplay$getLastRenderedAlpha() { return lastRenderedAlpha; }

    /**
     * Shared by the seek and tick-window paths. It copies the frame's ground, fall distance,
     * collision, sprint, crouch, swim, jump and fall-flying values, then the resolved pose, age
     * and item use.
     */
    private void applyDiscreteState(ActorFrame frame, double officialPartialTick, int itemUseTicks) {
        this.method_24830(frame.onGround());
        this.field_6017 = frame.fallDistance();
        this.field_5976 = frame.horizontalCollision();
        this.field_5992 = frame.verticalCollision();
        this.method_5728(frame.sprinting());
        this.method_5660(frame.crouching());
        this.method_5796(frame.swimming());
        this.method_6100(frame.jumping());
        if (frame.fallFlying()) this.method_23669(); else this.method_23670();
        this.method_18380(resolvePose(frame));
        setOfficialAge(officialPartialTick);
        applyItemUse(frame.itemUseHand(), itemUseTicks);
    }

    ActorVec3 recordedPreviousPosition() { return recordedPreviousPosition; }

    /** Hands the entity over to control: local physics stays off and velocity is cleared. */
    void prepareForControl() {
        // Unlike applyInitial, this leaves local physics off, so method_5773 keeps returning early
        // while the entity is controlled.
        localPhysicsAuthority = false;
        this.method_5648(true);
        this.method_18799(class_243.field_1353);
    }

    @Override
    public boolean method_6034() {
        // Reports the same flag that gates method_5773.
        return localPhysicsAuthority;
    }

    /** Vanilla ticking runs only while this entity has local physics authority. */
    @Override
    public void method_5773() {
        if (!localPhysicsAuthority) return;
        super.method_5773();
    }

    private void resetFlags() {
        // Uses the same setters as applyDiscreteState, but with false, method_23670 and the pose
        // resolvePose falls back to.
        this.method_24830(false);
        this.method_5728(false);
        this.method_5660(false);
        this.method_5796(false);
        this.method_6100(false);
        this.method_23670();
        this.method_18380(class_4050.field_18076);
    }

    private void setOfficialAge(double officialPartialTick) {
        // field_6012 gets the floored partial tick kept within 1..Integer.MAX_VALUE. Values of 1.0
        // or less give 1, 41.9 gives 41, and values at or above the int maximum give
        // Integer.MAX_VALUE.
        if (officialPartialTick <= 1.0d) this.field_6012 = 1;
        else if (officialPartialTick >= Integer.MAX_VALUE) this.field_6012 = Integer.MAX_VALUE;
        else this.field_6012 = (int) Math.floor(officialPartialTick);
    }

    private void setWalkAnimation(float officialWalkPosition, float officialWalkSpeed, float previousWalkSpeed) {
        // Casts field_42108 to the mixin accessor so the position and both speeds can be written
        // directly.
        LimbAnimatorAccessor accessor = (LimbAnimatorAccessor) this.field_42108;
        accessor.flashbackActorReplay$setPosition(officialWalkPosition);
        // Recorded speeds at or below 1.0e-5 count as missing and are replaced by an estimate from
        // the current velocity; current and previous fall back to the same estimate.
        accessor.flashbackActorReplay$setSpeed(officialWalkSpeed > 1.0e-5f ? officialWalkSpeed : resolvedWalkSpeedFromVelocity());
        accessor.flashbackActorReplay$setPreviousSpeed(previousWalkSpeed > 1.0e-5f ? previousWalkSpeed : accessorFallbackPreviousSpeed());
    }

    private float resolvedWalkSpeedFromVelocity() {
        // Horizontal speed is multiplied by 4 and capped at 1. It is then scaled by 0.55 when
        // method_5715 is true, and by 0.35 when method_24828 and method_5681 are both false. A
        // horizontal 0.2 gives 0.8, or 0.44 with the first scaling.
        float horizontal = (float) Math.hypot(this.method_18798().field_1352, this.method_18798().field_1350);
        float speed = Math.min(1.0f, horizontal * 4.0f);
        if (this.method_5715()) speed *= 0.55f;
        if (!this.method_24828() && !this.method_5681()) speed *= 0.35f;
        return speed;
    }

    private float accessorFallbackPreviousSpeed() { return resolvedWalkSpeedFromVelocity(); }

    private void applySwing(ActorHand hand, float progress) {
        // NONE clears the flag, the counter and both progress fields, and leaves field_6266 as it
        // was.
        if (hand == ActorHand.NONE) {
            this.field_6252 = false;
            this.field_6279 = 0;
            this.field_6251 = 0.0f;
            this.field_6229 = 0.0f;
            return;
        }
        this.field_6266 = hand == ActorHand.OFF_HAND ? class_1268.field_5810 : class_1268.field_5808;
        this.field_6252 = true;
        // The counter is progress scaled to 0..6 and rounded, so 0.4 gives 2. The clamp applies
        // only to the counter; both progress fields get the raw value.
        this.field_6279 = Math.max(0, Math.min(6, Math.round(progress * 6.0f)));
        this.field_6251 = progress;
        this.field_6229 = progress;
    }

    /** Spreads the swing between the progress values of two recorded frames. */
    private void applySwingWindow(ActorHand fromHand, ActorHand toHand, float fromProgress, float toProgress) {
        // The from hand wins, and the to hand is used only when the from frame has none, so a
        // swing that starts at the to frame still shows.
        ActorHand hand = fromHand != ActorHand.NONE ? fromHand : toHand;
        if (hand == ActorHand.NONE) {
            applySwing(ActorHand.NONE, 0.0f);
            return;
        }
        this.field_6266 = hand == ActorHand.OFF_HAND ? class_1268.field_5810 : class_1268.field_5808;
        this.field_6252 = true;
        // The counter follows the to progress, while field_6229 takes from and field_6251 takes to
        // so the two bracket the window; applySwing gives both the same value.
        this.field_6279 = Math.max(0, Math.min(6, Math.round(toProgress * 6.0f)));
        this.field_6229 = fromProgress;
        this.field_6251 = toProgress;
    }

    private static float unwrapAngle(float from, float to) {
        // For raw differences above -540, the step lands in -180..180. From 170 to -170:
        // (-340+540)%360-180 = 20, so the result is 190 rather than -170.
        float difference = (to - from + 540.0f) % 360.0f - 180.0f;
        return from + difference;
    }

    private void applyItemUse(ActorHand hand, int elapsedTicks) {
        // NONE, or an empty stack in the chosen hand per method_7960, clears the mirrored use
        // instead of setting it.
        if (hand == ActorHand.NONE) {
            clearVisualItemUse();
            return;
        }

        class_1268 minecraftHand = hand == ActorHand.OFF_HAND
                ? class_1268.field_5810
                : class_1268.field_5808;
        class_1799 stack = this.method_5998(minecraftHand);
        if (stack.method_7960()) {
            clearVisualItemUse();
            return;
        }

        visualUsingItem = true;
        visualActiveHand = minecraftHand;
        this.field_6277 = stack;

        // Remaining use ticks come from the recorded elapsed use time, never below one.
        int maximumDuration = stack.method_7935(this);
        // A maximum of 32 with 10 elapsed ticks gives 22; 40 elapsed gives 1; a non-positive
        // maximum gives 1.
        this.field_6222 = maximumDuration <= 0
                ? 1
                : Math.max(1, maximumDuration - elapsedTicks);
    }

    private void clearVisualItemUse() {
        visualUsingItem = false;
        this.field_6277 = class_1799.field_8037;
        this.field_6222 = 0;
    }

    /** Reports the mirrored playback item use. */
    @Override
    public boolean method_6115() {
        return visualUsingItem;
    }

    /** Supplies the recorded active hand while an item use is mirrored. */
    @Override
    public class_1268 method_6058() {
        // Falls back to super when no use is mirrored, so a leftover visualActiveHand is never
        // reported.
        return visualUsingItem ? visualActiveHand : super.method_6058();
    }

    /**
     * The fallFlying, swimming and crouching flags override the recorded pose string, checked in
     * that order.
     */
    private static class_4050 resolvePose(ActorFrame frame) {
        if (frame.fallFlying()) return class_4050.field_18077;
        if (frame.swimming()) return class_4050.field_18079;
        if (frame.crouching()) return class_4050.field_18081;
        // Otherwise the text after the last colon is upper-cased, dashes become underscores, and
        // the result is matched by name through valueOf. Any unknown name falls back to
        // field_18076.
        String name = frame.pose();
        int separator = name.lastIndexOf(':');
        if (separator >= 0) name = name.substring(separator + 1);
        try {
            return class_4050.valueOf(name.replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return class_4050.field_18076;
        }
    }

}
