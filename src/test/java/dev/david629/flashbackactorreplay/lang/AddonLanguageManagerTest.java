/*
 * Checks the two bundled language tables against the keys the main sources use, and checks the
 * manager's formatting. The first test scans the source text for quoted keys and expands the
 * marker prefix into one key per marker type. Both tables must hold exactly that key set with
 * matching placeholder counts, and every Chinese text must contain Han characters unless its key
 * ends in ".english". The second test covers ordered arguments, the fallbacks for too few
 * arguments or an unknown key, and the parsing of language codes.
 */
package dev.david629.flashbackactorreplay.lang;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;
import org.junit.jupiter.api.Test;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AddonLanguageManagerTest {
    /**
     * The closing quote is optional, so a key built by concatenation is still caught as its quoted
     * prefix; only lowercase letters, underscores and dots are matched, so a key with digits or
     * capitals would be cut short.
     */
    private static final Pattern KEY = Pattern.compile("\"(flashback_actor_replay\\.[a-z_.]+)\"?");

    @Test
    void everyKeyTheCodeUsesHasATextInBothLanguages() throws Exception {
        Set<String> keys = new TreeSet<>();
        // The path is relative, so the test must run with the project root as its working
        // directory.
        try (Stream<Path> sources = Files.walk(Path.of("src/main/java"))) {
            for (Path source : sources.filter(path -> path.toString().endsWith(".java")).toList()) {
                Matcher matcher = KEY.matcher(Files.readString(source));
                while (matcher.find()) keys.add(matcher.group(1));
            }
        }
        // "flashback_actor_replay.marker." + type.name().toLowerCase(Locale.ROOT)
        assertTrue(keys.remove("flashback_actor_replay.marker."));
        for (AutomaticMarkerType type : AutomaticMarkerType.values()) {
            keys.add("flashback_actor_replay.marker." + type.name().toLowerCase(Locale.ROOT));
        }
        JsonObject english = table(AddonLanguage.ENGLISH);
        JsonObject chinese = table(AddonLanguage.SIMPLIFIED_CHINESE);
        // Comparing whole sets fails both on a key with no text and on a table entry no code uses.
        assertEquals(keys, english.keySet());
        assertEquals(keys, chinese.keySet());
        for (String key : keys) {
            String zh = chinese.get(key).getAsString();
            assertEquals(placeholders(english.get(key).getAsString()), placeholders(zh), key);
            // Keys ending in ".english" are exempt from the Han check.
            assertTrue(key.endsWith(".english") || zh.codePoints()
                    .anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN), "untranslated " + key);
        }
    }

    @Test
    void argumentsFillInOrderAndFaultsFallBack() {
        // Surrounding spaces and upper case still select Simplified Chinese.
        AddonLanguageManager language = new AddonLanguageManager(AddonLanguage.fromCode(" ZH_CN "));
        assertEquals("录制中：按 F6 暂停，按 B 结束",
                language.text("flashback_actor_replay.record.recording", "F6", "B"));
        assertEquals("已导入 3 个音频文件", language.text("flashback_actor_replay.audio.imported", 3));
        // Too few arguments: the pattern itself; unknown key: the key itself.
        assertEquals("录制中：按 %s 暂停，按 %s 结束", language.text("flashback_actor_replay.record.recording", "F6"));
        assertEquals("no.such.key", language.text("no.such.key", 1));
        // Both a null code and an unknown code fall back to English.
        assertEquals(AddonLanguage.ENGLISH, AddonLanguage.fromCode(null));
        assertEquals(AddonLanguage.ENGLISH, AddonLanguage.fromCode("fr_fr"));
    }

    private static JsonObject table(AddonLanguage language) throws Exception {
        // The table is read from the classpath by language code and decoded as UTF-8, so the
        // Chinese text survives.
        try (var reader = new InputStreamReader(AddonLanguageManagerTest.class.getResourceAsStream(
                "/assets/flashback_actor_replay/lang/" + language.code() + ".json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static long placeholders(String text) {
        // Counts both %s and the positional form %1$s, e.g. two for the recording pattern; other
        // conversions are not counted.
        return Pattern.compile("%(\\d+\\$)?s").matcher(text).results().count();
    }
}
