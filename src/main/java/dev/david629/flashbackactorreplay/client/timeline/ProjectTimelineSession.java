/*
 * Keeps an undoable timeline document in step with the project held by a ProjectSession.
 * refreshIfNeeded rebuilds the document, and a fresh CommandStack, whenever the session's project
 * object differs from the last one seen, and records the source of each action clip and audio
 * asset. execute, undo and redo change a checkpointed stack, then persist writes the result back
 * as actor definitions and audio; if writing fails, the stack is restored. Action clips are
 * rebuilt by taking frames from their source clip, so a moved or trimmed clip keeps its recorded
 * motion.
 */
package dev.david629.flashbackactorreplay.client.timeline;

import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorPresenceClip;
import dev.david629.flashbackactorreplay.actor.TickRange;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.project.AudioAsset;
import dev.david629.flashbackactorreplay.project.FarpProject;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.timeline.ActorClip;
import dev.david629.flashbackactorreplay.timeline.ActorPresenceTimelineClip;
import dev.david629.flashbackactorreplay.timeline.AudioClip;
import dev.david629.flashbackactorreplay.timeline.CommandStack;
import dev.david629.flashbackactorreplay.timeline.TimelineClip;
import dev.david629.flashbackactorreplay.timeline.TimelineCommand;
import dev.david629.flashbackactorreplay.timeline.TimelineDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ProjectTimelineSession {
    private final ProjectSession projectSession;
    /**
     * Source action clip per clip id. putIfAbsent keeps the first one seen, and the map survives
     * refreshes until the project id changes, so edited clips still resolve to their original
     * frames.
     */
    private final Map<UUID, ActorActionClip> actorSources = new HashMap<>();
    // The source and source start of each clip that persist rebuilt, so a later rebuild of the
    // document finds where a moved clip's frames lie in the frames they came from.
    private final Map<ActorActionClip, RebuiltFrom> rebuiltFrom = new HashMap<>();
    /**
     * Source asset per audio id, kept on the same rules as actorSources; it supplies name, source
     * and hash when audio is written back.
     */
    private final Map<UUID, AudioAsset> audioSources = new HashMap<>();
    private CommandStack history = new CommandStack(TimelineDocument.empty());
    /**
     * Decides whether the source maps survive a refresh: they are cleared only when the project id
     * changes.
     */
    private UUID loadedProjectId;
    /**
     * Compared by identity in refreshIfNeeded; null forces the next refresh to rebuild.
     */
    private FarpProject observedProject;

    public ProjectTimelineSession(final ProjectSession projectSession) {
        this.projectSession = Objects.requireNonNull(projectSession, "projectSession");
    }

    public TimelineDocument document() {
        refreshIfNeeded();
        return history.current();
    }

    public void execute(final TimelineCommand command) throws IOException {
        refreshIfNeeded();
        // The copy is taken before the command runs, so a failed write restores both the document
        // and the undo and redo state.
        final CommandStack checkpoint = history.copy();
        history.execute(command);
        try {
            persist(history.current());
        } catch (final IOException | RuntimeException error) {
            history = checkpoint;
            throw error;
        }
    }

    public boolean undo() throws IOException {
        refreshIfNeeded();
        final CommandStack checkpoint = history.copy();
        // Nothing is written when there is nothing to undo.
        if (!history.undo()) return false;
        try {
            persist(history.current());
            return true;
        } catch (final IOException | RuntimeException error) {
            history = checkpoint;
            throw error;
        }
    }

    public boolean redo() throws IOException {
        refreshIfNeeded();
        final CommandStack checkpoint = history.copy();
        if (!history.redo()) return false;
        try {
            persist(history.current());
            return true;
        } catch (final IOException | RuntimeException error) {
            history = checkpoint;
            throw error;
        }
    }

    public boolean canUndo() { refreshIfNeeded(); return history.canUndo(); }
    public boolean canRedo() { refreshIfNeeded(); return history.canRedo(); }
    /**
     * Forces a rebuild on the next access, which also discards undo history.
     */
    public void invalidate() { observedProject = null; }

    public void resetSession() {
        observedProject = null;
        loadedProjectId = null;
        actorSources.clear();
        rebuiltFrom.clear();
        audioSources.clear();
        history = new CommandStack(TimelineDocument.empty());
    }

    private void refreshIfNeeded() {
        final Optional<FarpProject> current = projectSession.project();
        if (current.isEmpty()) {
            if (observedProject != null) {
                observedProject = null;
                loadedProjectId = null;
                actorSources.clear();
                rebuiltFrom.clear();
                audioSources.clear();
                history = new CommandStack(TimelineDocument.empty());
            }
            return;
        }
        final FarpProject project = current.orElseThrow();
        // An identity check: a different project object, even one with equal contents, rebuilds
        // the document.
        if (project == observedProject) return;
        // The same project id keeps the recorded sources, so clips rebuilt by earlier edits can
        // still find their original frames.
        if (!project.projectId().equals(loadedProjectId)) {
            actorSources.clear();
            rebuiltFrom.clear();
            audioSources.clear();
            loadedProjectId = project.projectId();
        }
        final ArrayList<TimelineClip> clips = new ArrayList<>();
        for (final ProjectActor actor : project.actors()) {
            for (final ActorPresenceClip presence : actor.definition().presenceClips()) {
                clips.add(new ActorPresenceTimelineClip(
                        presence.clipId(), actor.definition().id(),
                        presence.range().startInclusive(), presence.range().endExclusive(),
                        presence.range().startInclusive(), presence.visible()));
            }
            for (final ActorActionClip action : actor.definition().actionClips()) {
                // Present only for clip values that rebuildActorClip produced; an unedited clip
                // has no entry.
                final RebuiltFrom origin = rebuiltFrom.get(action);
                actorSources.putIfAbsent(action.clipId(), origin == null ? action : origin.source());
                clips.add(new ActorClip(
                        action.clipId(), actor.definition().id(),
                        action.range().startInclusive(), action.range().endExclusive(),
                        origin == null ? action.frames().getFirst().tick() : origin.sourceStartTick(), true));
            }
        }
        for (final AudioAsset audio : project.audio()) {
            audioSources.putIfAbsent(audio.id(), audio);
            // One tick is 50 ms.
            clips.add(new AudioClip(
                    audio.id(), audio.id(), audio.startTick(), audio.endTickExclusive(),
                    Math.max(0L, Math.round(audio.sourceOffsetMillis() / 50.0D)),
                    audio.gain(), audio.muted(), true, audio.fadeInTicks(), audio.fadeOutTicks()));
        }
        // A new stack drops undo and redo history, so this runs only when the project object
        // changed.
        history = new CommandStack(new TimelineDocument(clips));
        observedProject = project;
    }

    private void persist(final TimelineDocument document) throws IOException {
        final FarpProject project = projectSession.project()
                .orElseThrow(() -> new IOException("No project is loaded"));
        final Map<UUID, List<ActorPresenceClip>> presenceByActor = new HashMap<>();
        final Map<UUID, List<ActorActionClip>> actionsByActor = new HashMap<>();
        final ArrayList<AudioAsset> audio = new ArrayList<>();
        for (final TimelineClip clip : document.clips()) {
            if (clip instanceof ActorPresenceTimelineClip presenceClip) {
                presenceByActor.computeIfAbsent(presenceClip.actorId(), ignored -> new ArrayList<>())
                        .add(new ActorPresenceClip(
                                presenceClip.clipId(), presenceClip.actorId(),
                                new TickRange(presenceClip.startTick(), presenceClip.endTickExclusive()),
                                presenceClip.enabled()));
            } else if (clip instanceof ActorClip actorClip) {
                // May throw IllegalStateException; execute, undo and redo catch it and roll back.
                final ActorActionClip rebuilt = rebuildActorClip(actorClip);
                actionsByActor.computeIfAbsent(actorClip.actorId(), ignored -> new ArrayList<>())
                        .add(rebuilt);
            } else if (clip instanceof AudioClip audioClip) {
                final AudioAsset source = sourceAudio(audioClip);
                audio.add(new AudioAsset(
                        audioClip.clipId(), source.name(), source.source(), source.sha256(),
                        audioClip.startTick(), audioClip.endTickExclusive(),
                        // An offset still on its source's tick keeps the source's milliseconds.
                        audioClip.sourceStartTick() == Math.round(source.sourceOffsetMillis() / 50.0D)
                                ? source.sourceOffsetMillis()
                                : Math.multiplyExact(audioClip.sourceStartTick(), 50L), audioClip.gain(),
                        audioClip.muted(), audioClip.fadeInTicks(), audioClip.fadeOutTicks()));
            }
        }
        final ArrayList<ProjectActor> actors = new ArrayList<>();
        // Only actors already in the project are written; each takes the clips grouped under its
        // id, or empty lists, while its other properties are copied unchanged.
        for (final ProjectActor actor : project.actors()) {
            final ActorDefinition source = actor.definition();
            final ActorDefinition definition = new ActorDefinition(
                    source.id(), source.name(), source.skinReference(), source.initialTransform(),
                    presenceByActor.getOrDefault(source.id(), List.of()),
                    actionsByActor.getOrDefault(source.id(), List.of()),
                    source.visible(), source.includedInExport());
            actors.add(new ProjectActor(
                    definition, actor.skin(), actor.inventory(), actor.cursorPosition()));
        }
        projectSession.replaceTimeline(actors, audio);
        // Recording the project produced by the write makes the next refresh skip its rebuild, so
        // the undo history survives the session's own edits.
        observedProject = projectSession.project().orElse(null);
    }

    /**
     * Cuts a clip's frames out of its source and moves them to the placement. For example, with
     * source frames at ticks 100 to 200, sourceStartTick 120, duration 30 and startTick 500,
     * sourceEnd is 150 and shift is 380. The source's sample at 120 becomes tick 500, and frames
     * 121 to 149 become 501 to 529.
     */
    private ActorActionClip rebuildActorClip(final ActorClip placement) {
        final ActorActionClip source = sourceActor(placement);
        final long sourceStart = placement.sourceStartTick();
        final long sourceEnd = Math.addExact(sourceStart, placement.durationTicks());
        final long shift = placement.startTick() - sourceStart;
        final ArrayList<ActorFrame> frames = new ArrayList<>();
        source.sample(sourceStart).ifPresent(sampled -> frames.add(withTick(sampled, placement.startTick())));
        for (final ActorFrame frame : source.frames()) {
            // Strictly greater than sourceStart, because the sampled frame already covers that
            // tick; the end is exclusive, like the clip range.
            if (frame.tick() > sourceStart && frame.tick() < sourceEnd) {
                frames.add(withTick(frame, Math.addExact(frame.tick(), shift)));
            }
        }
        // This happens when neither the sample nor any source frame falls inside the window.
        if (frames.isEmpty()) {
            throw new IllegalStateException("Timeline edit produced an actor clip without source frames");
        }
        final ActorActionClip rebuilt = new ActorActionClip(
                placement.clipId(), placement.actorId(),
                new TickRange(placement.startTick(), placement.endTickExclusive()), frames);
        // Remembers the cut so the next refresh gives this clip its true source start instead of
        // its first frame's tick.
        rebuiltFrom.put(rebuilt, new RebuiltFrom(source, sourceStart));
        return rebuilt;
    }

    /**
     * Prefers the source recorded under the clip's own id, provided it belongs to the same actor.
     * Otherwise it takes a source of that actor whose first frame tick is at or before
     * sourceStartTick and whose range ends after it. The map is a HashMap, so when several sources
     * match, which one is chosen is not defined.
     */
    private ActorActionClip sourceActor(final ActorClip placement) {
        final ActorActionClip direct = actorSources.get(placement.clipId());
        if (direct != null && direct.actorId().equals(placement.actorId())) return direct;
        return actorSources.values().stream()
                .filter(source -> source.actorId().equals(placement.actorId()))
                .filter(source -> placement.sourceStartTick() >= source.frames().getFirst().tick())
                .filter(source -> placement.sourceStartTick() < source.range().endExclusive())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Actor timeline source is unavailable"));
    }

    /**
     * Looks up the source first by the clip's audio id, then by its clip id.
     */
    private AudioAsset sourceAudio(final AudioClip clip) {
        AudioAsset source = audioSources.get(clip.audioId());
        if (source != null) return source;
        source = audioSources.get(clip.clipId());
        if (source != null) return source;
        throw new IllegalStateException("Audio timeline source is unavailable");
    }

    /**
     * Pairs a rebuilt clip with the source it was cut from and the source tick where the cut
     * began.
     */
    private record RebuiltFrom(ActorActionClip source, long sourceStartTick) {}

    /**
     * Copies every frame field except the tick, which is replaced.
     */
    private static ActorFrame withTick(final ActorFrame frame, final long tick) {
        return new ActorFrame(
                tick, frame.position(), frame.previousPosition(), frame.velocity(),
                frame.yaw(), frame.pitch(), frame.headYaw(), frame.bodyYaw(), frame.pose(),
                frame.onGround(), frame.fallDistance(), frame.horizontalCollision(),
                frame.verticalCollision(), frame.sprinting(), frame.crouching(), frame.swimming(),
                frame.fallFlying(), frame.jumping(), frame.walkAnimation(),
                frame.walkAnimationSpeed(), frame.swingHand(), frame.itemUseHand(),
                frame.selectedHotbarSlot(), frame.mainHand(), frame.offHand(),
                frame.armor(), frame.events());
    }
}
