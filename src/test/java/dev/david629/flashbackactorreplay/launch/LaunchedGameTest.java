package dev.david629.flashbackactorreplay.launch;

import net.fabricmc.loader.launch.Knot;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The game launched as Fabric would load the mod: Knot applies the mixins and each scenario runs
 * inside its class loader. One game per test run, shared by every launched-game test class; this
 * class comes last, since stopping the game ends it.
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchedGameTest {
    private static void scenario(String name) throws Exception {
        Knot.runInGame(LaunchedGameTest.class.getPackageName() + "." + name);
    }

    @Test
    @Order(1)
    void modStartsWithItsMixinsAndBindsAnOpenedReplay() throws Exception {
        scenario("StartScenario");
    }

    @Test
    @Order(2)
    void thePanelEditsHidesDeletesAndRestoresAnActor() throws Exception {
        scenario("ActorPanelScenario");
    }

    @Test
    @Order(3)
    void draggingAnActorsClipsOnTheTimelineMovesThem() throws Exception {
        scenario("TimelineLanesScenario");
    }

    @Test
    @Order(100)
    void stoppingTheGameClosesTheSession() throws Exception {
        scenario("StopScenario");
    }
}
