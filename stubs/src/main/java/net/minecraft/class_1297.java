// Stand-in for Minecraft 1.21.1's Entity (class_1297): position, previous position, rotation, velocity, pose, flags and box.
package net.minecraft;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();
    public boolean field_5960;
    public double field_6014;
    public double field_6036;
    public double field_5969;
    public double field_6038;
    public double field_5971;
    public double field_5989;
    public boolean field_5976;
    public boolean field_5992;
    public float field_5982;
    public float field_6004;
    public int field_6012;
    public float field_6017;
    private final class_1937 world;
    private int id = CURRENT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private float headYaw;
    private float bodyYaw;
    private boolean onGround;
    private boolean noGravity;
    private boolean silent;
    private boolean invulnerable;
    private boolean invisible;
    private boolean sprinting;
    private boolean sneaking;
    private boolean swimming;
    private class_2561 customName;
    private boolean customNameVisible;
    private class_4050 pose = class_4050.field_18076;
    private class_5529 removalReason;

    protected class_1297(class_1937 world) { this.world = world; }

    /** One tick of the entity's own logic; the world has already aged it and saved its previous position. */
    public void method_5773() {
    }

    /** Stand-in: what the world does before each tick (Entity.resetPosition). */
    void resetPosition() {
        field_6014 = field_6038 = pos.field_1352;
        field_6036 = field_5971 = pos.field_1351;
        field_5969 = field_5989 = pos.field_1350;
        field_5982 = yaw;
        field_6004 = pitch;
    }

    /** Moves by the given offsets; the flat world's ground stops downward motion. */
    void move(double dx, double dy, double dz) {
        double ground = world.groundY();
        double y = pos.field_1351 + dy;
        // Motion stops at just one flat plane here. An entity that starts below that plane keeps
        // falling through it.
        boolean resting = !field_5960 && pos.field_1351 >= ground - 1.0E-7 && y <= ground;
        if (resting) y = ground;
        field_5992 = resting && dy < 0;
        // field_5976 is always cleared because the flat ground has no walls. Minecraft's move
        // collides the entity's box with every nearby block shape.
        field_5976 = false;
        onGround = resting;
        if (onGround) field_6017 = 0;
        else if (dy < 0) field_6017 -= (float) dy;
        method_5814(pos.field_1352 + dx, y, pos.field_1350 + dz);
    }

    /** Turns the entity by mouse movement (Entity.changeLookDirection). */
    public void changeLookDirection(double cursorDeltaX, double cursorDeltaY) {
        float pitchChange = (float) cursorDeltaY * 0.15F;
        float yawChange = (float) cursorDeltaX * 0.15F;
        method_36457(Math.max(-90.0F, Math.min(90.0F, pitch + pitchChange)));
        method_36456(yaw + yawChange);
        field_6004 = Math.max(-90.0F, Math.min(90.0F, field_6004 + pitchChange));
        field_5982 += yawChange;
    }

    /** Reacts to an entity status sent by the server (Entity.handleStatus). */
    public void method_5711(byte status) {
    }

    protected double boxHeight() { return 1.8; }

    protected double boxWidth() { return 0.6; }

    public class_1937 method_37908() { return world; }

    public int method_5628() { return id; }

    public void method_5838(int id) { this.id = id; }

    public UUID method_5667() { return uuid; }

    public String method_5845() { return uuid.toString(); }

    /**
     * Without a custom name, this stub falls back to the Java class's simple name. Minecraft uses
     * the entity type's translated name instead.
     */
    public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(getClass().getSimpleName()); }

    public class_243 method_19538() { return pos; }

    public double method_23317() { return pos.field_1352; }

    public double method_23318() { return pos.field_1351; }

    public double method_23321() { return pos.field_1350; }

    public void method_5814(double x, double y, double z) { pos = new class_243(x, y, z); }

    public void method_33574(class_243 position) { method_5814(position.field_1352, position.field_1351, position.field_1350); }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));
    }

    /**
     * The box is rebuilt from the position on every call, 0.6 wide and 1.8 tall unless a subclass
     * overrides the sizes. Minecraft stores the box and takes its size from the entity type and
     * pose.
     */
    public class_238 method_5829() {
        double half = boxWidth() / 2;
        return new class_238(pos.field_1352 - half, pos.field_1351, pos.field_1350 - half, pos.field_1352 + half, pos.field_1351 + boxHeight(), pos.field_1350 + half);
    }

    public class_243 method_18798() { return velocity; }

    public void method_18799(class_243 velocity) { this.velocity = velocity; }

    public void method_18800(double x, double y, double z) { velocity = new class_243(x, y, z); }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public void method_36456(float yaw) { this.yaw = yaw; }

    public void method_36457(float pitch) { this.pitch = pitch; }

    public float method_5791() { return headYaw; }

    public void method_5847(float headYaw) { this.headYaw = headYaw; }

    public float method_43078() { return bodyYaw; }

    public void method_5636(float bodyYaw) { this.bodyYaw = bodyYaw; }

    public boolean method_24828() { return onGround; }

    public void method_24830(boolean onGround) { this.onGround = onGround; }

    public boolean method_5740() { return noGravity; }

    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    public void method_5803(boolean silent) { this.silent = silent; }

    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean method_5767() { return invisible; }

    public void method_5648(boolean invisible) { this.invisible = invisible; }

    public boolean method_5624() { return sprinting; }

    public void method_5728(boolean sprinting) { this.sprinting = sprinting; }

    public boolean method_5715() { return sneaking; }

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; }

    public boolean method_5681() { return swimming; }

    public void method_5796(boolean swimming) { this.swimming = swimming; }

    public void method_5665(class_2561 name) { customName = name; }

    public void method_5880(boolean visible) { customNameVisible = visible; }

    public class_4050 method_18376() { return pose; }

    public void method_18380(class_4050 pose) { this.pose = pose; }

    public boolean method_7325() { return false; }

    public boolean method_31481() { return removalReason != null; }

    public void method_31472() { method_5650(class_5529.field_26999); }

    /** Marks the entity removed and drops it from its world. */
    public void method_5650(class_5529 reason) {
        removalReason = reason;
        if (world instanceof class_638 clientWorld) clientWorld.forget(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "'/" + id + ", x=" + pos.field_1352 + ", y=" + pos.field_1351 + ", z=" + pos.field_1350 + "]";
    }

    /** Entity.RemovalReason. */
    public enum class_5529 {
        DISCARDED;

        public static final class_5529 field_26999 = DISCARDED;
    }
}
