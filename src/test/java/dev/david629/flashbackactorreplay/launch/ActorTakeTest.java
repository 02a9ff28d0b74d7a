package dev.david629.flashbackactorreplay.launch;

import net.fabricmc.loader.launch.Knot;
import org.junit.jupiter.api.Test;

/** Recording a take in the launched game (real time: the reset and the 5 s countdown). */
class ActorTakeTest {
    @Test
    void takeKeepsPanelEditsFollowsThePlayerAndPlaysBack() throws Exception {
        Knot.runInGame(getClass().getPackageName() + ".ActorTakeScenario");
    }
}
