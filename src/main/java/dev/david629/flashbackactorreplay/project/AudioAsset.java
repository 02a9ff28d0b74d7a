package dev.david629.flashbackactorreplay.project;

import java.util.Objects;
import java.util.UUID;

/** An imported audio file placed on the replay timeline, in ticks. */
public record AudioAsset(UUID id, String name, AssetPath source, String sha256,
		long startTick, long endTickExclusive, long sourceOffsetMillis, double gain,
		boolean muted, long fadeInTicks, long fadeOutTicks) {
	/** Ranges are checked later by FarpValidator. */
	public AudioAsset {
		Objects.requireNonNull(id, "id");
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(sha256, "sha256");
	}
}
