package dev.david629.flashbackactorreplay.project;

import dev.david629.flashbackactorreplay.marker.AutomaticMarker;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** The whole .farp project; a value, compared by its contents. */
public record FarpProject(UUID projectId, String name, ReplayReference replay,
		List<ProjectActor> actors, List<AudioAsset> audio, List<AutomaticMarker> markers,
		ProjectSettings settings) {
	/** Lists are copied; everything else is checked later by FarpValidator. */
	public FarpProject {
		Objects.requireNonNull(projectId, "projectId");
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(replay, "replay");
		actors = List.copyOf(actors);
		audio = List.copyOf(audio);
		markers = List.copyOf(markers);
		Objects.requireNonNull(settings, "settings");
	}
}
