// Stand-in for Minecraft 1.21.1's ClientPlayerEntity (class_746): the local player, moved by its input.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

public class class_746 extends class_742 {
    public class_744 field_3913 = new class_744();
    /** Stand-in: every message shown to the player, action-bar ones included. */
    public final List<class_2561> messages = new ArrayList<>();
    /** Stand-in: how many times the player sent its position and rotation. */
    public int movementPacketsSent;

    public class_746(class_638 world, GameProfile profile) { super(world, profile); }

    @Override
    public void method_5773() {
        super.method_5773();
        method_3136();
    }

    /** The movement tick: takes this tick's input, then walks. */
    @Override
    public void method_6007() { super.method_6007(); }

    @Override
    protected void tickNewAi() {
        super.tickNewAi();
        float slowdown = field_3913.field_3903 ? 0.3F : 1.0F;
        forwardSpeed = field_3913.field_3905 * slowdown;
        sidewaysSpeed = field_3913.field_3907 * slowdown;
        method_6100(field_3913.field_3904);
        upwardSpeed = (field_3913.field_3904 ? 1 : 0) - (field_3913.field_3903 ? 1 : 0);
    }

    public void method_3136() { movementPacketsSent++; }

    /** Drops one item (or the whole stack) of the selected hotbar slot; false when it is empty. */
    public boolean method_7290(boolean entireStack) {
        class_1799 selected = method_31548().method_7391();
        if (selected.method_7960()) return false;
        selected.method_7971(entireStack ? selected.method_7947() : 1);
        if (selected.method_7960()) method_31548().field_7547.set(method_31548().field_7545, class_1799.field_8037);
        method_6104(class_1268.field_5808);
        return true;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) { messages.add(message); }
}
