package dev.david629.flashbackactorreplay.lang;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import dev.david629.flashbackactorreplay.FlashbackActorReplay;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * The addon's texts, independent of Minecraft's language setting. They come from the same
 * {@code assets/flashback_actor_replay/lang/<code>.json} files Minecraft reads for the key bindings.
 */
public final class AddonLanguageManager {
    private final Map<AddonLanguage, Map<String, String>> tables = new EnumMap<>(AddonLanguage.class);
    private volatile AddonLanguage language;

    public AddonLanguageManager(AddonLanguage language) {
        for (AddonLanguage each : AddonLanguage.values()) tables.put(each, load(each));
        this.language = language;
    }

    public AddonLanguage language() {
        return language;
    }

    public void setLanguage(AddonLanguage language) {
        this.language = language;
    }

    /**
     * The text for the key in the current language, else in English, else the key itself, with
     * {@code %s} placeholders filled from the arguments in order. Never null, never throws.
     */
    public String text(String key, Object... args) {
        String pattern = tables.get(language).get(key);
        if (pattern == null) pattern = tables.get(AddonLanguage.ENGLISH).getOrDefault(key, String.valueOf(key));
        if (args == null || args.length == 0) return pattern;
        try {
            return String.format(Locale.ROOT, pattern, args);
        } catch (IllegalFormatException exception) {
            return pattern;
        }
    }

    private static Map<String, String> load(AddonLanguage language) {
        Map<String, String> table = new HashMap<>();
        String resource = "/assets/" + FlashbackActorReplay.MOD_ID + "/lang/" + language.code() + ".json";
        try (InputStream stream = AddonLanguageManager.class.getResourceAsStream(resource)) {
            if (stream == null) throw new IllegalStateException("missing resource " + resource);
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) table.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception exception) {
            FlashbackActorReplay.LOGGER.warn("Unable to load addon texts {}", resource, exception);
        }
        return table;
    }
}
