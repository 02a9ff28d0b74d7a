/*
 * Timeline view of a single actor: a titled track holding that actor's presence and action clips.
 * It is normally built from a project actor's definition through from, and both lists are copied
 * on construction.
 */
package dev.david629.flashbackactorreplay.actor;

import dev.david629.flashbackactorreplay.project.ProjectActor;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A timeline track for exactly one actor. */
public record ActorTrack(
        UUID actorId,
        String title,
        List<ActorPresenceClip> presenceClips,
        List<ActorActionClip> actionClips) {
    public ActorTrack {
        Objects.requireNonNull(actorId, "actorId");
        if (title == null || title.isBlank()) {
            throw new IllegalArgumentException("track title must not be blank");
        }
        presenceClips = List.copyOf(Objects.requireNonNull(presenceClips, "presenceClips"));
        actionClips = List.copyOf(Objects.requireNonNull(actionClips, "actionClips"));
        // Only action clips are compared with the track's actor id here.
        if (actionClips.stream().anyMatch(clip -> !actorId.equals(clip.actorId()))) {
            throw new IllegalArgumentException(
                    "every action clip must belong to the track actor");
        }
    }

    /** Builds a track from a project actor's definition. */
    public static ActorTrack from(ProjectActor actor) {
        Objects.requireNonNull(actor, "actor");
        ActorDefinition definition = actor.definition();
        // The definition's name becomes the title, and it already passes the blank check because
        // ActorDefinition rejects blank names.
        return new ActorTrack(definition.id(), definition.name(),
                definition.presenceClips(), definition.actionClips());
    }
}
