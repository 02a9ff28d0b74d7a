// Stand-in for Fabric Loader's launcher (Knot): applies the mixins of every mod's mixin configs to the
// game and mod classes with the Mixin library and MixinExtras, then starts the stand-in game in that
// class loader. It names no game or mod type, so that none is loaded untransformed.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

public final class Knot {
    /** The stand-in game's main class, run inside the transforming class loader. */
    public static final String GAME_MAIN = "net.minecraft.client.main.Main";
    private static KnotClassLoader gameLoader;

    private Knot() {}

    public static void main(String[] args) throws Throwable {
        try {
            Class.forName(GAME_MAIN, true, gameLoader()).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    /** Boots Mixin once per JVM and returns the class loader that applies the mods' mixins. */
    public static synchronized ClassLoader gameLoader() {
        if (gameLoader != null) return gameLoader;
        System.setProperty("mixin.service", KnotMixinService.class.getName());
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (FabricLoader.Mod mod : FabricLoader.getInstance().getAllMods()) {
            JsonObject json = mod.json();
            if (!json.has("mixins")) continue;
            for (JsonElement config : json.getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        KnotMixinService.enterDefaultPhase();
        gameLoader = new KnotClassLoader(Knot.class.getClassLoader(), KnotMixinService.createTransformer());
        MixinExtrasBootstrap.init();
        Thread.currentThread().setContextClassLoader(gameLoader);
        return gameLoader;
    }

    /** Runs a Callable class (a scenario that drives the game) inside the game's class loader. */
    public static Object runInGame(String callableClassName) throws Exception {
        ClassLoader loader = gameLoader();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Callable<?> scenario = (Callable<?>) Class.forName(callableClassName, true, loader).getConstructor().newInstance();
            return scenario.call();
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
