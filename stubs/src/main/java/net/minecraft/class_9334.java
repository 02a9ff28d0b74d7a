// Stand-in for Minecraft 1.21.1's DataComponentTypes (class_9334): the data component types of the stand-in, saved as JSON.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public class class_9334 {
    private static final BiFunction<JsonElement, class_7225.class_7874, Integer> INT_READER = (json, lookup) -> {
        int value = json.getAsJsonPrimitive().getAsInt();
        if (value != json.getAsDouble()) throw new IllegalArgumentException("Not an integer: " + json);
        return value;
    };
    private static final Codec<Integer> INT = json(JsonPrimitive::new, INT_READER);

    /**
     * Damage, max damage and repair cost all use this plain integer codec, so negative and zero
     * values are accepted, where the game requires non-negative damage and repair cost and
     * positive max damage.
     */
    public static final class_9331<Integer> field_49629 = register("damage", INT);
    public static final class_9331<Integer> field_50072 = register("max_damage", INT);
    /**
     * Writes only the plain string of the name, so styles and structure are lost, and reads a bare
     * string or an object's text field, where the game's codec keeps the whole text component.
     */
    public static final class_9331<class_2561> field_49631 = register("custom_name", json(text -> new JsonPrimitive(text.getString()),
            (json, lookup) -> class_2561.method_43470(json.isJsonObject() ? json.getAsJsonObject().get("text").getAsString() : json.getAsString())));
    public static final class_9331<class_9280> field_49637 = register("custom_model_data",
            json(data -> new JsonPrimitive(data.comp_2382()), (json, lookup) -> new class_9280(INT_READER.apply(json, lookup))));
    public static final class_9331<class_9304> field_49633 = register("enchantments", json(class_9334::writeEnchantments, class_9334::readEnchantments));
    public static final class_9331<Integer> REPAIR_COST = register("repair_cost", INT);

    /** Stand-in: registers the types (the game's Bootstrap does this at start). */
    static void bootstrap() {
    }

    private static <T> class_9331<T> register(String id, Codec<T> codec) {
        class_9331<T> type = new class_9331<>() {
            @Override
            public Codec<T> method_57875() { return codec; }

            @Override
            public String toString() { return "minecraft:" + id; }
        };
        return ((class_2370<class_9331<?>>) class_7923.field_49658).register(id, type);
    }

    private static JsonElement writeEnchantments(class_9304 enchantments) {
        JsonObject json = new JsonObject();
        for (class_6880<class_1887> entry : enchantments.method_57534()) {
            json.addProperty(entry.method_40230().orElseThrow().method_29177().toString(), enchantments.method_57536(entry));
        }
        return json;
    }

    private static class_9304 readEnchantments(JsonElement json, class_7225.class_7874 lookup) {
        if (lookup == null) throw new IllegalArgumentException("Enchantments need registry ops");
        class_9304.class_9305 builder = new class_9304.class_9305(class_9304.field_49385);
        for (Map.Entry<String, JsonElement> level : json.getAsJsonObject().entrySet()) {
            class_5321<class_1887> key = class_5321.method_29179(class_7924.field_41265, class_2960.method_60654(level.getKey()));
            builder.method_57547(lookup.<class_1887>method_46762(class_7924.field_41265).method_46746(key)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown enchantment " + level.getKey())), INT_READER.apply(level.getValue(), lookup));
        }
        return builder.method_57549();
    }

    /** A codec between values and JSON; other formats are refused. */
    private static <A> Codec<A> json(Function<A, JsonElement> writer, BiFunction<JsonElement, class_7225.class_7874, A> reader) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                if (!isJson(ops)) return DataResult.error("The stand-in codecs know JSON only");
                return DataResult.success((T) writer.apply(input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                if (!isJson(ops)) return DataResult.error("The stand-in codecs know JSON only");
                try {
                    return DataResult.success(reader.apply((JsonElement) input, ops instanceof class_6903<?> registryOps ? registryOps.lookup() : null));
                } catch (RuntimeException exception) {
                    return DataResult.error("Cannot read " + input + ": " + exception.getMessage());
                }
            }
        };
    }

    private static boolean isJson(DynamicOps<?> ops) { return (ops instanceof class_6903<?> registryOps ? registryOps.delegate() : ops) instanceof JsonOps; }
}
