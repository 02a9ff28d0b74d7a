// Stand-in for Minecraft 1.21.1's ClientPlayNetworkHandler (class_634): what the server's packets reach on the client.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final class_310 client;
    private final Map<UUID, class_640> playerList = new LinkedHashMap<>();
    /** Stand-in: the boss bars on screen (BossBarHud). */
    public final Map<UUID, class_1259> bossBars = new LinkedHashMap<>();

    public class_634(class_310 client, GameProfile profile) {
        this.client = client;
        // The local profile is listed from the start here, while the game fills this list only
        // from player list packets.
        playerList.put(profile.getId(), new class_640(profile));
    }

    public class_640 method_2871(UUID uuid) { return playerList.get(uuid); }

    public void method_11148(class_2663 packet) {
        class_1297 entity = client.field_1687 == null ? null : packet.method_11469(client.field_1687);
        if (entity != null) entity.method_5711(packet.method_11470());
    }

    /** Pushes the local player away from an explosion within twice its radius. */
    public void method_11124(class_2664 packet) {
        class_746 player = client.field_1724;
        if (player == null) return;
        // The push is worked out here from distance and radius, while the game instead adds the
        // knockback velocity that the packet carries.
        double dx = player.method_23317() - packet.method_11475();
        double dy = player.method_23318() - packet.method_11477();
        double dz = player.method_23321() - packet.method_11478();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double reach = packet.method_11476() * 2.0;
        if (distance > 0 && distance < reach) {
            double strength = (1.0 - distance / reach) / distance;
            class_243 velocity = player.method_18798();
            player.method_18800(velocity.field_1352 + dx * strength, velocity.field_1351 + dy * strength, velocity.field_1350 + dz * strength);
        }
    }

    /** Respawns the player, into a new world when the dimension changes. */
    public void method_11117(class_2724 packet) {
        class_5321<class_1937> dimension = packet.comp_1728().comp_1554();
        class_638 world = client.field_1687;
        // Only the world is swapped here, while the game also builds a new player entity on each
        // respawn.
        client.method_1481(world != null && world.method_27983().equals(dimension) ? world : new class_638(dimension));
    }

    public void method_11078(class_2629 packet) {
        packet.method_34091(new class_2629.class_5881() {
            @Override
            public void method_34103(UUID uuid, class_2561 name, float percent, class_1259.class_1260 color, class_1259.class_1261 style,
                    boolean darkenSky, boolean dragonMusic, boolean thickenFog) {
                class_1259 bar = new class_1259(uuid, name, color, style);
                bar.percent = percent;
                bossBars.put(uuid, bar);
                method_34104(uuid, darkenSky, dragonMusic, thickenFog);
            }

            @Override
            public void method_34099(UUID uuid) { bossBars.remove(uuid); }

            @Override
            public void method_34100(UUID uuid, float percent) { bar(uuid).percent = percent; }

            @Override
            public void method_34102(UUID uuid, class_2561 name) { bar(uuid).name = name; }

            @Override
            public void method_34101(UUID uuid, class_1259.class_1260 color, class_1259.class_1261 style) {
                bar(uuid).color = color;
                bar(uuid).style = style;
            }

            @Override
            public void method_34104(UUID uuid, boolean darkenSky, boolean dragonMusic, boolean thickenFog) {
                class_1259 bar = bar(uuid);
                bar.darkenSky = darkenSky;
                bar.dragonMusic = dragonMusic;
                bar.thickenFog = thickenFog;
            }

            private class_1259 bar(UUID uuid) {
                return bossBars.getOrDefault(uuid, new class_1259(uuid, class_2561.method_43470(""), class_1259.class_1260.PINK, class_1259.class_1261.PROGRESS));
            }
        });
    }
}
