/*
 * Saves fixture projects as match.farp beside a fake match.zip in a temporary directory and loads
 * them back with FarpProjectStore.loadForReplay. Each load failure surfaces as FarpFormatException
 * with a reason. UNREADABLE covers bad JSON, bad bytes and a missing replay. INVALID_PROJECT
 * covers a single damaged field or a failed validation. REPLAY_MISMATCH covers replay bytes that
 * no longer match the saved hash. Saves must leave exactly the project and the replay in the
 * directory.
 */
package dev.david629.flashbackactorreplay.project;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.david629.flashbackactorreplay.io.FileSha256;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FarpProjectStoreTest {
	private final FarpProjectStore store = new FarpProjectStore();
	@TempDir
	Path dir;

	/**
	 * The project records the SHA-256 of the replay file just written, so loads pass the replay
	 * check until the replay bytes change. The audio path is absolute and points inside the temp
	 * directory.
	 */
	private FarpProject saveBesideReplay() throws IOException {
		Files.writeString(dir.resolve("match.zip"), "replay bytes");
		FarpProject project = ProjectFixtures.project(FileSha256.digest(dir.resolve("match.zip")),
				dir.resolve("audio/voice.wav").toString());
		store.save(dir.resolve("match.farp"), project);
		return project;
	}

	@Test
	void everyComponentLoadsBackEqualWithExactNumbers() throws IOException {
		FarpProject project = saveBesideReplay();
		FarpProject loaded = store.loadForReplay(dir.resolve("match.farp"), dir.resolve("match.zip"));
		assertEquals(project, loaded);
		// Record equality already compares doubles by bits; spot-check the signed zero and NaN.
		assertEquals(Double.doubleToRawLongBits(-0.0),
				Double.doubleToRawLongBits(loaded.actors().getFirst().cursorPosition().y()));
		// The fixture cursor is (NaN, -0.0, 7), so these two checks pin the exact values after a
		// save and load.
		assertTrue(Double.isNaN(loaded.actors().getFirst().cursorPosition().x()));
		// A second save overwrites in place and leaves no temporary file behind.
		store.save(dir.resolve("match.farp"), loaded);
		try (var files = Files.list(dir)) {
			// Sorted names make the check independent of directory listing order; any leftover
			// file would add a third name.
			assertEquals(List.of("match.farp", "match.zip"), files.map(f -> f.getFileName().toString()).sorted().toList());
		}
	}

	@Test
	void anInvalidProjectIsNeverWritten() throws IOException {
		FarpProject project = saveBesideReplay();
		byte[] before = Files.readAllBytes(dir.resolve("match.farp"));
		// An empty name is the only change. Saving it must throw before match.farp is touched, so
		// its bytes and the file count stay the same.
		FarpProject broken = new FarpProject(project.projectId(), "", project.replay(), project.actors(),
				project.audio(), project.markers(), project.settings());
		FarpFormatException failure = assertThrows(FarpFormatException.class,
				() -> store.save(dir.resolve("match.farp"), broken));
		assertEquals(FarpFormatException.Reason.INVALID_PROJECT, failure.reason());
		assertArrayEquals(before, Files.readAllBytes(dir.resolve("match.farp")));
		try (var files = Files.list(dir)) {
			assertEquals(2, files.count());
		}
	}

	@Test
	void everyDamagedFileBecomesFarpFormatException() throws IOException {
		saveBesideReplay();
		Path file = dir.resolve("match.farp");
		String good = Files.readString(file);
		// The truncated JSON is written first, then loading it must fail as UNREADABLE.
		assertLoadFails(FarpFormatException.Reason.UNREADABLE, "{\"version\":1,");
		// Three raw bytes written directly; passing null to assertLoadFails keeps this file on
		// disk.
		Files.write(file, new byte[] {'"', (byte) 0xC3, '"'});
		assertLoadFails(FarpFormatException.Reason.UNREADABLE, null);
		// Each of these breaks one field of the saved file: a record constructor, a long that would
		// round, a missing field, an unknown enum name, an unknown version, and a validator range.
		List<Consumer<JsonObject>> damages = List.of(
				json -> lastFrame(json).addProperty("tick", 31),
				json -> json.getAsJsonArray("audio").get(0).getAsJsonObject().addProperty("startTick", 40.5),
				json -> lastFrame(json).remove("pose"),
				json -> lastFrame(json).addProperty("swingHand", "LEFT"),
				json -> json.addProperty("version", 2),
				json -> json.getAsJsonObject("settings").addProperty("ticksPerSecond", 25),
				json -> json.getAsJsonArray("audio").get(0).getAsJsonObject().addProperty("gain", 4.5),
				json -> json.add("actors", new JsonObject()));
		// Each damage is applied to a fresh parse of the good text, so exactly one field is broken
		// per load.
		for (Consumer<JsonObject> damage : damages) {
			JsonObject json = JsonParser.parseString(good).getAsJsonObject();
			damage.accept(json);
			assertLoadFails(FarpFormatException.Reason.INVALID_PROJECT, json.toString());
		}
		// Restores the valid project but changes the replay's bytes, so its hash no longer matches
		// the saved one.
		Files.writeString(file, good);
		Files.writeString(dir.resolve("match.zip"), "replay bytes, re-saved");
		assertLoadFails(FarpFormatException.Reason.REPLAY_MISMATCH, null);
		// With the replay gone, the hash can't be computed and the load is UNREADABLE.
		Files.delete(dir.resolve("match.zip"));
		assertLoadFails(FarpFormatException.Reason.UNREADABLE, null);
	}

	private static JsonObject lastFrame(JsonObject json) {
		// Index 1 of the first actor's first action clip; in the fixtures that is the frame at
		// tick 30, in a clip ranging 20..31.
		return json.getAsJsonArray("actors").get(0).getAsJsonObject().getAsJsonArray("actionClips").get(0)
				.getAsJsonObject().getAsJsonArray("frames").get(1).getAsJsonObject();
	}

	private void assertLoadFails(FarpFormatException.Reason reason, String content) throws IOException {
		// A null content reuses whatever is on disk. The content also serves as the assertThrows
		// message, to show which case failed.
		if (content != null) Files.writeString(dir.resolve("match.farp"), content);
		FarpFormatException failure = assertThrows(FarpFormatException.class,
				() -> store.loadForReplay(dir.resolve("match.farp"), dir.resolve("match.zip")), content);
		assertEquals(reason, failure.reason(), failure.getMessage());
	}
}
