/*
 * Feeds MarkerSessionCoordinator automatic markers at chosen replay ticks and checks which of them
 * reach the project saved beside the replay. A proxy FlashbackBridge reports an open replay and
 * the tick held in a field. at() sets that field before each collect call, so the coordinator sees
 * the tick of each event. The test covers repeats of one source inside the dedupe window, markers
 * of different types that share a source key, and a type filtered out after a settings change.
 */
package dev.david629.flashbackactorreplay.client.marker;

import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.marker.AutomaticMarker;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import dev.david629.flashbackactorreplay.project.ProjectSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarkerSessionCoordinatorTest {
	@TempDir
	Path dir;
	/**
	 * Read by the proxy's currentTick, so it is the tick the coordinator sees for the next marker.
	 */
	private int tick;

	/** Only the two bridge calls the coordinator makes answer; any other call fails the test. */
	private final FlashbackBridge bridge = (FlashbackBridge) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {FlashbackBridge.class}, (proxy, method, args) -> switch (method.getName()) {
				case "isReplayOpen" -> true;
				case "currentTick" -> tick;
				default -> throw new UnsupportedOperationException(method.getName());
			});

	private void at(MarkerSessionCoordinator markers, int tick, AutomaticMarkerType type, String sourceKey) {
		this.tick = tick;
		// Each marker's label is its type name, and its details carry the tick as a string.
		markers.collect(type, sourceKey, type.name(), Map.of("tick", String.valueOf(tick)));
	}

	@Test
	void markersAreDeduplicatedFilteredAndSavedInTheProject() throws IOException {
		ProjectSession session = new ProjectSession();
		Path replay = Files.writeString(dir.resolve("match.zip"), "replay bytes");
		session.openReplay(replay);
		session.addAudio(Files.writeString(dir.resolve("voice.wav"), "audio"), 1, 0);
		MarkerSessionCoordinator markers = new MarkerSessionCoordinator(bridge, session);

		// The default window is 100 ticks.
		at(markers, 1000, AutomaticMarkerType.EXPLOSION, "explosion:10,64,-3");
		// 1099 is 99 ticks after the kept 1000 and is dropped; 1100 is a full 100 ticks after it
		// and is kept.
		at(markers, 1099, AutomaticMarkerType.EXPLOSION, "explosion:10,64,-3");
		at(markers, 1100, AutomaticMarkerType.EXPLOSION, "explosion:10,64,-3");
		// A recording's start and end share their source key but are different types.
		at(markers, 1100, AutomaticMarkerType.RECORDING_START, "recording:take-1");
		at(markers, 1101, AutomaticMarkerType.RECORDING_END, "recording:take-1");

		// The new settings enable every type except EXPLOSION and keep the 100-tick window.
		session.replaceSettings(new ProjectSettings(true, 1, 1, true, new AutomaticMarkerSettings(true,
				EnumSet.complementOf(EnumSet.of(AutomaticMarkerType.EXPLOSION)), 100)));
		// After settingsChanged the coordinator applies the new filter, so the explosion at 5000
		// is dropped.
		markers.settingsChanged();
		at(markers, 5000, AutomaticMarkerType.EXPLOSION, "explosion:0,0,0");

		// Loading match.farp from disk shows that the markers were written out, not only held in
		// memory.
		List<AutomaticMarker> saved = new FarpProjectStore().loadForReplay(dir.resolve("match.farp"), replay).markers();
		assertEquals(List.of("EXPLOSION@1000", "EXPLOSION@1100", "RECORDING_START@1100", "RECORDING_END@1101"),
				saved.stream().map(marker -> marker.type() + "@" + marker.officialReplayTick()).toList());
		assertEquals(session.project().orElseThrow().markers(), saved);
	}
}
