// Stand-in for Minecraft 1.21.1's MinecraftClient (class_310): the client with its world, player, screen, options, mouse and renderers.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_310 {
    public static final int WINDOW_WIDTH = 854;
    public static final int WINDOW_HEIGHT = 480;
    private static final int GUI_SCALE = 2;
    private static class_310 instance;
    public final class_315 field_1690 = new class_315();
    public final class_312 field_1729 = new class_312(this);
    public final class_757 field_1773 = new class_757();
    private final class_898 entityRenderDispatcher = new class_898();
    public final class_761 field_1769 = new class_761(this, entityRenderDispatcher);
    public final class_327 field_1772 = new class_327();
    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_636 field_1761;
    private final GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8)), "Player");
    private final class_1071 skinProvider = new class_1071();
    private final Thread thread = Thread.currentThread();
    private class_634 networkHandler;
    private class_1297 cameraEntity;
    private boolean windowFocused = true;

    /** Makes the client; it becomes the one method_1551 returns. */
    public class_310() { instance = this; }

    public static class_310 method_1551() { return instance; }

    /** Joins a world: a new local player stands on its ground at the spawn point and becomes the camera. */
    public void method_1481(class_638 world) {
        if (field_1724 != null) field_1724.method_31472();
        field_1687 = world;
        if (networkHandler == null) networkHandler = new class_634(this, profile);
        if (field_1761 == null) field_1761 = new class_636(this);
        class_746 player = new class_746(world, profile);
        player.method_5814(0.5, world.groundY(), 0.5);
        player.resetPosition();
        world.method_53875(player);
        field_1724 = player;
        field_1761.method_32790(field_1761.method_2920(), field_1761.method_28107());
        method_1504(player);
        if (field_1755 == null) field_1729.method_1612();
    }

    /** Leaves the world: closes the screen and drops world, player and connection. */
    public void method_18099() {
        method_1507(null);
        if (field_1724 != null) field_1724.method_31472();
        field_1687 = null;
        field_1724 = null;
        field_1761 = null;
        networkHandler = null;
        cameraEntity = null;
        field_1729.method_1610();
    }

    /** One client tick: the screen, the game keys, the player's input, then every entity of the world. */
    public void method_1574() {
        if (field_1755 != null) field_1755.method_25393();
        if (field_1687 == null) return;
        if (field_1755 == null && field_1724 != null) handleInputEvents(field_1724);
        if (field_1724 != null) field_1724.field_3913.tick(field_1755 == null ? field_1690 : null);
        field_1687.tickEntities();
    }

    private void handleInputEvents(class_746 player) {
        for (int slot = 0; slot < 9; slot++) {
            while (field_1690.field_1852[slot].method_1436()) player.method_31548().field_7545 = slot;
        }
        // The stand-in has no survival inventory screen to open.
        while (field_1690.field_1822.method_1436()) {
        }
        while (field_1690.field_1869.method_1436()) if (!player.method_7325()) player.method_7290(class_437.method_25441());
        while (field_1690.field_1886.method_1436()) player.method_6104(class_1268.field_5808);
        while (field_1690.field_1904.method_1436()) {
            for (class_1268 hand : class_1268.values()) {
                class_1799 stack = player.method_5998(hand);
                if (!player.method_6115() && !stack.method_7960() && stack.method_7935(player) > 0) player.method_6019(hand);
            }
        }
        if (player.method_6115() && !field_1690.field_1904.method_1434()) player.method_6075();
    }

    /** Opens a screen (null closes it): the old one is told it was removed, the new one is initialised. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            field_1729.method_1610();
            class_304.method_1437();
            screen.method_25423(this, scaledWidth(), scaledHeight());
        } else {
            field_1729.method_1612();
        }
    }

    public void method_1504(class_1297 entity) {
        cameraEntity = entity;
        field_1773.method_3167(entity);
    }

    public class_1297 method_1560() { return cameraEntity; }

    public class_634 method_1562() { return networkHandler; }

    public boolean method_1569() { return windowFocused; }

    /** Stand-in: the window gains or loses focus. */
    public void setWindowFocused(boolean focused) { windowFocused = focused; }

    public class_1071 method_1582() { return skinProvider; }

    public class_898 method_1561() { return entityRenderDispatcher; }

    public boolean method_18854() { return Thread.currentThread() == thread; }

    public int scaledWidth() { return WINDOW_WIDTH / GUI_SCALE; }

    public int scaledHeight() { return WINDOW_HEIGHT / GUI_SCALE; }
}
