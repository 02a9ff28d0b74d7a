// Stand-in for Minecraft 1.21.1's ClientPlayerInteractionManager (class_636): the local player's game mode.
package net.minecraft;

public class class_636 {
    private final class_310 client;
    private class_1934 gameMode = class_1934.SURVIVAL;
    private class_1934 previousGameMode;

    public class_636(class_310 client) { this.client = client; }

    public void method_2907(class_1934 gameMode) {
        if (gameMode != this.gameMode) previousGameMode = this.gameMode;
        this.gameMode = gameMode;
        apply();
    }

    public void method_32790(class_1934 gameMode, class_1934 previousGameMode) {
        this.gameMode = gameMode;
        this.previousGameMode = previousGameMode;
        apply();
    }

    public class_1934 method_2920() { return gameMode; }

    public class_1934 method_28107() { return previousGameMode; }

    /** The player's abilities and tab-list entry follow the game mode. */
    private void apply() {
        if (client.field_1724 == null) return;
        gameMode.setAbilities(client.field_1724.method_31549());
        // The tab-list entry is updated here too, while the game changes it only from player list
        // packets.
        class_634 handler = client.method_1562();
        class_640 entry = handler == null ? null : handler.method_2871(client.field_1724.method_5667());
        if (entry != null) entry.setGameMode(gameMode);
    }
}
