/*
 * Runs inside a launched game with a 400-tick replay open. It swaps the first actor's definition
 * for one with a single 60-tick take, then reads the lane positions from the lines the timeline
 * shows. It drags the take on the actions lane and the presence clip on the visibility lane, and
 * reloads the project file beside the replay to check that both moves were saved. The finally
 * block clears the mouse, the pause flag and the replay so the next scenario starts from a clean
 * state.
 */
package dev.david629.flashbackactorreplay.launch;

import com.moulberry.flashback.Flashback;
import com.moulberry.flashback.playback.ReplayServer;
import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorHand;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.TickRange;
import dev.david629.flashbackactorreplay.client.FlashbackActorReplayClient;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import dev.david629.flashbackactorreplay.project.ProjectActor;
import imgui.moulberry90.ImGuiHost;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Flashback's timeline shows an actor's lanes, and dragging its take and its presence clip moves them in the saved project. */
public final class TimelineLanesScenario implements Callable<Object> {
    /**
     * Used both as the replay length and as the divisor in x, so the timeline's full width stands
     * for exactly these 400 ticks.
     */
    private static final int TICKS = 400;

    @Override
    public Object call() throws Exception {
        FlashbackActorReplayClient mod = LaunchedGame.mod();
        Path replay = LaunchedGame.openReplay(TICKS);
        ReplayServer server = Flashback.getReplayServer();
        try {
            // The next steps take the first actor with getFirst, which throws if the session has
            // none.
            ImGuiHost.clickItem("FlashbackPlay");
            Main.press(297);
            LaunchedGame.ticks(1);
            // A 60-tick take as a recording saves it (recording is a job of its own).
            ProjectActor actor = mod.projectSession().actors().getFirst();
            ActorDefinition d = actor.definition();
            List<ActorFrame> frames = new ArrayList<>();
            // The loop runs for tick 100 and tick 159 only (159 + 59 passes 160), so the take
            // holds two frames inside its 100..160 range.
            for (long tick = 100; tick < 160; tick += 59) {
                frames.add(new ActorFrame(tick, actor.cursorPosition(), actor.cursorPosition(), actor.cursorPosition(),
                        0F, 0F, 0F, 0F, "standing", true, false, false, false, false, false, 0F, 0F, ActorHand.NONE,
                        ActorHand.NONE, 0, ActorItemStack.EMPTY, ActorItemStack.EMPTY, Map.of(), List.of()));
            }
            // Keeps the presence clips, skin, inventory and cursor as they were, so the take is
            // the only thing that changes.
            mod.projectSession().replaceActor(new ProjectActor(new ActorDefinition(d.id(), d.name(), d.skinReference(),
                    d.initialTransform(), d.presenceClips(), List.of(new ActorActionClip(UUID.randomUUID(), d.id(),
                    new TickRange(100, 160), frames)), true, true), actor.skin(), actor.inventory(), actor.cursorPosition()));
            // One tick lets the timeline draw the new take before the screen lines are read.
            LaunchedGame.ticks(1);
            assertTrue(shown(" Actor: " + d.name()));
            // The take's box starts at x(100), a quarter of the way along the track because 100 of
            // 400 ticks have passed.
            assertTrue(shown("box@" + Math.round(x(100)) + ","));
            float visibility = laneY(mod.language().text("flashback_actor_replay.timeline.visibility_row"));
            float actions = laneY(mod.language().text("flashback_actor_replay.timeline.actions_row"));
            // Recorded before the drags so the final check can show that the lane presses did not
            // seek the replay.
            int playhead = server.getReplayTick();
            long presenceStart = d.presenceClips().getFirst().range().startInclusive();

            // Pressing at 130 lands inside the take's 100..160 range. Releasing at 230 moves the
            // take by 100 ticks, to 200..260, and moves its first frame from tick 100 to tick 200.
            drag(130, 230, actions);
            // A 50-tick drag, from 300 to 350, so the presence clip's start moves by exactly 50.
            drag(300, 350, visibility);
            // Reloads from disk and not from the session, which shows the drags were written to
            // match.farp.
            d = new FarpProjectStore().loadForReplay(replay.resolveSibling("match.farp"), replay).actors().getFirst().definition();
            assertEquals(new TickRange(200, 260), d.actionClips().getFirst().range());
            assertEquals(200, d.actionClips().getFirst().frames().getFirst().tick());
            assertEquals(presenceStart + 50, d.presenceClips().getFirst().range().startInclusive());
            assertTrue(shown("box@" + Math.round(x(200)) + ","));
            // The presses on the lanes went to the actor lanes, not to Flashback's playhead.
            assertEquals(playhead, server.getReplayTick());
        } finally {
            // Moves the mouse far off the window so no hover or press carries over into the next
            // scenario.
            ImGuiHost.mouseMove(-Float.MAX_VALUE, -Float.MAX_VALUE);
            server.replayPaused = false;
            LaunchedGame.closeReplay();
        }
        return null;
    }

    /** Where a tick lies on the timeline: it spans the window's width less 180 px, from x = 170. */
    private static float x(long tick) {
        // Tick 0 maps to x = 170 and tick 400 to WINDOW_WIDTH - 10, with a linear scale between
        // them.
        return 170F + tick * (class_310.WINDOW_WIDTH - 180F) / TICKS;
    }

    private static boolean shown(String text) {
        return ImGuiHost.screen().stream().anyMatch(line -> line.contains(text));
    }

    /** The middle of the lane whose name the timeline shows. */
    private static float laneY(String name) {
        // If no line ends with the lane name, orElseThrow fails the scenario. The y value is the
        // text between the first comma and the first space. For a trimmed line "10,52 Visibility"
        // it reads 52 and returns 60.
        String line = ImGuiHost.screen().stream().filter(shown -> shown.endsWith(" " + name)).findFirst().orElseThrow().trim();
        return Float.parseFloat(line.substring(line.indexOf(',') + 1, line.indexOf(' '))) + 8F;
    }

    private static void drag(long fromTick, long toTick, float y) {
        // Press, move and release each get their own tick, so the timeline sees a press, then a
        // motion, then a release as separate frames.
        ImGuiHost.mouseMove(x(fromTick), y);
        ImGuiHost.mouseButton(0, true);
        LaunchedGame.ticks(1);
        ImGuiHost.mouseMove(x(toTick), y);
        LaunchedGame.ticks(1);
        ImGuiHost.mouseButton(0, false);
        LaunchedGame.ticks(1);
    }
}
