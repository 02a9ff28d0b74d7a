/*
 * Tests that the addon config store keeps the menu's language across a fresh store on the same
 * file. It also checks that missing, malformed or wrongly typed JSON loads the defaults and resets
 * the in-memory copy, that fields left out of a file take their default values, and that a save to
 * a path that cannot be written still updates the in-memory config.
 */
package dev.david629.flashbackactorreplay.config;

import dev.david629.flashbackactorreplay.lang.AddonLanguage;
import dev.david629.flashbackactorreplay.lang.AddonLanguageManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AddonConfigStoreTest {
    /**
     * Each test gets its own empty directory, so files written by one test never reach another.
     */
    @TempDir Path dir;

    @Test
    void languageChosenInTheMenuSurvivesAReload() {
        // The config folder does not exist yet, so the reload below only succeeds if save creates
        // the parent directory.
        Path file = dir.resolve("config/flashback_actor_replay.json");
        AddonConfigStore store = new AddonConfigStore(file);
        // No file exists yet, so load gives the defaults, whose language shows English text.
        AddonLanguageManager language = new AddonLanguageManager(AddonLanguage.fromCode(store.load().language()));
        assertEquals("Language", language.text("flashback_actor_replay.menu.language"));

        // The Language menu's path (ActorReplayUi.renderLanguageChoice).
        language.setLanguage(AddonLanguage.SIMPLIFIED_CHINESE);
        // Saving from current() changes only the language and keeps every other field the store
        // holds.
        store.save(store.current().withLanguage(AddonLanguage.SIMPLIFIED_CHINESE.code()));

        // A new store has no in-memory state, so this reads what the first store wrote to the
        // file.
        AddonConfig reloaded = new AddonConfigStore(file).load();
        assertEquals(AddonLanguage.SIMPLIFIED_CHINESE, AddonLanguage.fromCode(reloaded.language()));
        assertEquals("语言", new AddonLanguageManager(AddonLanguage.fromCode(reloaded.language()))
                .text("flashback_actor_replay.menu.language"));
        // The reloaded record equals the saving store's own copy, so no field changed on the round
        // trip.
        assertEquals(store.current(), reloaded);
    }

    @Test
    void missingOrDamagedFileGivesDefaults() throws Exception {
        Path file = dir.resolve("flashback_actor_replay.json");
        AddonConfigStore store = new AddonConfigStore(file);
        assertEquals(AddonConfig.defaults(), store.load());
        // The four cases are a truncated object, an array, a JSON null and a field of the wrong
        // type.
        for (String damaged : new String[] {"{\"language\": \"zh_cn\", ", "[1, 2]", "null", "{\"timelineOpen\": {}}"}) {
            Files.writeString(file, damaged);
            // Saving a non-default config first makes current() differ from the defaults, so the
            // check on current() shows that a failed load also resets the in-memory config.
            store.save(AddonConfig.defaults().withTimelineOpen(true));
            Files.writeString(file, damaged);
            assertEquals(AddonConfig.defaults(), store.load(), damaged);
            assertEquals(AddonConfig.defaults(), store.current(), damaged);
        }
        // A hand-written file with fields left out keeps the defaults for those fields.
        Files.writeString(file, "{\"ffmpegPath\": \"/opt/ffmpeg\"}");
        assertEquals(new AddonConfig("en_us", false, "/opt/ffmpeg"), store.load());
    }

    @Test
    void unwritableLocationKeepsTheConfigInMemory() throws Exception {
        // A regular file named config sits where the directory must go, so save cannot write.
        Files.writeString(dir.resolve("config"), "a file where the directory should be");
        AddonConfigStore store = new AddonConfigStore(dir.resolve("config/flashback_actor_replay.json"));
        AddonConfig opened = AddonConfig.defaults().withTimelineOpen(true);
        store.save(opened);
        // Save does not throw here, and the in-memory config still takes the new value.
        assertEquals(opened, store.current());
    }
}
