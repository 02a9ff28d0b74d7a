/*
 * Applies move and trim commands through ProjectTimelineSession and reads the take back from the
 * saved project file, checking that every frame keeps its data. Setup saves the project with the
 * replay's SHA-256 so the session accepts it, and the timeline session is then built over the
 * opened ProjectSession. touchProject() replaces the actor, so the timeline has to rebuild from a
 * new project before the next edit. savedTake() reloads from disk and checks ticks and source
 * positions frame by frame.
 */
package dev.david629.flashbackactorreplay.client.timeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorHand;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.TickRange;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.io.FileSha256;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import dev.david629.flashbackactorreplay.project.AssetPath;
import dev.david629.flashbackactorreplay.project.FarpProject;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import dev.david629.flashbackactorreplay.project.ReplayReference;
import dev.david629.flashbackactorreplay.project.ProjectSettings;
import dev.david629.flashbackactorreplay.project.SkinReference;
import dev.david629.flashbackactorreplay.timeline.MoveClipCommand;
import dev.david629.flashbackactorreplay.timeline.TrimClipCommand;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Timeline edits of a recorded take, written back through a real project session and store. */
class ProjectTimelineSessionTest {
    /**
     * Fixed ids let the assertions name the actor and its take directly.
     */
    private static final UUID ACTOR = new UUID(1, 1);
    private static final UUID TAKE = new UUID(1, 2);

    @TempDir
    Path dir;
    private final ProjectSession session = new ProjectSession();
    private ProjectTimelineSession timeline;

    /** A .farp beside the replay with one actor and a 61-frame take at ticks 100..160; frame x = its source tick. */
    @BeforeEach
    void openProjectWithATake() throws IOException {
        Path replay = Files.writeString(dir.resolve("match.zip"), "replay bytes");
        List<ActorFrame> frames = new ArrayList<>();
        // Besides the position, each frame encodes its source tick in other fields: fall distance
        // is tick / 10, horizontal collision is set on even ticks, and vertical collision on
        // multiples of three.
        for (int tick = 100; tick <= 160; tick++) {
            frames.add(new ActorFrame(tick, new ActorVec3(tick, 64, 0), new ActorVec3(tick, 64, 0),
                    ActorVec3.ZERO, 0F, 0F, 0F, 0F, "standing", false, tick / 10F, tick % 2 == 0,
                    tick % 3 == 0, false, false, false, false, false, 0F, 0F, ActorHand.NONE,
                    ActorHand.NONE, 0, ActorItemStack.EMPTY, ActorItemStack.EMPTY, Map.of(), List.of()));
        }
        ActorDefinition definition = new ActorDefinition(ACTOR, "Alex", "profile:" + ACTOR,
                new ActorTransform(ActorVec3.ZERO, 0F, 0F), List.of(),
                List.of(new ActorActionClip(TAKE, ACTOR, new TickRange(100, 161), frames)), true, true);
        // The digest of the replay's bytes goes into the ReplayReference, so openReplay below
        // matches the file it finds.
        new FarpProjectStore().save(dir.resolve("match.farp"), new FarpProject(new UUID(1, 0), "match",
                new ReplayReference(new AssetPath("match.zip", false), FileSha256.digest(replay)),
                List.of(new ProjectActor(definition, SkinReference.profile(ACTOR, SkinReference.Model.WIDE),
                        ActorInventory.empty(), ActorVec3.ZERO)),
                List.of(), List.of(), new ProjectSettings(true, 1, 1.0, false, AutomaticMarkerSettings.defaults())));
        session.openReplay(replay);
        timeline = new ProjectTimelineSession(session);
        assertEquals(TAKE, timeline.document().actorClips().getFirst().clipId());
    }

    /** An actor property saved from the panel: a new project instance, which rebuilds the document. */
    private void touchProject() throws IOException {
        ProjectActor actor = session.actors().getFirst();
        ActorDefinition d = actor.definition();
        // Flipping visible is enough to produce a different actor; the other fields are carried
        // over unchanged.
        session.replaceActor(new ProjectActor(new ActorDefinition(d.id(), d.name(), d.skinReference(),
                d.initialTransform(), d.presenceClips(), d.actionClips(), !d.visible(), d.includedInExport()),
                actor.skin(), actor.inventory(), actor.cursorPosition()));
    }

    /** The take as saved: {@code count} frames a tick apart from {@code start}, taken from source tick {@code source} on. */
    private List<ActorFrame> savedTake(int count, long start, long source) throws IOException {
        List<ActorFrame> frames = new FarpProjectStore().loadForReplay(dir.resolve("match.farp"),
                dir.resolve("match.zip")).actors().getFirst().definition().actionClips().getFirst().frames();
        // The frame count catches dropped frames, and x shows which source frame each saved tick
        // holds.
        assertEquals(count, frames.size());
        for (int i = 0; i < count; i++) {
            assertEquals(start + i, frames.get(i).tick());
            assertEquals(source + i, frames.get(i).position().x());
        }
        return frames;
    }

    @Test
    void aMovedTakeMovedAgainAfterTheProjectChangedKeepsAllItsFrames() throws IOException {
        // The second move comes after the project was replaced; all 61 frames must follow, landing
        // on 400..460 with sources 100..160.
        timeline.execute(new MoveClipCommand(TAKE, 110));
        touchProject();
        timeline.execute(new MoveClipCommand(TAKE, 400));
        savedTake(61, 400, 100);
    }

    @Test
    void aMovedTakeKeepsFallDistanceAndCollisions() throws IOException {
        // A move to 300 shifts every frame by 200, so source = tick - 200 recovers the original
        // tick for checking the carried fields.
        timeline.execute(new MoveClipCommand(TAKE, 300));
        for (ActorFrame frame : savedTake(61, 300, 100)) {
            long source = frame.tick() - 200;
            assertEquals(source / 10F, frame.fallDistance());
            assertEquals(source % 2 == 0, frame.horizontalCollision());
            assertEquals(source % 3 == 0, frame.verticalCollision());
        }
    }

    @Test
    void aTrimmedTakeExtendedAgainGetsItsFramesBack() throws IOException {
        timeline.execute(new MoveClipCommand(TAKE, 110));
        touchProject();
        // After the move to 110 the frames sit at 110..170; trimming to 130..150 keeps 20 frames,
        // 130..149, whose sources start 20 past 100, at 120.
        timeline.execute(new TrimClipCommand(TAKE, 130, 150));
        savedTake(20, 130, 120);
        // Undoing the trim restores all 61 frames at 110..170, including the ones the trim had
        // cut.
        assertTrue(timeline.undo());
        savedTake(61, 110, 100);
    }
}
