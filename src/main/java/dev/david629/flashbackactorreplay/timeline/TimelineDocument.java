/*
 * Immutable list of clips with unique IDs, in insertion order. Commands read clips through
 * requireClip and build new documents with replace, replaceWithTwo or remove. Each copies the
 * list, edits the copy at the clip's index and passes it through the constructor, so every edit
 * result is checked for duplicate IDs.
 */
package dev.david629.flashbackactorreplay.timeline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Immutable ordered collection of clips. */
public record TimelineDocument(List<TimelineClip> clips) {
    public TimelineDocument {
        // Stores an unmodifiable copy, so later changes to the caller's list don't reach the
        // document.
        clips = List.copyOf(Objects.requireNonNull(clips, "clips"));
        Set<UUID> ids = new HashSet<>();
        for (TimelineClip clip : clips) {
            if (clip == null) {
                throw new TimelineEditException("Timeline contains a null clip");
            }
            // HashSet.add returns false for an ID already seen, so any duplicate fails
            // construction.
            if (!ids.add(clip.clipId())) {
                throw new TimelineEditException("Duplicate clip UUID: " + clip.clipId());
            }
        }
    }

    public static TimelineDocument empty() {
        return new TimelineDocument(List.of());
    }

    public Optional<TimelineClip> find(UUID clipId) {
        Objects.requireNonNull(clipId, "clipId");
        return clips.stream().filter(clip -> clip.clipId().equals(clipId)).findFirst();
    }

    public List<ActorClip> actorClips() {
        return clips.stream()
                .filter(ActorClip.class::isInstance)
                .map(ActorClip.class::cast)
                .toList();
    }

    public List<ActorPresenceTimelineClip> actorPresenceClips() {
        return clips.stream()
                .filter(ActorPresenceTimelineClip.class::isInstance)
                .map(ActorPresenceTimelineClip.class::cast)
                .toList();
    }

    public List<AudioClip> audioClips() {
        return clips.stream()
                .filter(AudioClip.class::isInstance)
                .map(AudioClip.class::cast)
                .toList();
    }

    /**
     * Like find, but throws TimelineEditException for an unknown ID, so commands fail with one
     * exception type.
     */
    TimelineClip requireClip(UUID clipId) {
        return find(clipId)
                .orElseThrow(() -> new TimelineEditException("Unknown clip UUID: " + clipId));
    }

    TimelineDocument replace(TimelineClip replacement) {
        ArrayList<TimelineClip> changed = new ArrayList<>(clips);
        // The replacement's own ID picks the slot, so this cannot change a clip's ID.
        int index = indexOf(replacement.clipId());
        changed.set(index, replacement);
        return new TimelineDocument(changed);
    }

    TimelineDocument replaceWithTwo(UUID originalId, TimelineClip left, TimelineClip right) {
        if (left.clipId().equals(right.clipId())) {
            throw new TimelineEditException("Split clips must have different UUIDs");
        }
        // Lets the right half take the original ID, since that clip is being replaced, but rejects
        // any other ID already present.
        if (find(right.clipId()).isPresent() && !right.clipId().equals(originalId)) {
            throw new TimelineEditException("Split target UUID already exists: " + right.clipId());
        }
        ArrayList<TimelineClip> changed = new ArrayList<>(clips);
        int index = indexOf(originalId);
        changed.set(index, left);
        changed.add(index + 1, right);
        return new TimelineDocument(changed);
    }

    TimelineDocument remove(UUID clipId) {
        ArrayList<TimelineClip> changed = new ArrayList<>(clips);
        changed.remove(indexOf(clipId));
        return new TimelineDocument(changed);
    }

    /**
     * Throws instead of returning -1, so replace, replaceWithTwo and remove fail on an unknown ID
     * rather than indexing out of range.
     */
    private int indexOf(UUID clipId) {
        for (int index = 0; index < clips.size(); index++) {
            if (clips.get(index).clipId().equals(clipId)) {
                return index;
            }
        }
        throw new TimelineEditException("Unknown clip UUID: " + clipId);
    }
}
