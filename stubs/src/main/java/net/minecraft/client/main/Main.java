// Stand-in for Minecraft's client main and game loop, with what Fabric API and Flashback hook into it:
// a tick ticks the replay server and fires the client tick events around the client's tick; a frame
// fires the world render events around the world renderer and draws Flashback's menu bar, editor
// overlay and timeline through the ImGui stand-in; stopping fires CLIENT_STOPPING. Knot runs it in the
// class loader that applied the mods' mixins.
package net.minecraft.client.main;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.editor.ui.ReplayUI;
import com.moulberry.flashback.editor.ui.windows.MainMenuBar;
import com.moulberry.flashback.editor.ui.windows.TimelineWindow;
import com.moulberry.flashback.exporting.ExportJob;
import com.moulberry.flashback.playback.ReplayServer;
import imgui.moulberry90.ImGuiHost;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Main {
    private static class_310 client;
    private static long nextTickNanos;
    private static int lastExportTick = -1;
    private static int vertices;
    /** Vertices the last frame drew in the world (lines such as a cursor box). */
    public static int worldVerticesLastFrame;

    private Main() {}

    /**
     * Starts the game with the mods, opens the replay file (made if missing), plays a few seconds,
     * opens the addon panel (F7) and adds an actor (F8), prints what the screen holds, and stops.
     */
    public static void main(String[] args) throws IOException {
        Path replay = Path.of(args.length > 0 ? args[0] : "run/sample-replay.zip").toAbsolutePath();
        if (!Files.exists(replay)) writeReplay(replay, 1200);
        start();
        System.out.println("Key bindings added to Controls: " + KeyBindingHelper.modKeyBindings().stream()
                .map(binding -> binding.method_1431() + " = " + binding.method_16007().getString()).toList());
        Flashback.openReplayWorld(replay);
        run(40);
        press(296);
        press(297);
        run(20);
        System.out.println("--- Screen at replay tick " + Flashback.getReplayServer().getReplayTick() + " ---");
        ImGuiHost.screen().forEach(System.out::println);
        System.out.println("--- Action bar ---");
        client.field_1724.messages.forEach(message -> System.out.println(message.getString()));
        stop();
    }

    /** Makes the client and calls every mod's client entrypoint once, as Fabric Loader does. */
    public static synchronized class_310 start() {
        if (client != null) return client;
        client = new class_310();
        ImGuiHost.displaySize(class_310.WINDOW_WIDTH, class_310.WINDOW_HEIGHT);
        ExportJob.frameRenderer = job -> {
            // An export moves the replay itself; the client ticks when the export reaches a new tick.
            int tick = Flashback.getReplayServer().getReplayTick();
            if (tick != lastExportTick) clientTick();
            lastExportTick = tick;
            frame((float) (job.getCurrentTickDouble() % 1.0));
        };
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        return client;
    }

    /** Runs the game for this many ticks at 20 ticks a second, drawing a frame after each tick. */
    public static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            long wait = nextTickNanos - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            nextTickNanos = Math.max(nextTickNanos, System.nanoTime() - 50_000_000L) + 50_000_000L;
            tick();
            frame(0F);
        }
    }

    /** One game tick: the replay server's tick, then the client's. */
    public static void tick() {
        ReplayServer server = Flashback.getReplayServer();
        if (server != null) server.tick(() -> true);
        clientTick();
    }

    private static void clientTick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        client.method_1574();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** One frame: the world and its render events, then Flashback's editor through ImGui. */
    public static void frame(float tickDelta) {
        ImGuiHost.newFrame();
        try {
            if (client.field_1687 != null) {
                class_4587 matrices = new class_4587();
                vertices = 0;
                class_4588 buffer = new class_4588() {
                    public class_4588 method_22912(float x, float y, float z) { vertices++; return this; }

                    public class_4588 method_22915(float red, float green, float blue, float alpha) { return this; }
                };
                class_4597 consumers = layer -> buffer;
                class_4184 camera = client.field_1773.method_19418();
                WorldRenderContext context = new WorldRenderContext() {
                    public class_4587 matrixStack() { return matrices; }

                    public class_4597 consumers() { return consumers; }

                    public class_4184 camera() { return camera; }
                };
                WorldRenderEvents.START.invoker().onStart(context);
                client.field_1769.method_22710(tickDelta, matrices, consumers);
                WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
                worldVerticesLastFrame = vertices;
            }
            if (Flashback.isInReplay()) {
                MainMenuBar.renderInner();
                ReplayUI.drawOverlayInternal();
                TimelineWindow.render();
            }
        } finally {
            ImGuiHost.endFrame();
        }
    }

    /** A key pressed and let go on the keyboard (GLFW code): the open screen takes it, else the key bindings count it. */
    public static void press(int glfwKey) {
        if (client.field_1755 != null) client.field_1755.method_25404(glfwKey, 0, 0);
        else class_304.method_1420(class_3675.class_307.field_1668.method_1447(glfwKey));
    }

    /** Stops the game: CLIENT_STOPPING, then the replay closes and the client leaves the world. */
    public static void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        Flashback.closeReplay();
        client.method_18099();
    }

    /** A replay file in the stand-in Flashback's form: a zip whose metadata.json gives its length. */
    public static void writeReplay(Path file, int totalTicks) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        try (OutputStream output = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("metadata.json"));
            zip.write(("{\"total_ticks\": " + totalTicks + "}").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }
}
