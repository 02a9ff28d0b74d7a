/*
 * Builds projects from the ProjectFixtures base that each break one FarpValidator rule, validates
 * them against an absolute project directory, and expects INVALID_PROJECT with a message
 * containing a set fragment. A boundary project at the exact fade and gain limits must pass first.
 */
package dev.david629.flashbackactorreplay.project;

import dev.david629.flashbackactorreplay.actor.ActorActionEvent;
import dev.david629.flashbackactorreplay.actor.ActorActionEventType;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static dev.david629.flashbackactorreplay.project.ProjectFixtures.HASH;
import static dev.david629.flashbackactorreplay.project.ProjectFixtures.id;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FarpValidatorTest {
	/**
	 * Made absolute so the external audio path below counts as absolute and lies inside this
	 * directory.
	 */
	private static final Path DIR = Path.of("/projects/r").toAbsolutePath();
	private static final AssetPath EXTERNAL = new AssetPath(DIR.resolve("voice.wav").toString(), true);
	private static final FarpProject BASE = ProjectFixtures.project(HASH, EXTERNAL.value());
	private static final SkinReference SKIN = SkinReference.profile(id(99), SkinReference.Model.WIDE);

	private static FarpProject with(String name, ReplayReference replay, List<ProjectActor> actors,
			List<AudioAsset> audio, ProjectSettings settings) {
		return new FarpProject(BASE.projectId(), name, replay, actors, audio, BASE.markers(), settings);
	}

	private static FarpProject withAudio(AudioAsset... audio) {
		return with(BASE.name(), BASE.replay(), BASE.actors(), List.of(audio), BASE.settings());
	}

	/**
	 * Every clip from this helper has the UUID id(30), so two of them in one project are
	 * duplicates.
	 */
	private static AudioAsset audio(long start, long end, double gain, long fadeIn, long fadeOut) {
		return new AudioAsset(id(30), "voice.wav", EXTERNAL, HASH, start, end, 0, gain, false, fadeIn, fadeOut);
	}

	@Test
	void limitsHoldAcrossTheWholeProject() {
		// Fades that exactly fill a clip and a gain of exactly 4 are allowed.
		assertDoesNotThrow(() -> FarpValidator.validate(withAudio(audio(0, 100, 4.0, 70, 30)), DIR));

		// Each entry pairs the text the failure message must contain with a project that breaks
		// that one rule.
		List<Map.Entry<String, FarpProject>> broken = new ArrayList<>();
		// Clip UUIDs are unique across actors and across presence and action clips.
		broken.add(Map.entry("Duplicate actor clip UUID", with(BASE.name(), BASE.replay(), List.of(
				ProjectFixtures.actor(id(10), id(11), id(12), SKIN, List.of()),
				ProjectFixtures.actor(id(20), id(21), id(11), SKIN, List.of())), BASE.audio(), BASE.settings())));
		// 600,000 events per actor pass alone but not together.
		List<ActorActionEvent> events = Collections.nCopies(600_000, ActorActionEvent.of(ActorActionEventType.SWING));
		broken.add(Map.entry("Too many action events", with(BASE.name(), BASE.replay(), List.of(
				ProjectFixtures.actor(id(10), id(11), id(12), SKIN, events),
				ProjectFixtures.actor(id(20), id(21), id(22), SKIN, events)), BASE.audio(), BASE.settings())));
		// 71 + 30 = 101, one tick more than the clip's length of 100.
		broken.add(Map.entry("Combined audio fades", withAudio(audio(0, 100, 1, 71, 30))));
		// The fade-out of Long.MAX_VALUE is far above the 100-tick length on its own.
		broken.add(Map.entry("Combined audio fades", withAudio(audio(0, 100, 1, 0, Long.MAX_VALUE))));
		broken.add(Map.entry("Audio gain must be finite", withAudio(audio(0, 100, Double.NaN, 0, 0))));
		// Start and end are both 5, so the range is empty.
		broken.add(Map.entry("Audio placement end tick", withAudio(audio(5, 5, 1, 0, 0))));
		broken.add(Map.entry("Duplicate audio UUID", withAudio(audio(0, 1, 1, 0, 0), audio(0, 1, 1, 0, 0))));
		List<AudioAsset> tooMany = new ArrayList<>();
		// The ids run from id(1000) to id(1128) and are distinct, so only the limit on the count
		// of 129 assets is hit.
		for (int i = 0; i < 129; i++) tooMany.add(new AudioAsset(id(1000 + i), "a", EXTERNAL, HASH, 0, 1, 0, 1, false, 0, 0));
		broken.add(Map.entry("Too many audio assets", with(BASE.name(), BASE.replay(), BASE.actors(), tooMany, BASE.settings())));
		// The base audio is external, and settings(false) forbids external paths.
		broken.add(Map.entry("External audio path is disabled",
				with(BASE.name(), BASE.replay(), BASE.actors(), BASE.audio(), ProjectFixtures.settings(false))));
		// Actors and audio are empty here and in the cases below, so only the rule under test can
		// fail.
		broken.add(Map.entry("leaves the project directory", with(BASE.name(),
				new ReplayReference(new AssetPath("../other/match.zip", false), HASH), List.of(), List.of(), BASE.settings())));
		// Dropping the first character leaves 63 of the 64 hex digits.
		broken.add(Map.entry("official replay SHA-256", with(BASE.name(),
				new ReplayReference(BASE.replay().path(), HASH.substring(1)), List.of(), List.of(), BASE.settings())));
		broken.add(Map.entry("Project name contains a null character", with("a\0b", BASE.replay(), List.of(), List.of(), BASE.settings())));
		// 129 characters.
		broken.add(Map.entry("Project name length", with("n".repeat(129), BASE.replay(), List.of(), List.of(), BASE.settings())));
		broken.add(Map.entry("Skin profile UUID is invalid", with(BASE.name(), BASE.replay(), List.of(ProjectFixtures.actor(
				id(10), id(11), id(12), new SkinReference("not-a-uuid", null, "", SkinReference.Model.WIDE), List.of())),
				List.of(), BASE.settings())));
		// A window of 1,000,001.
		broken.add(Map.entry("deduplication window is too large", with(BASE.name(), BASE.replay(), List.of(), List.of(),
				new ProjectSettings(true, 1, 1, true, new AutomaticMarkerSettings(true, Set.of(), 1_000_001)))));

		// Every case must fail with the same reason; the message check is what tells the cases
		// apart.
		broken.forEach(entry -> {
			String message = entry.getKey();
			FarpProject project = entry.getValue();
			FarpFormatException failure = assertThrows(FarpFormatException.class,
					() -> FarpValidator.validate(project, DIR), message);
			assertEquals(FarpFormatException.Reason.INVALID_PROJECT, failure.reason());
			assertTrue(failure.getMessage().contains(message), failure.getMessage());
		});
	}
}
