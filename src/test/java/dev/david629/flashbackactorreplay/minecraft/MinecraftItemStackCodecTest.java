/*
 * Round-trips item stacks between ActorItemStack and the game's stack type through
 * MinecraftItemStackCodec, using one shared lookup. The checks cover full field survival, identity
 * of empty stacks in both directions, when a damage of 0 is kept, and IllegalArgumentException for
 * item or enchantment ids the lookup does not know.
 */
package dev.david629.flashbackactorreplay.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.david629.flashbackactorreplay.actor.ActorItemStack;

import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_5455;
import net.minecraft.class_638;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

class MinecraftItemStackCodecTest {
    private final class_5455 lookup = new class_638().method_30349();

    @Test
    void everyFieldSurvivesDecodeAndEncode() {
        // The name is stored as quoted text but reads back as plain Blade. The components map
        // holds a value entry and an entry whose key starts with "!" and whose value is empty.
        ActorItemStack sword = new ActorItemStack("minecraft:diamond_sword", 1, 12, "\"Blade\"",
                Map.of("minecraft:sharpness", 5, "minecraft:unbreaking", 3), "7",
                Map.of("minecraft:repair_cost", "3", "!minecraft:max_damage", ""));

        class_1799 stack = MinecraftItemStackCodec.decode(sword, lookup);

        assertEquals("Blade", stack.method_7964().getString());
        assertEquals(12, stack.<Integer>method_57824(class_9334.field_49629));
        assertEquals(null, stack.method_57824(class_9334.field_50072));
        // Equality of the whole record shows that every field, the component entries included,
        // comes back from encode unchanged.
        assertEquals(sword, MinecraftItemStackCodec.encode(stack, lookup));
    }

    @Test
    void emptyStacksAreEmptyBothWays() {
        // assertSame, not assertEquals: the shared EMPTY constants are returned themselves in both
        // directions.
        assertSame(ActorItemStack.EMPTY, MinecraftItemStackCodec.encode(class_1799.field_8037, lookup));
        assertSame(class_1799.field_8037, MinecraftItemStackCodec.decode(ActorItemStack.EMPTY, lookup));
        // An apple stack of count 1. After method_7934(1), encode returns a value equal to EMPTY.
        class_1799 used = MinecraftItemStackCodec.decode(new ActorItemStack("minecraft:apple", 1, 0, "", Map.of(), "", Map.of()), lookup);
        used.method_7934(1);
        assertEquals(ActorItemStack.EMPTY, MinecraftItemStackCodec.encode(used, lookup));
    }

    /** Damage 0 is the default of a damageable item, but a change of its own on any other item. */
    @Test
    void zeroDamageIsKeptOnlyWhereItIsAChange() {
        // Stone carries an explicit "minecraft:damage" of "0" and must keep it. The bow has no
        // such entry, and damage 0 must not add one on the way back.
        ActorItemStack stone = new ActorItemStack("minecraft:stone", 64, 0, "", Map.of(), "", Map.of("minecraft:damage", "0"));
        ActorItemStack bow = new ActorItemStack("minecraft:bow", 1, 0, "", Map.of(), "", Map.of());

        assertEquals(stone, MinecraftItemStackCodec.encode(MinecraftItemStackCodec.decode(stone, lookup), lookup));
        assertEquals(bow, MinecraftItemStackCodec.encode(MinecraftItemStackCodec.decode(bow, lookup), lookup));
    }

    @Test
    void unknownIdsFail() {
        // The first id names an unknown item and the second an unknown enchantment on a known
        // item. Both fail with the same exception type.
        assertThrows(IllegalArgumentException.class, () -> MinecraftItemStackCodec.decode(
                new ActorItemStack("othermod:gone", 1, 0, "", Map.of(), "", Map.of()), lookup));
        assertThrows(IllegalArgumentException.class, () -> MinecraftItemStackCodec.decode(
                new ActorItemStack("minecraft:bow", 1, 0, "", Map.of("othermod:curse", 1), "", Map.of()), lookup));
    }
}
