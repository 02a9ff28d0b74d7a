// Stand-in for Minecraft 1.21.1's LivingEntity (class_1309): health, hands, item use, swing, limbs and flat-ground walking.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public float field_6220;
    public float field_6229;
    public float field_6251;
    public boolean field_6252;
    public float field_6259;
    public class_1268 field_6266 = class_1268.field_5808;
    public int field_6279;
    public final class_8080 field_42108 = new class_8080();
    protected int field_6222;
    protected class_1799 field_6277 = class_1799.field_8037;
    /** Stand-in: this tick's movement input (LivingEntity.forwardSpeed / sidewaysSpeed). */
    protected float forwardSpeed;
    protected float sidewaysSpeed;
    /** Stand-in: this tick's up (1) or down (-1) input while flying. */
    protected float upwardSpeed;
    private boolean jumping;
    private boolean fallFlying;
    private float health = 20.0F;
    private class_1268 activeHand = class_1268.field_5808;

    protected class_1309(class_1937 world) { super(world); }

    public abstract class_1799 method_6118(class_1304 slot);

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = method_43078();
        field_6259 = method_5791();
        field_6229 = field_6251;
        // When the use time runs out, the stub only clears the active stack. Minecraft then
        // finishes using the item, for example by eating the food.
        if (!field_6277.method_7960() && --field_6222 <= 0) method_6075();
        // A swing always lasts 6 ticks here. Minecraft shortens it with Haste and lengthens it
        // with Mining Fatigue.
        if (field_6252 && ++field_6279 >= 6) {
            field_6279 = 0;
            field_6252 = false;
        }
        if (!field_6252) field_6279 = 0;
        field_6251 = field_6279 / 6.0F;
        method_6007();
    }

    /** Stand-in: sets this tick's movement input (LivingEntity.tickNewAi). */
    protected void tickNewAi() {
    }

    /** Walking, jumping, gravity and friction on the flat ground, while this entity moves itself. */
    public void method_6007() {
        // Only walking on the flat ground and flight are modelled. Minecraft's movement also
        // handles fluids, climbing, elytra gliding and collisions with blocks.
        if (!method_6034()) return;
        tickNewAi();
        class_243 velocity = method_18798();
        double vx = velocity.field_1352;
        double vy = velocity.field_1351;
        double vz = velocity.field_1350;
        boolean flying = this instanceof class_1657 player && player.method_31549().field_7479;
        if (flying) vy += upwardSpeed * 0.15;
        else if (jumping && method_24828()) vy = 0.42;
        float forward = forwardSpeed;
        float sideways = sidewaysSpeed;
        double length = Math.sqrt(forward * forward + sideways * sideways);
        if (length > 1.0) {
            forward /= (float) length;
            sideways /= (float) length;
        }
        double acceleration = flying ? 0.05 * (method_5624() ? 2.0 : 1.0) : method_24828() ? 0.1 * (method_5624() ? 1.3 : 1.0) : 0.02;
        double yaw = Math.toRadians(method_36454());
        vx += (sideways * Math.cos(yaw) - forward * Math.sin(yaw)) * acceleration;
        vz += (forward * Math.cos(yaw) + sideways * Math.sin(yaw)) * acceleration;
        double startX = method_23317();
        double startZ = method_23321();
        move(vx, vy, vz);
        if (field_5992) vy = 0;
        if (!flying && !method_5740()) vy -= 0.08;
        double friction = method_24828() ? 0.546 : 0.91;
        method_18800(vx * friction, vy * (flying ? 0.6 : 0.98), vz * friction);
        double moved = Math.hypot(method_23317() - startX, method_23321() - startZ);
        field_42108.updateLimbs((float) Math.min(moved * 4.0, 1.0), 0.4F);
        if (moved > 0.0025) method_5636(method_36454());
    }

    public boolean method_6034() { return true; }

    public class_1799 method_5998(class_1268 hand) { return hand == class_1268.field_5810 ? method_6079() : method_6047(); }

    public class_1799 method_6047() { return method_6118(class_1304.MAINHAND); }

    public class_1799 method_6079() { return method_6118(class_1304.OFFHAND); }

    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960() || method_6115()) return;
        field_6277 = stack;
        field_6222 = stack.method_7935(this);
        activeHand = hand;
    }

    public class_1268 method_6058() { return activeHand; }

    public boolean method_6115() { return !field_6277.method_7960(); }

    public void method_6075() {
        field_6277 = class_1799.field_8037;
        field_6222 = 0;
    }

    public void method_6104(class_1268 hand) {
        if (!field_6252 || field_6279 >= 3 || field_6279 < 0) {
            field_6279 = -1;
            field_6252 = true;
            field_6266 = hand;
        }
    }

    public void method_6100(boolean jumping) { this.jumping = jumping; }

    public boolean method_6128() { return fallFlying; }

    void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    public float method_6032() { return health; }

    /**
     * Health is capped at a fixed 20. Minecraft clamps it to the entity's maximum-health attribute
     * instead.
     */
    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(20.0F, health)); }

    /** Status 3 is death. */
    @Override
    public void method_5711(byte status) {
        if (status == 3) method_6033(0.0F);
    }
}
