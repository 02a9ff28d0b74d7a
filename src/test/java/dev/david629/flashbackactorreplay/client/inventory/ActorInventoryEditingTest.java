/*
 * Exercises ActorCreativeInventoryScreen with simulated mouse and key events, recording every
 * inventory it submits. open() installs the screen with an ActorInventoryAccess that serves the
 * last committed inventory, counts submissions and forwards each one to a consumer the test
 * chooses. In the first test that consumer is a MinecraftActorControlHost controlling an actor, so
 * the player's own inventory is checked as well. Screen coordinates assume a 427x240 window, and a
 * render call with a pointer position comes before clicks or keys that depend on which slot is
 * hovered.
 */
package dev.david629.flashbackactorreplay.client.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.actor.MinecraftActorControlHost;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorRuntimeSnapshot;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorRuntimeState;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.project.SkinReference;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

/** Edits the controlled actor's inventory through the creative screen, as a person clicking would. */
class ActorInventoryEditingTest {
    /**
     * The last inventory the screen submitted; readInventory returns it, so every read sees the
     * latest commit.
     */
    private ActorInventory committed = ActorInventory.empty();
    /**
     * Counts submitInventory calls, which lets a test tell one combined commit from several.
     */
    private int submissions;

    @Test
    void hotbarAndArmorClicksReachTheControlledActor() {
        class_310 client = new class_310();
        class_638 world = new class_638();
        client.method_1481(world);
        MinecraftActorControlHost host = controlledActor(client, world, new UUID(7, 7));
        // Passing host::setInventory as the consumer means every commit is also pushed to the
        // controlled actor.
        class_437 screen = open(client, world, host::setInventory);
        // 427x240 window: the background's top left corner is at 116,52; tabs sit above it.
        screen.method_25394(new class_332(), 0, 0, 0);
        click(screen, 150, 30);   // Combat tab
        click(screen, 165, 75);   // diamond sword, third in the catalog
        click(screen, 130, 170);  // hotbar slot 1
        click(screen, 150, 95);   // iron helmet, second row
        click(screen, 260, 30);   // the equipment tab
        // This render puts the pointer at 130,120, over the head slot, before that slot is
        // clicked.
        screen.method_25394(new class_332(), 130, 120, 0);
        click(screen, 130, 120);  // head slot
        // The key press with code 256 closes the screen, which the null field_1755 below confirms.
        screen.method_25404(256, 0, 0);

        assertNull(client.field_1755);
        assertEquals("minecraft:diamond_sword", committed.hotbarSlot(0).itemId());
        assertEquals("minecraft:iron_helmet", committed.armor().get(ActorArmorSlot.HEAD).itemId());
        class_1661 inventory = client.field_1724.method_31548();
        // The same items appear in the inventory read from field_1724: the sword at slot 0, and
        // the helmet at index 3 of field_7548 while index 0 stays empty.
        assertEquals(class_7923.item("diamond_sword"), inventory.method_5438(0).method_7909());
        assertEquals(class_7923.item("iron_helmet"), inventory.field_7548.get(3).method_7909());
        assertTrue(inventory.field_7548.get(0).method_7960());
    }

    /** A drag spreads the carried stack evenly in one commit; closing puts the rest back. */
    @Test
    void dragSpreadsAndClosingKeepsTheRest() {
        class_310 client = new class_310();
        class_638 world = new class_638();
        client.method_1481(world);
        class_437 screen = open(client, world, inventory -> { });
        click(screen, 130, 75);   // 64 stone from Building Blocks
        // Pressing on hotbar slot 1 and dragging across two more slots before releasing splits the
        // 64 carried stone three ways: 64 / 3 gives 21 per slot with 1 left on the cursor.
        screen.method_25402(130, 170, 0);
        screen.method_25403(150, 170, 0, 20, 0);
        screen.method_25403(168, 170, 0, 18, 0);
        screen.method_25406(168, 170, 0);
        // The whole drag is a single submission, not one per slot.
        assertEquals(1, submissions);
        assertEquals(List.of(21, 21, 21), List.of(committed.hotbarSlot(0).count(), committed.hotbarSlot(1).count(), committed.hotbarSlot(2).count()));

        // Closing commits a second time and returns the leftover stone to the first slot, so 21 +
        // 1 = 22.
        screen.method_25419();
        assertEquals(2, submissions);
        assertEquals(22, committed.hotbarSlot(0).count());
    }

    /** Digits and Q typed into the focused search field stay in it: the hovered slot is not swapped or thrown. */
    @Test
    void keysTypedIntoTheSearchFieldDoNotActOnSlots() {
        class_310 client = new class_310();
        class_638 world = new class_638();
        client.method_1481(world);
        class_437 screen = open(client, world, inventory -> { });
        click(screen, 130, 75);   // 64 stone from Building Blocks
        click(screen, 130, 170);  // into hotbar slot 1
        click(screen, 230, 30);   // the search tab
        click(screen, 200, 60);   // its search field
        // Rendering with the pointer at 130,170 makes the filled hotbar slot the hovered one, so a
        // key that acted on slots would hit it.
        screen.method_25394(new class_332(), 130, 170, 0);
        screen.method_25404(50, 0, 0);
        screen.method_25404(81, 0, 0);

        // Only the click that placed the stone was submitted, and the slot still holds all 64.
        assertEquals(1, submissions);
        assertEquals(64, committed.hotbarSlot(0).count());
    }

    private class_437 open(class_310 client, class_638 world, Consumer<ActorInventory> apply) {
        class_2561 label = class_2561.method_43470("label");
        // The ten labels share one text because these tests look only at inventory contents.
        ActorInventoryScreenLabels labels = new ActorInventoryScreenLabels(label, label, label, label, label, label, label, label, label, label);
        client.method_1507(new ActorCreativeInventoryScreen(null, new ActorInventoryAccess() {
            public ActorInventory readInventory() { return committed; }

            public void submitInventory(ActorInventory inventory) {
                submissions++;
                committed = inventory;
                apply.accept(inventory);
            }

            public class_7225.class_7874 registryLookup() { return world.method_30349(); }

            // Any failure the screen reports ends the test instead of quietly disabling editing.
            public void disableForSession(Throwable cause) { throw new AssertionError(cause); }
        }, () -> labels));
        // The test reads back, from field_1755, the screen that method_1507 installed.
        return client.field_1755;
    }

    private static void click(class_437 screen, double x, double y) {
        screen.method_25402(x, y, 0);
        screen.method_25406(x, y, 0);
    }

    /** The host takes over the local player for an actor standing where the player stands. */
    private static MinecraftActorControlHost controlledActor(class_310 client, class_638 world, UUID actorId) {
        // Every call on this bridge returns null; the host is given it as its FlashbackBridge.
        FlashbackBridge noSkins = (FlashbackBridge) Proxy.newProxyInstance(FlashbackBridge.class.getClassLoader(),
                new Class<?>[] {FlashbackBridge.class}, (proxy, method, arguments) -> null);
        MinecraftActorControlHost host = new MinecraftActorControlHost(client, noSkins);
        ActorVec3 foot = new ActorVec3(0.5, world.groundY(), 0.5);
        ProjectActor actor = new ProjectActor(new ActorDefinition(actorId, "Actor", "profile:" + actorId,
                new ActorTransform(foot, 0, 0), List.of(), List.of(), true, true),
                SkinReference.profile(actorId, SkinReference.Model.WIDE, "", ""), ActorInventory.empty(), foot);
        var player = client.field_1724;
        // The snapshot reuses values read from the local player (method_5628, method_5829,
        // method_19538), and prepareActor receives it before activateActor is called with the same
        // id.
        host.prepareActor(actor, new ActorRuntimeSnapshot(new UUID(1, 1), actorId, ActorRuntimeState.READY, player.method_5628(),
                "minecraft:overworld", true, true, true, false, false, player.method_5829(), player.method_19538(), true,
                true, true, true, true, false, false, null), Path.of("project"));
        host.activateActor(actorId);
        return host;
    }
}
