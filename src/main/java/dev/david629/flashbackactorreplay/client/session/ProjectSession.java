/*
 * Keeps one .farp sidecar project beside an opened replay file and writes each edit to disk as it
 * is made. openReplay works out the sidecar path and loads the file if it exists. Each mutator
 * builds a new FarpProject from copied lists and passes it to commit, which saves first and then
 * records history; if the save fails, commit restores the previous in-memory project. The project
 * is created lazily by ensureProject, so it can exist in memory unsaved until the first commit.
 * Undo and redo hold whole-project snapshots, and status plus diagnostic report the last load or
 * save outcome.
 */
package dev.david629.flashbackactorreplay.client.session;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorIdentity;
import dev.david629.flashbackactorreplay.actor.ActorPresenceClip;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.TickRange;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.io.FileSha256;
import dev.david629.flashbackactorreplay.marker.AutomaticMarker;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import dev.david629.flashbackactorreplay.project.AssetPath;
import dev.david629.flashbackactorreplay.project.AudioAsset;
import dev.david629.flashbackactorreplay.project.FarpFormatException;
import dev.david629.flashbackactorreplay.project.FarpProject;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.project.ProjectSettings;
import dev.david629.flashbackactorreplay.project.ReplayReference;
import dev.david629.flashbackactorreplay.project.SkinReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_310;

/** Loads, creates, mutates, and saves exactly one sidecar actor project. */
public final class ProjectSession {
    /**
     * Cap on the snapshots kept in each of the undo and redo deques; trimHistory drops the oldest
     * entries beyond it.
     */
    private static final int MAX_HISTORY = 256;

    /**
     * NONE means no replay is open; READY follows a successful load or save, or a replay with no
     * sidecar yet; CORRUPT marks a sidecar that failed to parse and stops ensureProject from
     * replacing it; FAILED follows a save that raised FarpFormatException.
     */
    public enum Status { NONE, READY, CORRUPT, FAILED }

    /**
     * Accepts exactly 64 hex digits in either case; addAudio lowercases a match before storing it.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");

    private final FarpProjectStore store = new FarpProjectStore();
    private Path replayPath;
    private Path projectPath;
    /**
     * Null until a sidecar loads or ensureProject creates one; every mutator except the creating
     * ones throws while it is null.
     */
    private FarpProject project;
    /**
     * Newest snapshot sits at the head (addFirst, pollFirst, peekFirst). undo holds the state
     * before each commit, and redo holds states undone since the last commit, which clears it.
     */
    private final Deque<FarpProject> undo = new ArrayDeque<>();
    private final Deque<FarpProject> redo = new ArrayDeque<>();
    private Status status = Status.NONE;
    private String diagnostic = "No replay is open";

    /**
     * All per-replay state is reset before the disk is read, so history from a previous replay
     * never carries over. A damaged sidecar sets CORRUPT, leaves project null and is left
     * unchanged on disk.
     */
    public void openReplay(Path replay) {
        replayPath = replay.toAbsolutePath().normalize();
        projectPath = sidecarPath(replayPath);
        project = null;
        undo.clear();
        redo.clear();
        status = Status.READY;
        diagnostic = "No .farp project exists yet";
        // A missing sidecar is not an error: status stays READY and the project is created only
        // when an actor or audio clip is first added.
        if (!Files.isRegularFile(projectPath)) return;
        try {
            project = store.loadForReplay(projectPath, replayPath);
            status = Status.READY;
            diagnostic = "Project loaded";
        } catch (FarpFormatException exception) {
            status = Status.CORRUPT;
            diagnostic = exception.reason() + ": " + exception.getMessage();
            FlashbackActorReplay.LOGGER.warn("Damaged .farp ignored; official replay remains available: {}", projectPath, exception);
        }
    }

    /**
     * Returns the session to the same state a new instance starts in.
     */
    public void closeReplay() {
        replayPath = null; projectPath = null; project = null; undo.clear(); redo.clear();
        status = Status.NONE; diagnostic = "No replay is open";
    }

    public Optional<Path> replayPath() { return Optional.ofNullable(replayPath); }
    public Optional<FarpProject> project() { return Optional.ofNullable(project); }
    public Optional<Path> projectPath() { return Optional.ofNullable(projectPath); }
    public Status status() { return status; }
    public String diagnostic() { return diagnostic; }

    /**
     * Returns an empty list rather than failing when no project exists.
     */
    public List<ProjectActor> actors() { return project == null ? List.of() : project.actors(); }

    public ProjectActor addActor(class_310 client, int currentTick, int totalTicks) throws IOException {
        return addActor(client, currentTick, totalTicks, "Actor");
    }

    /**
     * The prepared actor becomes part of the project and the file only through commitActor.
     */
    public ProjectActor addActor(class_310 client, int currentTick, int totalTicks,
            String localizedNamePrefix) throws IOException {
        ProjectActor actor = prepareActor(client, currentTick, totalTicks, localizedNamePrefix);
        commitActor(actor);
        return actor;
    }

    /** Builds one actor clip from the current observer without adding it to the project. */
    public ProjectActor prepareActor(class_310 client, int currentTick, int totalTicks, String localizedNamePrefix) throws IOException {
        // This may create the in-memory project and hash the replay file without saving anything;
        // the file is first written by the next commit.
        ensureProject();
        class_1297 source = client.field_1724;
        // The position and both angles copied into the transform come from this entity, so no
        // actor can be built without it.
        if (source == null) throw new IOException("No replay observer is available");

        // Example: if actors with the actor-1 and actor-3 ids exist, index 1 is taken and index 2
        // is free, so the new actor gets the actor-2 UUID and the name "Actor 2". The id is
        // derived from the project id and the index.
        int index = 1;
        UUID actorId;
        // Picks the first stable per-project actor UUID not already in use.
        while (true) {
            UUID candidate = ActorIdentity.stableUuid(project.projectId(), "actor-" + index);
            if (project.actors().stream().noneMatch(existing -> existing.definition().id().equals(candidate))) {
                actorId = candidate;
                break;
            }
            index++;
        }
        // A null or blank prefix falls back to "Actor"; any other prefix is stripped of
        // surrounding whitespace.
        String prefix = localizedNamePrefix == null || localizedNamePrefix.isBlank()
                ? "Actor"
                : localizedNamePrefix.strip();
        String name = prefix + " " + index;
        // The clip starts at the current tick, clamped to 0, and ends one past totalTicks, but is
        // always at least one tick long. Example: tick 50 with 100 total gives start 50, end 101;
        // tick 200 gives end max(201, 101) = 201. The 1L keeps totalTicks + 1 from overflowing
        // int.
        long start = Math.max(0, currentTick);
        long end = Math.max(start + 1, totalTicks + 1L);
        ActorTransform transform = new ActorTransform(
                new ActorVec3(source.method_23317(), source.method_23318(), source.method_23321()),
                source.method_36454(), source.method_36455());
        String profileReference = "profile:" + actorId;
        ActorDefinition definition = new ActorDefinition(
                actorId, name, profileReference, transform,
                List.of(new ActorPresenceClip(UUID.randomUUID(), actorId, new TickRange(start, end), true)),
                List.of(), true, true);
        // The skin is a wide-model profile skin keyed by the new actor's id, matching
        // profileReference.
        SkinReference skin = SkinReference.profile(actorId, SkinReference.Model.WIDE);
        return new ProjectActor(definition, skin, ActorInventory.empty(), transform.position());
    }

    /** Atomically commits a prepared actor. */
    public void commitActor(ProjectActor actor) throws IOException {
        // Rejects an id already in the project, so committing the same prepared actor twice throws
        // instead of duplicating it.
        Objects.requireNonNull(actor, "actor");
        ensureProject();
        ArrayList<ProjectActor> actors = new ArrayList<>(project.actors());
        if (actors.stream().anyMatch(existing -> existing.definition().id().equals(actor.definition().id()))) {
            throw new IOException("Actor UUID already belongs to the active project");
        }
        actors.add(actor);
        commit(copyWithActors(project, actors));
    }

    /** Atomically replaces one actor after validating that it belongs to the active project. */
    public void replaceActor(ProjectActor replacement) throws IOException {
        // Matches on the definition id and keeps the replaced actor's list position; only the
        // first match is replaced.
        if (project == null) throw new IOException("No actor project is loaded");
        ArrayList<ProjectActor> actors = new ArrayList<>(project.actors());
        boolean replaced = false;
        for (int index = 0; index < actors.size(); index++) {
            if (actors.get(index).definition().id().equals(replacement.definition().id())) {
                actors.set(index, replacement);
                replaced = true;
                break;
            }
        }
        if (!replaced) throw new IOException("Actor does not belong to the active project");
        commit(copyWithActors(project, actors));
    }

    public void removeActor(UUID actorId) throws IOException {
        Objects.requireNonNull(actorId, "actorId");
        if (project == null) throw new IOException("No actor project is loaded");
        ArrayList<ProjectActor> actors = new ArrayList<>(project.actors());
        // Removes every actor with that id; an id that is not present throws instead of
        // committing.
        boolean removed = actors.removeIf(actor -> actor.definition().id().equals(actorId));
        if (!removed) throw new IOException("Actor does not belong to the active project");
        commit(copyWithActors(project, actors));
    }

    /**
     * Hashes the file itself; the overload that takes a caller-supplied hash skips this hashing
     * step.
     */
    public AudioAsset addAudio(Path source, double durationSeconds, int currentTick) throws IOException {
        ensureProject();
        Path normalized = validateAudioSource(source, durationSeconds);
        return addAudio(normalized, durationSeconds, currentTick, sha256(normalized));
    }

    public AudioAsset addAudio(Path source, double durationSeconds, int currentTick, String verifiedSha256) throws IOException {
        ensureProject();
        Path normalized = validateAudioSource(source, durationSeconds);
        // The supplied hash is checked only for its format, not against the file contents.
        if (verifiedSha256 == null || !SHA_256.matcher(verifiedSha256).matches()) {
            throw new IOException("Verified audio SHA-256 must contain exactly 64 hexadecimal characters");
        }
        String canonicalSha256 = verifiedSha256.toLowerCase(Locale.ROOT);
        long start = Math.max(0, currentTick);
        // Converts seconds to ticks at 20 per second, rounded, with a minimum of one tick.
        // Example: 2.47 s gives round(49.4) = 49; 0.01 s gives round(0.2) = 0, raised to 1. The
        // end tick uses addExact, which throws ArithmeticException instead of wrapping.
        long durationTicks = Math.max(1L, Math.round(durationSeconds * 20.0));
        AudioAsset audio = new AudioAsset(
                UUID.randomUUID(), normalized.getFileName().toString(),
                new AssetPath(normalized.toString(), true), canonicalSha256, start, Math.addExact(start, durationTicks),
                0L, 1.0, false, 0L, 0L);
        ArrayList<AudioAsset> assets = new ArrayList<>(project.audio());
        assets.add(audio);
        commit(new FarpProject(project.projectId(), project.name(), project.replay(),
                project.actors(), assets, project.markers(), project.settings()));
        return audio;
    }

    private static Path validateAudioSource(Path source, double durationSeconds) throws IOException {
        if (source == null) throw new IOException("Audio path is null");
        Path normalized = source.toAbsolutePath().normalize();
        if (!Files.isRegularFile(normalized) || !Files.isReadable(normalized)) throw new IOException("Audio file is not readable: " + normalized);
        // Rejects NaN, infinite, zero and negative durations.
        if (!Double.isFinite(durationSeconds) || durationSeconds <= 0) throw new IOException("Audio duration is invalid");
        return normalized;
    }

    public void addMarker(AutomaticMarker marker) throws IOException {
        if (project == null) throw new IOException("No actor project is loaded");
        // A marker whose id is already present is ignored silently, with no save and no history
        // entry.
        if (project.markers().stream().anyMatch(existing -> existing.id().equals(marker.id()))) return;
        ArrayList<AutomaticMarker> markers = new ArrayList<>(project.markers());
        markers.add(marker);
        commit(new FarpProject(project.projectId(), project.name(), project.replay(),
                project.actors(), project.audio(), markers, project.settings()));
    }

    /**
     * Matches on id, keeps the clip's list position and replaces only the first match.
     */
    public void replaceAudio(AudioAsset replacement) throws IOException {
        if (project == null) throw new IOException("No actor project is loaded");
        ArrayList<AudioAsset> assets = new ArrayList<>(project.audio());
        boolean replaced = false;
        for (int index = 0; index < assets.size(); index++) {
            if (assets.get(index).id().equals(replacement.id())) {
                assets.set(index, replacement);
                replaced = true;
                break;
            }
        }
        if (!replaced) throw new IOException("Audio clip does not belong to the active project");
        commit(copyWithAudio(project, assets));
    }

    public void deleteAudio(UUID audioId) throws IOException {
        if (project == null) throw new IOException("No actor project is loaded");
        ArrayList<AudioAsset> assets = new ArrayList<>(project.audio());
        // Removes every clip with that id; an id that is not present throws.
        if (!assets.removeIf(asset -> asset.id().equals(audioId))) {
            throw new IOException("Audio clip does not belong to the active project");
        }
        commit(copyWithAudio(project, assets));
    }

    public void replaceSettings(ProjectSettings settings) throws IOException {
        if (project == null) throw new IOException("No actor project is loaded");
        commit(new FarpProject(project.projectId(), project.name(), project.replay(),
                project.actors(), project.audio(), project.markers(), settings));
    }

    /**
     * Swaps both lists in one commit, so a single undo restores actors and audio together.
     */
    public void replaceTimeline(List<ProjectActor> actors, List<AudioAsset> audio) throws IOException {
        if (project == null) throw new IOException("No actor project is loaded");
        commit(new FarpProject(project.projectId(), project.name(), project.replay(),
                actors, audio, project.markers(), project.settings()));
    }

    public boolean canUndo() { return !undo.isEmpty(); }
    public boolean canRedo() { return !redo.isEmpty(); }

    /** Restores remembered state only when that state contains the deleted actor. */
    public boolean undoActorRemoval(UUID actorId) throws IOException {
        Objects.requireNonNull(actorId, "actorId");
        if (project == null || containsActor(project, actorId)) return false;
        FarpProject replacement = undo.peekFirst();
        return replacement != null && containsActor(replacement, actorId) && undo();
    }

    /** Reapplies only remembered state that removes the requested actor. */
    public boolean redoActorRemoval(UUID actorId) throws IOException {
        Objects.requireNonNull(actorId, "actorId");
        if (project == null || !containsActor(project, actorId)) return false;
        FarpProject replacement = redo.peekFirst();
        return replacement != null && !containsActor(replacement, actorId) && redo();
    }

    /**
     * Saves the newest undo snapshot as the current project, then pushes the old project onto
     * redo. On a failed save, the snapshot goes back to the head of undo and the old project is
     * restored, so memory and history stay matched to the last written file.
     */
    public boolean undo() throws IOException {
        FarpProject replacement = undo.pollFirst();
        if (replacement == null || project == null) return false;
        FarpProject current = project;
        project = replacement;
        try {
            persistCurrent();
        } catch (IOException exception) {
            project = current;
            undo.addFirst(replacement);
            throw exception;
        }
        redo.addFirst(current);
        trimHistory(redo);
        return true;
    }

    /**
     * Mirror of undo: the newest redo snapshot becomes current, and on success the old project
     * moves onto undo.
     */
    public boolean redo() throws IOException {
        FarpProject replacement = redo.pollFirst();
        if (replacement == null || project == null) return false;
        FarpProject current = project;
        project = replacement;
        try {
            persistCurrent();
        } catch (IOException exception) {
            project = current;
            redo.addFirst(replacement);
            throw exception;
        }
        undo.addFirst(current);
        trimHistory(undo);
        return true;
    }

    /**
     * Writes the current project again without touching undo or redo.
     */
    public void save() throws IOException {
        if (project == null || projectPath == null) throw new IOException("No project is available");
        persistCurrent();
    }

    /**
     * Only FarpFormatException sets FAILED; any other IOException from the store propagates with
     * status and diagnostic unchanged.
     */
    private void persistCurrent() throws IOException {
        try {
            store.save(projectPath, project);
            status = Status.READY;
            diagnostic = "Project saved";
        } catch (FarpFormatException exception) {
            status = Status.FAILED;
            diagnostic = exception.reason() + ": " + exception.getMessage();
            throw exception;
        }
    }

    /**
     * The order is swap, save, then record history. A replacement equal to the current project
     * returns with no save and no history entry. A failed save restores the previous project and
     * leaves both deques untouched. On success the previous project goes onto undo, and redo is
     * cleared because the new edit branches from the current state.
     */
    private void commit(FarpProject replacement) throws IOException {
        if (project == null) throw new IOException("No project is available");
        FarpProject previous = project;
        if (replacement.equals(previous)) return;
        project = replacement;
        try {
            persistCurrent();
        } catch (IOException exception) {
            project = previous;
            throw exception;
        }
        undo.addFirst(previous); trimHistory(undo); redo.clear();
    }

    private void ensureProject() throws IOException {
        if (project != null) return;
        if (replayPath == null || projectPath == null) throw new IOException("No official replay is open");
        // Refuses to create a fresh project over a sidecar that failed to parse, since the first
        // commit would overwrite it.
        if (status == Status.CORRUPT) throw new IOException("The existing .farp project is damaged and was not overwritten");
        String fileName = replayPath.getFileName().toString();
        String name = stripExtension(fileName);
        // The project is named after the replay file without its extension. The replay reference
        // stores only the file name and the replay's SHA-256, and settings start from fixed
        // defaults.
        project = new FarpProject(
                UUID.randomUUID(), name,
                new ReplayReference(new AssetPath(fileName, false), sha256(replayPath)),
                List.of(), List.of(), List.of(), new ProjectSettings(20, true, 1L, 1.0, true, AutomaticMarkerSettings.defaults()));
    }

    private static FarpProject copyWithActors(FarpProject source, List<ProjectActor> actors) {
        return new FarpProject(source.projectId(), source.name(), source.replay(),
                actors, source.audio(), source.markers(), source.settings());
    }

    private static boolean containsActor(FarpProject project, UUID actorId) {
        return project.actors().stream().anyMatch(actor -> actor.definition().id().equals(actorId));
    }

    private static FarpProject copyWithAudio(FarpProject source, List<AudioAsset> audio) {
        return new FarpProject(source.projectId(), source.name(), source.replay(),
                source.actors(), audio, source.markers(), source.settings());
    }

    /**
     * Removes from the tail, where the oldest snapshots sit.
     */
    private static void trimHistory(Deque<FarpProject> history) { while (history.size() > MAX_HISTORY) history.removeLast(); }

    /**
     * Example: replays/demo.zip becomes replays/demo.farp; a replay named demo becomes demo.farp.
     */
    private static Path sidecarPath(Path replay) {
        String base = stripExtension(replay.getFileName().toString());
        return replay.resolveSibling(base + ".farp");
    }

    private static String stripExtension(String name) {
        int separator = name.lastIndexOf('.');
        // Requiring separator > 0 keeps a leading-dot name such as .hidden whole; a.b.c loses only
        // its last part and becomes a.b.
        return separator > 0 ? name.substring(0, separator) : name;
    }

    static String sha256(Path path) throws IOException {
        return FileSha256.digest(path);
    }
}
