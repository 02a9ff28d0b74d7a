package dev.david629.flashbackactorreplay.marker;

import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules under MarkerSessionCoordinatorTest: seeks, stable ids, cleaning, a global switch. */
class AutomaticMarkerCollectorTest {
	private static final UUID PROJECT = new UUID(7, 7);

	private static Optional<AutomaticMarker> explosion(AutomaticMarkerCollector collector, long tick) {
		return collector.collect(new AutomaticMarkerEvent(AutomaticMarkerType.EXPLOSION, tick, "explosion:10,64,-3",
				"Explosion", Map.of("power", "4.0")));
	}

	@Test
	void markersStayValidStableAndDeduplicatedAcrossSeeks() {
		AutomaticMarkerCollector collector = new AutomaticMarkerCollector(PROJECT, AutomaticMarkerSettings.defaults());
		AutomaticMarker first = explosion(collector, 1000).orElseThrow();
		// After a seek back the window counts backwards too.
		assertTrue(explosion(collector, 901).isEmpty());
		assertTrue(explosion(collector, 900).isPresent());
		// The same event in the same project always gets the same id.
		assertEquals(first, explosion(new AutomaticMarkerCollector(PROJECT, AutomaticMarkerSettings.defaults()), 1000)
				.orElseThrow());
		// Keys, labels and metadata are cut to what FarpValidator accepts, and NUL is dropped.
		AutomaticMarker cleaned = collector.collect(new AutomaticMarkerEvent(AutomaticMarkerType.RECORDING_START, -5,
				"k\0".repeat(600), " \0 ", Map.of("a\0", "b".repeat(9000), "\0", "dropped"))).orElseThrow();
		assertEquals(0, cleaned.officialReplayTick());
		assertEquals("k".repeat(512), cleaned.sourceKey());
		assertEquals("recording start", cleaned.label());
		assertEquals(Map.of("a", "b".repeat(8192)), cleaned.metadata());
		collector.updateSettings(new AutomaticMarkerSettings(false, EnumSet.allOf(AutomaticMarkerType.class), 100));
		assertTrue(explosion(collector, 5000).isEmpty());
	}
}
