/*
 * Runs each named scenario class inside the launched game through Knot, one per test. The class
 * name is built from this package, so every scenario must live in it.
 */
package dev.david629.flashbackactorreplay.launch;

import net.fabricmc.loader.launch.Knot;
import org.junit.jupiter.api.Test;

/** Audio import, the export mix and automatic markers in the launched game. */
class AudioAndMarkerGameTest {
    private static void scenario(String name) throws Exception {
        Knot.runInGame(AudioAndMarkerGameTest.class.getPackageName() + "." + name);
    }

    @Test
    void importedAudioIsMixedIntoEachExportFromTheExportStart() throws Exception {
        scenario("AudioExportMixScenario");
    }

    @Test
    void deathBossBarAndFarExplosionPacketsAddMarkersToTheProjectAndThePanel() throws Exception {
        scenario("MarkerPacketsScenario");
    }
}
