// Stand-in for Minecraft 1.21.1's BossBar (class_1259): a boss bar's name, progress, colour, style and flags.
package net.minecraft;

import java.util.UUID;

public class class_1259 {
    public final UUID uuid;
    public class_2561 name;
    public float percent;
    public class_1260 color;
    public class_1261 style;
    public boolean darkenSky;
    public boolean dragonMusic;
    public boolean thickenFog;

    public class_1259(UUID uuid, class_2561 name, class_1260 color, class_1261 style) {
        this.uuid = uuid;
        this.name = name;
        this.color = color;
        this.style = style;
    }

    /** BossBar.Color. */
    public enum class_1260 { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }

    /** BossBar.Style. */
    public enum class_1261 { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
