package dev.david629.flashbackactorreplay.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import net.fabricmc.loader.api.FabricLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Reads and writes {@code config/flashback_actor_replay.json}. Neither {@link #load()} nor
 * {@link #save(AddonConfig)} throws: failures are logged and the addon keeps running on the
 * settings held in memory.
 */
public final class AddonConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    // Also read by the export-mix thread (ffmpegPath).
    private volatile AddonConfig current = AddonConfig.defaults();

    public AddonConfigStore() {
        this(FabricLoader.getInstance().getConfigDir().resolve(FlashbackActorReplay.MOD_ID + ".json"));
    }

    AddonConfigStore(Path file) {
        this.file = file;
    }

    /** Reads the file; a missing or unreadable file gives the defaults. */
    public AddonConfig load() {
        AddonConfig loaded = AddonConfig.defaults();
        try {
            AddonConfig read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), AddonConfig.class);
            if (read != null) loaded = read;
        } catch (NoSuchFileException missing) {
            // First start: defaults, written on the first save.
        } catch (IOException | RuntimeException exception) {
            FlashbackActorReplay.LOGGER.warn("Unreadable addon config {}; using defaults", file, exception);
        }
        current = loaded;
        return loaded;
    }

    public AddonConfig current() {
        return current;
    }

    /** Keeps the config in memory at once, then writes it through a temporary file. */
    public void save(AddonConfig config) {
        current = config;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(temporary, GSON.toJson(config), StandardCharsets.UTF_8);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException exception) {
            FlashbackActorReplay.LOGGER.warn("Unable to save addon config {}", file, exception);
        }
    }
}
