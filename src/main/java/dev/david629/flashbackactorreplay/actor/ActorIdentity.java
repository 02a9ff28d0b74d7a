package dev.david629.flashbackactorreplay.actor;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * Derives stable actor identity from project identity and an actor key.
 * The key is stripped and lower-cased before hashing.
 */
public final class ActorIdentity {
    private ActorIdentity() {}

    public static UUID stableUuid(UUID projectId, String actorKey) {
        Objects.requireNonNull(projectId, "projectId");
        Objects.requireNonNull(actorKey, "actorKey");
        // Locale.ROOT keeps lower-casing independent of the default locale; " Guard " and "guard"
        // give the same id.
        String canonicalKey = actorKey.strip().toLowerCase(Locale.ROOT);
        if (canonicalKey.isEmpty()) throw new IllegalArgumentException("actor key must not be blank");
        String seed = "flashback-actor-replay/actor/" + projectId + "/" + canonicalKey;
        // Name-based (type 3) UUID, so the same project and key always give the same id.
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }
}
