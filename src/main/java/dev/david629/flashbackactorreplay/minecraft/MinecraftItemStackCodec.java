package dev.david629.flashbackactorreplay.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.david629.flashbackactorreplay.actor.ActorItemStack;

import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9304;
import net.minecraft.class_9331;
import net.minecraft.class_9334;

/**
 * Converts between item stacks and {@link ActorItemStack} snapshots. Only the stack's component
 * changes (what differs from the item's defaults) are stored, each as the JSON its component codec
 * writes. Damage above 0, the custom name, custom model data and enchantments that hold nothing but
 * levels are lifted into their own fields; every other change, removals included ("!" + id with an
 * empty value), stays in dataComponents. decode applies dataComponents first and the lifted fields
 * after, so {@code encode(decode(a))} gives back {@code a} for every snapshot encode made.
 * Failures are unchecked exceptions.
 */
public final class MinecraftItemStackCodec {
    private static final String REMOVED = "!";
    private static final int MAX_TEXT = 8192;
    private static final int MAX_COMPONENT = 262_144;

    private MinecraftItemStackCodec() {
    }

    public static ActorItemStack encode(class_1799 stack, class_7225.class_7874 lookup) {
        if (stack == null || stack.method_7960()) return ActorItemStack.EMPTY;
        DynamicOps<JsonElement> ops = lookup.method_57093(JsonOps.INSTANCE);
        int damage = 0;
        String customName = "";
        String customModelData = "";
        Map<String, Integer> enchantments = new TreeMap<>();
        Map<String, String> dataComponents = new TreeMap<>();
        for (Map.Entry<class_9331<?>, Optional<?>> change : stack.method_57380().method_57846()) {
            class_9331<?> type = change.getKey();
            class_2960 id = class_7923.field_49658.method_10221(type);
            // Types without an id or a codec are never saved by the game either.
            if (id == null || type.method_57875() == null) continue;
            if (change.getValue().isEmpty()) {
                dataComponents.put(REMOVED + id, "");
                continue;
            }
            Object value = change.getValue().get();
            if (type == class_9334.field_49629 && (Integer) value > 0) damage = (Integer) value;
            else if (type == class_9334.field_49631) customName = json(type, value, ops);
            else if (type == class_9334.field_49637) customModelData = json(type, value, ops);
            else if (type != class_9334.field_49633 || !levelsOnly((class_9304) value, enchantments)) dataComponents.put(id.toString(), json(type, value, ops));
        }
        ActorItemStack result = new ActorItemStack(class_7923.field_41178.method_10221(stack.method_7909()).toString(), stack.method_7947(),
                damage, customName, enchantments, customModelData, dataComponents);
        checkLimits(result);
        return result;
    }

    public static class_1799 decode(ActorItemStack snapshot, class_7225.class_7874 lookup) {
        if (snapshot.isEmpty()) return class_1799.field_8037;
        DynamicOps<JsonElement> ops = lookup.method_57093(JsonOps.INSTANCE);
        class_6880<class_1792> item = entry(lookup, class_7924.field_41197, snapshot.itemId(), "item");
        class_1799 stack = new class_1799(item, snapshot.count());
        for (Map.Entry<String, String> component : snapshot.dataComponents().entrySet()) {
            boolean removed = component.getKey().startsWith(REMOVED);
            class_9331<?> type = componentType(removed ? component.getKey().substring(REMOVED.length()) : component.getKey());
            if (removed) stack.method_57381(type);
            else set(stack, type, component.getValue(), ops);
        }
        if (snapshot.damage() > 0) stack.method_57379(class_9334.field_49629, snapshot.damage());
        if (!snapshot.customName().isEmpty()) set(stack, class_9334.field_49631, snapshot.customName(), ops);
        if (!snapshot.customModelData().isEmpty()) set(stack, class_9334.field_49637, snapshot.customModelData(), ops);
        if (!snapshot.enchantments().isEmpty()) {
            class_9304.class_9305 builder = new class_9304.class_9305(class_9304.field_49385);
            for (Map.Entry<String, Integer> level : new TreeMap<>(snapshot.enchantments()).entrySet()) {
                builder.method_57547(entry(lookup, class_7924.field_41265, level.getKey(), "enchantment"), level.getValue());
            }
            stack.method_57379(class_9334.field_49633, builder.method_57549());
        }
        return stack;
    }

    /**
     * Lifts enchantment levels only when rebuilding the component from them gives the same
     * component; anything more (or an enchantment without an id) keeps the whole component in
     * dataComponents.
     */
    private static boolean levelsOnly(class_9304 component, Map<String, Integer> into) {
        Map<String, Integer> levels = new TreeMap<>();
        class_9304.class_9305 rebuilt = new class_9304.class_9305(class_9304.field_49385);
        for (class_6880<class_1887> enchantment : component.method_57534()) {
            Optional<class_5321<class_1887>> key = enchantment.method_40230();
            if (key.isEmpty()) return false;
            int level = component.method_57536(enchantment);
            levels.put(key.get().method_29177().toString(), level);
            rebuilt.method_57547(enchantment, level);
        }
        if (levels.isEmpty() || !rebuilt.method_57549().equals(component)) return false;
        into.putAll(levels);
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T> String json(class_9331<T> type, Object value, DynamicOps<JsonElement> ops) {
        return type.method_57875().encodeStart(ops, (T) value).result()
                .orElseThrow(() -> new IllegalArgumentException("Cannot encode component " + type))
                .toString();
    }

    private static <T> void set(class_1799 stack, class_9331<T> type, String json, DynamicOps<JsonElement> ops) {
        Codec<T> codec = type.method_57875();
        if (codec == null) throw new IllegalArgumentException("Component " + type + " is not saved");
        T value = codec.parse(ops, JsonParser.parseString(json)).result()
                .orElseThrow(() -> new IllegalArgumentException("Cannot decode component " + type + " from " + json));
        stack.method_57379(type, value);
    }

    private static class_9331<?> componentType(String id) {
        class_9331<?> type = class_7923.field_49658.method_10223(class_2960.method_60654(id));
        if (type == null) throw new IllegalArgumentException("Unknown component " + id);
        return type;
    }

    private static <T> class_6880<T> entry(class_7225.class_7874 lookup, class_5321<? extends net.minecraft.class_2378<? extends T>> registry,
            String id, String kind) {
        class_7225.class_7226<T> entries = lookup.method_46762(registry);
        @SuppressWarnings("unchecked")
        class_5321<T> key = class_5321.method_29179((class_5321<net.minecraft.class_2378<T>>) registry, class_2960.method_60654(id));
        return entries.method_46746(key).orElseThrow(() -> new IllegalArgumentException("Unknown " + kind + " " + id));
    }

    /**
     * The project file refuses longer texts or NUL characters, and one refused stack would stop
     * the whole project from saving, so such a stack fails here instead.
     */
    private static void checkLimits(ActorItemStack stack) {
        if (stack.count() > 99_999 || tooLong(stack.customName(), 1024) || tooLong(stack.customModelData(), MAX_TEXT)
                || stack.enchantments().size() > 4096 || stack.dataComponents().size() > 4096
                || stack.dataComponents().entrySet().stream().anyMatch(entry -> tooLong(entry.getKey(), 256) || tooLong(entry.getValue(), MAX_COMPONENT))) {
            throw new IllegalArgumentException("Item stack is too large for the project file: " + stack.itemId());
        }
    }

    private static boolean tooLong(String text, int limit) { return text.length() > limit || text.indexOf('\0') >= 0; }
}
