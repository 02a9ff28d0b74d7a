package dev.david629.flashbackactorreplay.project;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Objects;

/**
 * A file the project refers to: relative to the project directory, or an absolute external path.
 */
public record AssetPath(String value, boolean external) {
	public AssetPath {
		Objects.requireNonNull(value, "value");
		if (value.isBlank()) throw new IllegalArgumentException("asset path must not be blank");
	}

	/** The file this path names; a relative path may not leave the project directory. */
	public Path resolveAgainst(Path projectDirectory) throws FarpFormatException {
		try {
			Path path = Path.of(value);
			if (external) {
				if (!path.isAbsolute()) throw invalid("External asset path is not absolute");
				return path.normalize();
			}
			if (path.isAbsolute() || path.getRoot() != null) throw invalid("Project asset path is not relative");
			Path directory = projectDirectory.toAbsolutePath().normalize();
			Path resolved = directory.resolve(path).normalize();
			if (!resolved.startsWith(directory)) throw invalid("Project asset path leaves the project directory");
			return resolved;
		} catch (InvalidPathException exception) {
			throw new FarpFormatException(FarpFormatException.Reason.INVALID_PROJECT,
					"Asset path is not a valid path", exception);
		}
	}

	private static FarpFormatException invalid(String message) {
		return new FarpFormatException(FarpFormatException.Reason.INVALID_PROJECT, message);
	}
}
