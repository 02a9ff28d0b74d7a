// Stand-in for Minecraft 1.21.1's BossBarS2CPacket (class_2629): one boss bar change, handed to a consumer.
package net.minecraft;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * The factories take the bar's fields directly, not a BossBar as in Minecraft, and the packet only
 * holds a callback for its consumer, with no network encoding.
 */
public class class_2629 {
    private final Consumer<class_5881> action;

    public class_2629(Consumer<class_5881> action) { this.action = action; }

    public static class_2629 add(UUID uuid, class_2561 name, float percent, class_1259.class_1260 color, class_1259.class_1261 style,
            boolean darkenSky, boolean dragonMusic, boolean thickenFog) {
        return new class_2629(consumer -> consumer.method_34103(uuid, name, percent, color, style, darkenSky, dragonMusic, thickenFog));
    }

    public static class_2629 remove(UUID uuid) { return new class_2629(consumer -> consumer.method_34099(uuid)); }

    public static class_2629 updateProgress(UUID uuid, float percent) { return new class_2629(consumer -> consumer.method_34100(uuid, percent)); }

    public static class_2629 updateName(UUID uuid, class_2561 name) { return new class_2629(consumer -> consumer.method_34102(uuid, name)); }

    public static class_2629 updateStyle(UUID uuid, class_1259.class_1260 color, class_1259.class_1261 style) {
        return new class_2629(consumer -> consumer.method_34101(uuid, color, style));
    }

    public static class_2629 updateProperties(UUID uuid, boolean darkenSky, boolean dragonMusic, boolean thickenFog) {
        return new class_2629(consumer -> consumer.method_34104(uuid, darkenSky, dragonMusic, thickenFog));
    }

    public void method_34091(class_5881 consumer) { action.accept(consumer); }

    /** BossBarS2CPacket.Consumer: one method per kind of change. */
    public interface class_5881 {
        default void method_34103(UUID uuid, class_2561 name, float percent, class_1259.class_1260 color, class_1259.class_1261 style,
                boolean darkenSky, boolean dragonMusic, boolean thickenFog) {
        }

        default void method_34099(UUID uuid) {
        }

        default void method_34100(UUID uuid, float percent) {
        }

        default void method_34102(UUID uuid, class_2561 name) {
        }

        default void method_34101(UUID uuid, class_1259.class_1260 color, class_1259.class_1261 style) {
        }

        default void method_34104(UUID uuid, boolean darkenSky, boolean dragonMusic, boolean thickenFog) {
        }
    }
}
