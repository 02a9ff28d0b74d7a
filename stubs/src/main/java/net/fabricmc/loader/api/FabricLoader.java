// Stand-in for Fabric Loader: the mods are the fabric.mod.json files on the class path, the game
// directory is the system property standin.gameDir (default "run").
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.api.metadata.ModMetadata;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Mods here come only from fabric.mod.json resources on the class path, with no dependency checks;
 * Fabric Loader also lists built-in mods such as minecraft and java, and checks dependencies.
 */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, Mod> mods = new LinkedHashMap<>();

    /** A mod found on the class path, with its whole fabric.mod.json. */
    public record Mod(String id, String version, JsonObject json) implements ModContainer, ModMetadata, Version {
        public ModMetadata getMetadata() { return this; }

        public String getId() { return id; }

        public Version getVersion() { return this; }

        public String getFriendlyString() { return version; }
    }

    private FabricLoader() {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = FabricLoader.class.getClassLoader();
            for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    mods.putIfAbsent(id, new Mod(id, json.get("version").getAsString(), json));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public List<Mod> getAllMods() {
        return new ArrayList<>(mods.values());
    }

    /** Makes each mod's entrypoint objects of this key, loaded by the game's class loader. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (Mod mod : mods.values()) {
            JsonObject declared = mod.json().getAsJsonObject("entrypoints");
            if (declared == null || !declared.has(key)) continue;
            // Each entry must be a plain class name, built through its no-argument constructor;
            // Fabric Loader also accepts object entries naming an adapter and Class::member
            // references.
            for (JsonElement name : declared.getAsJsonArray(key)) {
                try {
                    Class<?> entrypoint = Class.forName(name.getAsString(), true, Thread.currentThread().getContextClassLoader());
                    entrypoints.add(type.cast(entrypoint.getConstructor().newInstance()));
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Cannot create entrypoint " + name.getAsString() + " of " + mod.id(), exception);
                }
            }
        }
        return entrypoints;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }
}
