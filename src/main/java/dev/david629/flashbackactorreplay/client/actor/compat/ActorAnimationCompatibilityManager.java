/*
 * Wraps optional animation-library integrations in a singleton that holds a fixed, ordered
 * provider list, initializes each provider once, and sends capture and playback only to providers
 * that are available, support the actor and are not disabled. A RuntimeException or LinkageError
 * from a provider disables it until resetReplaySession, with a warning logged only the first time
 * for each id. Capture keeps only MOD_ANIMATION events, up to 32 per call, and apply gives each
 * provider only the events whose payload provider entry equals its id. With the two built-in
 * providers, supports is false, so capture returns an empty list and apply calls neither.
 */
package dev.david629.flashbackactorreplay.client.actor.compat;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.ActorActionEvent;
import dev.david629.flashbackactorreplay.actor.ActorActionEventType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;

public final class ActorAnimationCompatibilityManager {
    /**
     * The cap counts events from all providers together; once it is reached, later providers are
     * not asked.
     */
    private static final int MAX_EVENTS_PER_TICK = 32;
    private static final ActorAnimationCompatibilityManager INSTANCE = new ActorAnimationCompatibilityManager(List.of(
            new PassiveLibraryProvider("geckolib", "geckolib"),
            new PassiveLibraryProvider("player_animator_passthrough", "player-animator")));

    private final List<Provider> providers;
    private final Set<String> disabled = new LinkedHashSet<>();
    private final Set<String> warned = new LinkedHashSet<>();
    private boolean initialized;

    /**
     * List.copyOf fixes the provider order, which sets the consultation order and which provider's
     * events fill the cap first.
     */
    ActorAnimationCompatibilityManager(final List<Provider> providers) {
        this.providers = List.copyOf(providers);
    }

    public static ActorAnimationCompatibilityManager instance() {
        return INSTANCE;
    }

    /**
     * The flag is set before the loop and is never cleared, so providers are initialized once,
     * even across resetReplaySession.
     */
    public synchronized void initialize() {
        if (this.initialized) {
            return;
        }
        this.initialized = true;
        for (final Provider provider : this.providers) {
            try {
                provider.initialize();
            } catch (final RuntimeException | LinkageError failure) {
                // Catching LinkageError as well stops a missing or mismatched library class from
                // escaping.
                disable(provider, "initialization", failure);
            }
        }
    }

    public synchronized List<ActorActionEvent> capture(final class_1657 actor) {
        initialize();
        final List<ActorActionEvent> captured = new ArrayList<>();
        for (final Provider provider : this.providers) {
            if (this.disabled.contains(provider.id())) {
                continue;
            }
            try {
                // The availability and support checks sit inside the try, so a failure in them
                // also disables the provider.
                if (!provider.available() || !provider.supports(actor)) {
                    continue;
                }
                for (final ActorActionEvent event : provider.capture(actor)) {
                    if (event.type() != ActorActionEventType.MOD_ANIMATION) {
                        continue;
                    }
                    captured.add(event);
                    // If the first provider yields 40 matching events, the first 32 are returned
                    // and no later provider runs.
                    if (captured.size() >= MAX_EVENTS_PER_TICK) {
                        return List.copyOf(captured);
                    }
                }
            } catch (final RuntimeException | LinkageError failure) {
                // Events captured before the failure stay in the result.
                disable(provider, "capture", failure);
            }
        }
        return List.copyOf(captured);
    }

    public synchronized void apply(final class_1657 actor, final List<ActorActionEvent> events) {
        initialize();
        for (final Provider provider : this.providers) {
            if (this.disabled.contains(provider.id())) {
                continue;
            }
            try {
                if (provider.available() && provider.supports(actor)) {
                    // equals is false for any value other than this id, including null, so a
                    // provider may be handed an empty list.
                    provider.apply(actor, events.stream()
                            .filter(event -> provider.id().equals(event.payload().get("provider")))
                            .toList());
                }
            } catch (final RuntimeException | LinkageError failure) {
                disable(provider, "playback", failure);
            }
        }
    }

    /**
     * Only the failure and warning records are cleared; availability stays as found when the
     * providers were first initialized.
     */
    public synchronized void resetReplaySession() {
        this.disabled.clear();
        this.warned.clear();
    }

    public synchronized Set<String> detectedLibraries() {
        initialize();
        final Set<String> detected = new LinkedHashSet<>();
        for (final Provider provider : this.providers) {
            if (provider.available()) {
                detected.add(provider.library());
            }
        }
        // Set.copyOf does not keep the insertion order collected above.
        return Set.copyOf(detected);
    }

    public synchronized Set<String> disabledProviders() {
        return Set.copyOf(this.disabled);
    }

    /**
     * Returns true in every case, whatever the provider state.
     */
    public boolean vanillaFallbackActive() {
        return true;
    }

    private void disable(final Provider provider, final String phase, final Throwable failure) {
        this.disabled.add(provider.id());
        // warned.add returns true only the first time, so repeated failures log once per id.
        if (this.warned.add(provider.id())) {
            FlashbackActorReplay.LOGGER.warn("Actor animation provider {} failed during {}; vanilla animation remains active",
                    provider.id(), phase, failure);
        }
    }

    interface Provider {
        String id();

        String library();

        default void initialize() { }

        boolean available();

        boolean supports(class_1657 actor);

        default List<ActorActionEvent> capture(final class_1657 actor) {
            return List.of();
        }

        default void apply(final class_1657 actor, final List<ActorActionEvent> events) { }
    }

    private static final class PassiveLibraryProvider implements Provider {
        private final String id;
        private final String modId;
        private boolean available;

        private PassiveLibraryProvider(final String id, final String modId) {
            this.id = id;
            this.modId = modId;
        }

        @Override
        public String id() {
            return this.id;
        }

        @Override
        public String library() {
            return this.modId;
        }

        @Override
        public void initialize() {
            // Until initialize runs, available stays false.
            this.available = FabricLoader.getInstance().isModLoaded(this.modId);
        }

        @Override
        public boolean available() {
            return this.available;
        }

        @Override
        public boolean supports(final class_1657 actor) {
            // Always false, so the manager never calls this provider's capture or apply.
            return false;
        }

    }
}
