/*
 * Checks ProjectSession's save-beside-the-replay behavior and its refusals. editedSession() opens
 * a replay, adds audio, changes settings and runs one undo and one redo. That leaves a session
 * whose project has already been written as match.farp. The tests then reload that file, damage
 * it, or change the replay, and check that the session stops without rewriting the file.
 */
package dev.david629.flashbackactorreplay.client.session;

import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import dev.david629.flashbackactorreplay.project.AudioAsset;
import dev.david629.flashbackactorreplay.project.FarpFormatException;
import dev.david629.flashbackactorreplay.project.FarpProject;
import dev.david629.flashbackactorreplay.project.FarpProjectStore;
import dev.david629.flashbackactorreplay.project.ProjectSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The session paths that make no game calls: open, add audio, replace settings, undo and redo. */
class ProjectSessionTest {
	@TempDir
	Path dir;

	private Path replay() throws IOException {
		// Writes the same bytes on every call, so calling it again leaves the replay's content
		// unchanged.
		return Files.writeString(dir.resolve("match.zip"), "replay bytes");
	}

	private ProjectSession editedSession() throws IOException {
		ProjectSession session = new ProjectSession();
		session.openReplay(replay());
		assertEquals(ProjectSession.Status.READY, session.status());
		// With a start of 40 the asset ends, exclusive, at 90, so the 2.5 argument spans 50 ticks
		// here.
		AudioAsset audio = session.addAudio(Files.writeString(dir.resolve("voice.wav"), "audio"), 2.5, 40);
		assertEquals(90, audio.endTickExclusive());
		session.replaceSettings(new ProjectSettings(false, 4, 0.5, true, new AutomaticMarkerSettings(false, Set.of(), 0)));
		// Undo brings back snapping true and redo reapplies the edit, so the returned project has
		// snapping false.
		assertTrue(session.undo());
		assertTrue(session.project().orElseThrow().settings().snapping());
		assertTrue(session.redo());
		return session;
	}

	@Test
	void anEditedProjectIsSavedBesideTheReplayAndLoadsBackEqual() throws IOException {
		FarpProject edited = editedSession().project().orElseThrow();
		assertFalse(edited.settings().snapping());
		// The store loads match.farp for match.zip into a value equal to the session's project,
		// and a fresh session opening the same replay reaches the same project.
		assertEquals(edited, new FarpProjectStore().loadForReplay(dir.resolve("match.farp"), dir.resolve("match.zip")));
		ProjectSession reopened = new ProjectSession();
		reopened.openReplay(dir.resolve("match.zip"));
		assertEquals(ProjectSession.Status.READY, reopened.status());
		assertEquals(edited, reopened.project().orElseThrow());
	}

	@Test
	void aDamagedProjectIsNeverOverwritten() throws IOException {
		// The JSON is cut off mid-object, so it cannot be parsed.
		Path farp = Files.writeString(dir.resolve("match.farp"), "{\"version\": 1, \"name\": ");
		ProjectSession session = new ProjectSession();
		session.openReplay(replay());
		assertEquals(ProjectSession.Status.CORRUPT, session.status());
		assertTrue(session.diagnostic().startsWith("UNREADABLE: "), session.diagnostic());
		assertTrue(session.project().isEmpty());
		// Edits are refused with an IOException while the project is corrupt, and the broken file
		// keeps its exact text.
		assertThrows(IOException.class, () -> session.addAudio(replay(), 1, 0));
		assertEquals("{\"version\": 1, \"name\": ", Files.readString(farp));
	}

	@Test
	void aChangedReplayIsRefusedAndAnInvalidEditRollsBack() throws IOException {
		ProjectSession session = editedSession();
		FarpProject saved = session.project().orElseThrow();
		byte[] file = Files.readAllBytes(dir.resolve("match.farp"));
		// A gain the validator refuses fails the save: nothing is written and the edit is undone.
		assertThrows(FarpFormatException.class, () -> session.replaceSettings(
				new ProjectSettings(true, 1, 5.0, true, AutomaticMarkerSettings.defaults())));
		// Gains of 1 and 0.5 were accepted earlier; 5.0 leaves the session FAILED with the last
		// saved project still in place.
		assertEquals(ProjectSession.Status.FAILED, session.status());
		assertEquals(saved, session.project().orElseThrow());
		assertArrayEquals(file, Files.readAllBytes(dir.resolve("match.farp")));

		// Changing the replay's bytes means the saved project no longer matches it, so reopening
		// reports REPLAY_MISMATCH and leaves match.farp byte for byte as it was.
		Files.writeString(dir.resolve("match.zip"), "replay bytes, re-recorded");
		ProjectSession reopened = new ProjectSession();
		reopened.openReplay(dir.resolve("match.zip"));
		assertEquals(ProjectSession.Status.CORRUPT, reopened.status());
		assertTrue(reopened.diagnostic().startsWith("REPLAY_MISMATCH: "), reopened.diagnostic());
		assertArrayEquals(file, Files.readAllBytes(dir.resolve("match.farp")));
	}
}
