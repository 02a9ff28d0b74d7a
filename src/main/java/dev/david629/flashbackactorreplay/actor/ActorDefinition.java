/*
 * An immutable description of one actor: id, display name, skin, starting transform, presence and
 * action clips, and visibility and export flags. The constructor copies both clip lists and
 * rejects any clip that names a different actor, so consumers such as ActorTrack can rely on
 * consistent ownership. createStable builds a new actor with no clips and both flags set.
 */
package dev.david629.flashbackactorreplay.actor;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Authoring model for one actor. */
public record ActorDefinition(
        UUID id,
        String name,
        String skinReference,
        ActorTransform initialTransform,
        List<ActorPresenceClip> presenceClips,
        List<ActorActionClip> actionClips,
        boolean visible,
        boolean includedInExport) {
    public ActorDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(skinReference, "skinReference");
        Objects.requireNonNull(initialTransform, "initialTransform");
        if (name.isBlank()) throw new IllegalArgumentException("actor name must not be blank");
        presenceClips = List.copyOf(Objects.requireNonNull(presenceClips, "presenceClips"));
        actionClips = List.copyOf(Objects.requireNonNull(actionClips, "actionClips"));
        // A clip taken from another actor fails here, so moving a clip to this actor means
        // rebuilding it with this actor's id.
        if (presenceClips.stream().anyMatch(clip -> !clip.actorId().equals(id))
                || actionClips.stream().anyMatch(clip -> !clip.actorId().equals(id))) {
            throw new IllegalArgumentException("every clip must belong to this actor");
        }
    }

    /** Creates a visible, exported actor whose id is derived from the project and actor key. */
    public static ActorDefinition createStable(UUID projectId, String actorKey,
            String name, String skinReference, ActorTransform initialTransform) {
        // Because the key is stripped and lower-cased before hashing, the same project with " Hero
        // " or "hero" gives the same id every time.
        return new ActorDefinition(ActorIdentity.stableUuid(projectId, actorKey), name,
                skinReference, initialTransform, List.of(), List.of(), true, true);
    }
}
