// Stand-in for Minecraft 1.21.1's PlayerEntity (class_1657): profile, inventory, abilities, hunger and pose-sized box.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();
    private final class_1702 hungerManager = new class_1702();

    protected class_1657(class_1937 world, GameProfile profile) {
        super(world);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    public abstract boolean method_7325();

    public abstract boolean method_7337();

    public GameProfile method_7334() { return profile; }

    public class_1661 method_31548() { return inventory; }

    public class_1656 method_31549() { return abilities; }

    public class_1702 method_7344() { return hungerManager; }

    /** A player shows no message by itself; the client player overrides this. */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    public void method_23669() { setFallFlying(true); }

    public void method_23670() { setFallFlying(false); }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }

    @Override
    public class_1799 method_6118(class_1304 slot) {
        if (slot == class_1304.MAINHAND) return inventory.method_7391();
        if (slot == class_1304.OFFHAND) return inventory.field_7544.get(0);
        return inventory.field_7548.get(slot.armorIndex);
    }

    /** A spectator passes through the ground. */
    @Override
    public void method_5773() {
        field_5960 = method_7325();
        super.method_5773();
    }

    /** The head follows the look direction. */
    @Override
    protected void tickNewAi() { method_5847(method_36454()); }

    @Override
    protected double boxHeight() {
        // Only the height follows the pose here, and the width stays 0.6. Minecraft also makes the
        // sleeping and dying boxes 0.2 wide.
        class_4050 pose = method_18376();
        if (pose == class_4050.CROUCHING) return 1.5;
        if (pose == class_4050.SWIMMING || pose == class_4050.FALL_FLYING || pose == class_4050.SPIN_ATTACK) return 0.6;
        if (pose == class_4050.SLEEPING || pose == class_4050.DYING) return 0.2;
        return 1.8;
    }
}
