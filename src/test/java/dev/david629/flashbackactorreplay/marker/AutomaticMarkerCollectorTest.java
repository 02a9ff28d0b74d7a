package dev.david629.flashbackactorreplay.marker;

import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutomaticMarkerCollectorTest {
	private static final UUID PROJECT = new UUID(7, 7);

	private static Optional<AutomaticMarker> explosion(AutomaticMarkerCollector collector, long tick) {
		return collector.collect(new AutomaticMarkerEvent(AutomaticMarkerType.EXPLOSION, tick, "explosion:10,64,-3",
				"Explosion", Map.of("power", "4.0")));
	}

	@Test
	void explosionsAtOneSpotWithinTheWindowMakeOneMarker() {
		AutomaticMarkerCollector collector = new AutomaticMarkerCollector(PROJECT, AutomaticMarkerSettings.defaults());
		AutomaticMarker first = explosion(collector, 1000).orElseThrow();
		assertTrue(explosion(collector, 1099).isEmpty());
		AutomaticMarker third = explosion(collector, 1199).orElseThrow();
		assertEquals(1199, third.officialReplayTick());
		assertNotEquals(first.id(), third.id());
		// After a seek back the window counts backwards too.
		assertTrue(explosion(collector, 1100).isEmpty());
		// The same event in the same project always gets the same id.
		assertEquals(first, explosion(new AutomaticMarkerCollector(PROJECT, AutomaticMarkerSettings.defaults()), 1000)
				.orElseThrow());
	}

	@Test
	void disabledTypesMakeNoneAndStartAndEndOfARecordingBothStay() {
		AutomaticMarkerCollector collector = new AutomaticMarkerCollector(PROJECT,
				new AutomaticMarkerSettings(true, EnumSet.of(AutomaticMarkerType.RECORDING_START,
						AutomaticMarkerType.RECORDING_END), 100));
		assertTrue(explosion(collector, 0).isEmpty());
		String take = "recording:" + new UUID(1, 1);
		assertTrue(collector.collect(new AutomaticMarkerEvent(AutomaticMarkerType.RECORDING_START, 10, take, "Start", null))
				.isPresent());
		assertTrue(collector.collect(new AutomaticMarkerEvent(AutomaticMarkerType.RECORDING_END, 12, take, "End", null))
				.isPresent());
		// Labels, keys and metadata are cut to what the validator accepts.
		AutomaticMarker cleaned = collector.collect(new AutomaticMarkerEvent(AutomaticMarkerType.RECORDING_START, 500,
				"k\0".repeat(600), " \0 ", Map.of("a\0", "b".repeat(9000)))).orElseThrow();
		assertEquals("k".repeat(512), cleaned.sourceKey());
		assertEquals("recording start", cleaned.label());
		assertEquals(Map.of("a", "b".repeat(8192)), cleaned.metadata());
		collector.updateSettings(new AutomaticMarkerSettings(false, EnumSet.allOf(AutomaticMarkerType.class), 100));
		assertTrue(collector.collect(new AutomaticMarkerEvent(AutomaticMarkerType.RECORDING_END, 900, take, "End", null))
				.isEmpty());
	}
}
