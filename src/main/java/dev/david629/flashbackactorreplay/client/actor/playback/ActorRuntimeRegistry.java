/*
 * Keeps the PlaybackActorHandle objects for one bound replay session and level, keyed by
 * ActorRuntimeKey in insertion order. rebindLevel (or onReplayWorldRecreated) must run first: it
 * empties the map and records the session, the level and that level's dimension string, which
 * every key then embeds. register checks each handle against that binding. Lookups and unregister
 * return null while unbound, and clearSession drops both the entries and the binding.
 * findByActorUuid returns an ActorRuntimeSnapshot instead of the handle.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_638;

/** Tracks playback actor handles for the currently bound replay session and level. */
public final class ActorRuntimeRegistry {
    private final Map<ActorRuntimeKey, PlaybackActorHandle> entries = new LinkedHashMap<>();
    private UUID replaySessionId;
    private String dimension;
    private class_638 level;

    public void rebindLevel(UUID sessionId, class_638 currentLevel) {
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(currentLevel, "currentLevel");
        // Clearing first means handles from an earlier binding never survive a rebind, even when
        // the same session id is passed again.
        entries.clear();
        replaySessionId = sessionId;
        // Derived from the level through method_27983 and method_29177 and stored separately, so
        // matches can compare it as well as the level reference.
        dimension = currentLevel.method_27983().method_29177().toString();
        level = currentLevel;
    }

    public void onReplayWorldRecreated(UUID sessionId, class_638 currentLevel) {
        rebindLevel(sessionId, currentLevel);
    }

    public boolean matches(UUID sessionId, class_638 currentLevel) {
        // All three must agree: an equal session id, the very same level instance by reference,
        // and an equal dimension string read from that level now.
        return Objects.equals(replaySessionId, sessionId) && level == currentLevel && Objects.equals(dimension, currentLevel.method_27983().method_29177().toString());
    }

    void register(PlaybackActorHandle handle) {
        requireBound();
        Objects.requireNonNull(handle, "handle");
        // The entity's method_5667 value must equal actorId, and its method_37908 result must be
        // the bound level by reference, before anything is stored.
        if (!handle.actorId.equals(handle.entity.method_5667())) throw new IllegalStateException("Runtime entity UUID does not match actor UUID");
        if (handle.entity.method_37908() != level) throw new IllegalStateException("Runtime entity belongs to a different replay level");
        ActorRuntimeKey key = key(handle.actorId);
        // putIfAbsent keeps an existing entry. Registering the same handle twice is accepted,
        // while a different handle under the same actor UUID throws and leaves the first in place.
        PlaybackActorHandle previous = entries.putIfAbsent(key, handle);
        if (previous != null && previous != handle) throw new IllegalStateException("Actor runtime UUID is already registered");
    }

    PlaybackActorHandle unregister(UUID actorId) {
        // Without a session and dimension no key can be built, so this returns null instead of
        // throwing.
        if (replaySessionId == null || dimension == null) return null;
        PlaybackActorHandle removed = entries.remove(key(actorId));
        // Marks the removed handle REMOVED, so a snapshot taken from a retained reference reports
        // that state.
        if (removed != null) removed.state = ActorRuntimeState.REMOVED;
        return removed;
    }

    PlaybackActorHandle handle(UUID actorId) {
        return replaySessionId == null || dimension == null ? null : entries.get(key(actorId));
    }

    Collection<PlaybackActorHandle> handles() {
        // Returns a copy, so callers can iterate while register or unregister changes the map.
        return List.copyOf(entries.values());
    }

    public Set<UUID> actorIds() {
        // Keys within one binding differ only by actorId, because rebindLevel clears the map, so
        // this set has one entry per handle.
        return entries.keySet().stream().map(ActorRuntimeKey::actorId).collect(Collectors.toUnmodifiableSet());
    }

    public Optional<ActorRuntimeSnapshot> findByActorUuid(UUID actorId) {
        PlaybackActorHandle handle = handle(Objects.requireNonNull(actorId, "actorId"));
        // Passes true for registryRegistered because the handle was just found in this registry.
        return handle == null || level == null ? Optional.empty() : Optional.of(ActorRuntimeSnapshot.capture(replaySessionId, level, handle, true));
    }

    public Optional<UUID> replaySessionId() {
        return Optional.ofNullable(replaySessionId);
    }

    public Optional<String> dimension() {
        return Optional.ofNullable(dimension);
    }

    public boolean isBoundTo(class_638 currentLevel) {
        return level == currentLevel;
    }

    public void clearSession() {
        entries.clear();
        replaySessionId = null;
        dimension = null;
        level = null;
    }

    private ActorRuntimeKey key(UUID actorId) {
        return new ActorRuntimeKey(replaySessionId, dimension, Objects.requireNonNull(actorId, "actorId"));
    }

    private void requireBound() {
        if (replaySessionId == null || dimension == null || level == null) throw new IllegalStateException("Actor runtime registry is not bound to a replay level");
    }


}
