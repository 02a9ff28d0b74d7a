/*
 * Holds project-wide snapping, gain, external-asset and automatic-marker settings; only the marker
 * settings are null-checked here, and FarpValidator enforces the numeric ranges.
 */
package dev.david629.flashbackactorreplay.project;

import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;

import java.util.Objects;

/** Project-wide settings. */
public record ProjectSettings(
		boolean snapping, long snapStepTicks, double masterGain,
		boolean externalAssetsAllowed,
		AutomaticMarkerSettings automaticMarkers) {
	public ProjectSettings {
		Objects.requireNonNull(automaticMarkers, "automaticMarkers");
	}

	/** Accepts only the official rate of 20 ticks per second. */
	public ProjectSettings(int officialTicksPerSecond,
			boolean snapping, long snapStepTicks, double masterGain,
			boolean externalAssetsAllowed,
			AutomaticMarkerSettings automaticMarkers) {
		this(snapping, snapStepTicks, masterGain, externalAssetsAllowed,
				automaticMarkers);
		// The check runs after delegation because this(...) must come first. The tick rate is only
		// checked, never stored.
		if (officialTicksPerSecond != 20) {
			throw new IllegalArgumentException("Official Minecraft replay time uses exactly 20 ticks per second");
		}
	}
}
