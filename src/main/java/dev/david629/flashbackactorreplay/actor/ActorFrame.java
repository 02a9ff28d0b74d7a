/*
 * An immutable snapshot of an actor at one whole tick: movement, rotation, animation, held items,
 * armor and action events, plus the blending used to sample between two snapshots. The canonical
 * constructor validates ranges and copies armor and events, and it fills every armor slot. The two
 * shorter constructors set the omitted physics fields to zero or false. interpolate blends
 * continuous values linearly, taking the shortest way round for yaw angles, and copies discrete
 * state from the earlier frame.
 */
package dev.david629.flashbackactorreplay.actor;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** One recorded actor state at a tick. */
public record ActorFrame(
        long tick,
        ActorVec3 position,
        ActorVec3 previousPosition,
        ActorVec3 velocity,
        float yaw,
        float pitch,
        float headYaw,
        float bodyYaw,
        String pose,
        boolean onGround,
        float fallDistance,
        boolean horizontalCollision,
        boolean verticalCollision,
        boolean sprinting,
        boolean crouching,
        boolean swimming,
        boolean fallFlying,
        boolean jumping,
        float walkAnimation,
        float walkAnimationSpeed,
        ActorHand swingHand,
        ActorHand itemUseHand,
        int selectedHotbarSlot,
        ActorItemStack mainHand,
        ActorItemStack offHand,
        Map<ActorArmorSlot, ActorItemStack> armor,
        List<ActorActionEvent> events) {
    /**
     * This rejects negative ticks, non-finite rotation, animation or fall values, and hotbar slots
     * outside 0..8; position vectors are only null-checked here.
     */
    public ActorFrame {
        if (tick < 0) throw new IllegalArgumentException("tick must not be negative");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(previousPosition, "previousPosition");
        Objects.requireNonNull(velocity, "velocity");
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(swingHand, "swingHand");
        Objects.requireNonNull(itemUseHand, "itemUseHand");
        Objects.requireNonNull(mainHand, "mainHand");
        Objects.requireNonNull(offHand, "offHand");
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Float.isFinite(headYaw)
                || !Float.isFinite(bodyYaw) || !Float.isFinite(walkAnimation)
                || !Float.isFinite(walkAnimationSpeed) || !Float.isFinite(fallDistance)) {
            throw new IllegalArgumentException("rotation and animation values must be finite");
        }
        if (selectedHotbarSlot < 0 || selectedHotbarSlot > 8) {
            throw new IllegalArgumentException("selected hotbar slot must be in range 0..8");
        }
        // Armor is copied into an EnumMap, and any missing slot is set to ActorItemStack.EMPTY. A
        // slot mapped to null is replaced as well, because putIfAbsent treats a null value as
        // absent. As a result, armor().get(slot) returns a stack for every ActorArmorSlot.
        var armorCopy = new EnumMap<ActorArmorSlot, ActorItemStack>(ActorArmorSlot.class);
        armorCopy.putAll(Objects.requireNonNull(armor, "armor"));
        for (var slot : ActorArmorSlot.values()) armorCopy.putIfAbsent(slot, ActorItemStack.EMPTY);
        armor = Map.copyOf(armorCopy);
        events = List.copyOf(Objects.requireNonNull(events, "events"));
    }

    /**
     * This shorter form records no fall distance and no collisions: fallDistance becomes 0 and
     * both collision flags become false.
     */
    public ActorFrame(long tick, ActorVec3 position, ActorVec3 previousPosition,
            ActorVec3 velocity, float yaw, float pitch, float headYaw, float bodyYaw,
            String pose, boolean onGround, boolean sprinting, boolean crouching,
            boolean swimming, boolean fallFlying, boolean jumping,
            float walkAnimation, float walkAnimationSpeed, ActorHand swingHand,
            ActorHand itemUseHand, int selectedHotbarSlot, ActorItemStack mainHand,
            ActorItemStack offHand, Map<ActorArmorSlot, ActorItemStack> armor,
            List<ActorActionEvent> events) {
        this(tick, position, previousPosition, velocity, yaw, pitch, headYaw, bodyYaw, pose,
                onGround, 0f, false, false, sprinting, crouching, swimming, fallFlying,
                jumping, walkAnimation, walkAnimationSpeed, swingHand, itemUseHand,
                selectedHotbarSlot, mainHand, offHand, armor, events);
    }

    /**
     * This shortest form also omits walkAnimationSpeed, which becomes 0, on top of the defaults of
     * the form above.
     */
    public ActorFrame(long tick, ActorVec3 position, ActorVec3 previousPosition,
            ActorVec3 velocity, float yaw, float pitch, float headYaw, float bodyYaw,
            String pose, boolean onGround, boolean sprinting, boolean crouching,
            boolean swimming, boolean fallFlying, boolean jumping, float walkAnimation,
            ActorHand swingHand, ActorHand itemUseHand, int selectedHotbarSlot,
            ActorItemStack mainHand, ActorItemStack offHand, Map<ActorArmorSlot, ActorItemStack> armor,
            List<ActorActionEvent> events) {
        this(tick, position, previousPosition, velocity, yaw, pitch, headYaw, bodyYaw,
                pose, onGround, 0f, false, false, sprinting, crouching, swimming, fallFlying,
                jumping, walkAnimation, 0f, swingHand, itemUseHand, selectedHotbarSlot,
                mainHand, offHand, armor, events);
    }

    public boolean swinging() { return swingHand != ActorHand.NONE; }
    public boolean usingItem() { return itemUseHand != ActorHand.NONE; }

    /** Interpolates state between two frames; the interpolated frame carries no events. */
    public static ActorFrame interpolate(ActorFrame from, ActorFrame to, double sampleTick) {
        Objects.requireNonNull(from, "from");
        Objects.requireNonNull(to, "to");
        if (!Double.isFinite(sampleTick)) throw new IllegalArgumentException("sample tick must be finite");
        // Equal ticks would make the alpha denominator zero, so they are rejected together with
        // reversed order.
        if (to.tick <= from.tick) throw new IllegalArgumentException(
                "frames must have strictly increasing ticks");
        // A sample at or beyond either end returns that frame itself, events included; only a
        // sample strictly between the two ticks builds a new frame.
        if (sampleTick <= from.tick) return from;
        if (sampleTick >= to.tick) return to;
        // Alpha runs from 0 to 1. For example, frames at ticks 10 and 20 sampled at 12.5 give
        // alpha 0.25, and the new frame's tick is floor(12.5), which is 12.
        double alpha = (sampleTick - from.tick) / (to.tick - from.tick);
        // Pose, flags, hands, hotbar slot, items and armor come from the earlier frame, so they
        // change only once the sample reaches the next recorded frame. Pitch is blended linearly,
        // without wraparound.
        return new ActorFrame((long) Math.floor(sampleTick),
                ActorVec3.lerp(from.position, to.position, alpha),
                ActorVec3.lerp(from.previousPosition, to.previousPosition, alpha),
                ActorVec3.lerp(from.velocity, to.velocity, alpha),
                lerpAngle(from.yaw, to.yaw, alpha), lerp(from.pitch, to.pitch, alpha),
                lerpAngle(from.headYaw, to.headYaw, alpha),
                lerpAngle(from.bodyYaw, to.bodyYaw, alpha), from.pose, from.onGround,
                lerp(from.fallDistance, to.fallDistance, alpha), from.horizontalCollision,
                from.verticalCollision, from.sprinting, from.crouching, from.swimming,
                from.fallFlying, from.jumping, lerp(from.walkAnimation, to.walkAnimation, alpha),
                lerp(from.walkAnimationSpeed, to.walkAnimationSpeed, alpha), from.swingHand,
                from.itemUseHand, from.selectedHotbarSlot, from.mainHand, from.offHand,
                from.armor, List.of());
    }

    private static float lerp(float from, float to, double alpha) {
        return (float) (from + (to - from) * alpha);
    }

    private static float lerpAngle(float from, float to, double alpha) {
        // For angles within one turn of each other, the difference falls in [-180,180), so
        // rotation takes the shorter way. For example, from 170 to -170 gives ((-340+540)%360)-180
        // = 20; alpha 0.5 then yields 180, which normalizes to -180.
        float difference = ((to - from + 540f) % 360f) - 180f;
        return normalizeAngle((float) (from + difference * alpha));
    }

    private static float normalizeAngle(float angle) {
        // Java's % keeps the sign of the dividend, so the result lies in (-360,360); a single
        // shift of 360 brings it into [-180,180).
        float result = angle % 360f;
        return result < -180f ? result + 360f : result >= 180f ? result - 360f : result;
    }
}
