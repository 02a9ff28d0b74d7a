package dev.david629.flashbackactorreplay.project;

import java.util.Objects;

/** Reference to the official replay and its SHA-256 hash. */
public record ReplayReference(AssetPath path,
		String sha256) {
	/**
	 * Both parts are required; hash format and path are checked later by FarpValidator.
	 */
	public ReplayReference {
		Objects.requireNonNull(path, "path");
		Objects.requireNonNull(sha256, "sha256");
	}
}
