/*
 * Persists a FarpProject as one JSON tree and reads it back. save validates, builds the tree with
 * the write helpers, and swaps it in through a uniquely named temporary file. loadForReplay
 * parses, rebuilds the records with the read helpers, validates, then hashes the replay file and
 * requires a match. Writers and readers use the same keys, so a key renamed on one side must be
 * renamed on the other. The only shared state is the Gson instance.
 */
package dev.david629.flashbackactorreplay.project;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorActionEvent;
import dev.david629.flashbackactorreplay.actor.ActorActionEventType;
import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorHand;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.ActorPresenceClip;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.TickRange;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.io.FileSha256;
import dev.david629.flashbackactorreplay.marker.AutomaticMarker;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Reads and writes the .farp sidecar: one JSON object holding every component of the project.
 * Numbers are written in Java's shortest form and read back from their text, so doubles and
 * floats keep their exact bits (-0.0 included) and longs never pass through a double.
 */
public final class FarpProjectStore {
	/** The only format this store writes and reads. */
	public static final int FORMAT_VERSION = 1;

	/** Special floating-point values are written as the bare words NaN and Infinity. */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
			.serializeSpecialFloatingPointValues().create();

	/**
	 * Loads a project and checks it against its replay. Every failure, including a broken record
	 * inside the file, becomes FarpFormatException; the file is never changed.
	 */
	public FarpProject loadForReplay(Path projectFile, Path replayFile) throws FarpFormatException {
		JsonElement tree;
		// A failed read and text that is not JSON both count as UNREADABLE; JSON that parses but
		// has the wrong shape is reported as INVALID_PROJECT below.
		try (Reader reader = Files.newBufferedReader(projectFile, StandardCharsets.UTF_8)) {
			tree = JsonParser.parseReader(reader);
		} catch (IOException exception) {
			throw new FarpFormatException(FarpFormatException.Reason.UNREADABLE,
					"Project file cannot be read: " + exception.getMessage(), exception);
		} catch (JsonParseException exception) {
			throw new FarpFormatException(FarpFormatException.Reason.UNREADABLE,
					"Project file is not valid JSON: " + exception.getMessage(), exception);
		}
		FarpProject project;
		try {
			// getAsJsonObject throws IllegalStateException when the top level is an array or a
			// primitive. That, an unknown enum name, a malformed UUID and a number that fails to
			// parse all reach the catch below as unchecked exceptions.
			project = readProject(tree.getAsJsonObject());
		} catch (RuntimeException exception) {
			throw new FarpFormatException(FarpFormatException.Reason.INVALID_PROJECT,
					"Project file is malformed: " + exception.getMessage(), exception);
		}
		// Validation runs against the directory that holds the project file, the same directory
		// save uses, so relative asset paths resolve alike on both sides. It comes before hashing,
		// so a broken project fails without reading the replay.
		FarpValidator.validate(project, projectFile.toAbsolutePath().getParent());
		String replaySha256;
		try {
			// The whole replay file is streamed through SHA-256, which makes this the slowest step
			// for a large replay.
			replaySha256 = FileSha256.digest(replayFile);
		} catch (IOException exception) {
			throw new FarpFormatException(FarpFormatException.Reason.UNREADABLE,
					"Replay file cannot be read: " + exception.getMessage(), exception);
		}
		// FileSha256 returns lowercase hex; comparing without case also accepts a stored hash
		// written in capitals.
		if (!replaySha256.equalsIgnoreCase(project.replay().sha256())) {
			throw new FarpFormatException(FarpFormatException.Reason.REPLAY_MISMATCH,
					"Project belongs to a replay with a different SHA-256");
		}
		return project;
	}

	/**
	 * Validates, then writes a temporary file beside the project and moves it over the old one, so
	 * a failed write leaves the previous file as it was.
	 */
	public void save(Path projectFile, FarpProject project) throws IOException {
		Path directory = projectFile.toAbsolutePath().getParent();
		// Validation throws before anything touches the disk, so an invalid project never replaces
		// the existing file.
		FarpValidator.validate(project, directory);
		JsonObject tree = writeProject(project);
		// A random UUID in the name keeps two saves of the same file from sharing a temporary
		// file. CREATE_NEW makes the open fail rather than overwrite a file that already exists
		// there.
		Path temporary = projectFile.resolveSibling(projectFile.getFileName() + "." + UUID.randomUUID() + ".tmp");
		try {
			try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
				// The Gson instance has no pretty printing, so the tree is written compactly, and
				// characters such as < and & are written unescaped.
				GSON.toJson(tree, writer);
			}
			try {
				// With an atomic replace, a reader sees either the old file or the new one. Where
				// the file system cannot do that, a plain replace is used instead.
				Files.move(temporary, projectFile, StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException exception) {
				Files.move(temporary, projectFile, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temporary file is gone and this does nothing. After a
			// failed write or move it removes the partial file, and the exception still
			// propagates.
			Files.deleteIfExists(temporary);
		}
	}

	// ---------------------------------------------------------------- writing

	private static JsonObject writeProject(FarpProject project) {
		JsonObject json = new JsonObject();
		// version comes first and is also the first field readProject checks; FORMAT_VERSION is
		// the only value it accepts.
		json.addProperty("version", FORMAT_VERSION);
		json.addProperty("projectId", project.projectId().toString());
		json.addProperty("name", project.name());
		JsonObject replay = new JsonObject();
		replay.add("path", writePath(project.replay().path()));
		replay.addProperty("sha256", project.replay().sha256());
		json.add("replay", replay);
		json.add("settings", writeSettings(project.settings()));
		json.add("actors", array(project.actors(), FarpProjectStore::writeActor));
		json.add("audio", array(project.audio(), FarpProjectStore::writeAudio));
		json.add("markers", array(project.markers(), FarpProjectStore::writeMarker));
		return json;
	}

	private static JsonObject writePath(AssetPath path) {
		JsonObject json = new JsonObject();
		json.addProperty("value", path.value());
		json.addProperty("external", path.external());
		return json;
	}

	private static JsonObject writeSettings(ProjectSettings settings) {
		JsonObject json = new JsonObject();
		// ticksPerSecond is written as the constant 20 rather than taken from settings;
		// readSettings passes the stored number to ProjectSettings.
		json.addProperty("ticksPerSecond", 20);
		json.addProperty("snapping", settings.snapping());
		json.addProperty("snapStepTicks", settings.snapStepTicks());
		json.addProperty("masterGain", settings.masterGain());
		json.addProperty("externalAssetsAllowed", settings.externalAssetsAllowed());
		AutomaticMarkerSettings markers = settings.automaticMarkers();
		JsonObject markerJson = new JsonObject();
		markerJson.addProperty("enabled", markers.enabled());
		// enabledTypes wraps an EnumSet, so names come out in declaration order, e.g. PLAYER_DEATH
		// before EXPLOSION, whatever order they were added in.
		markerJson.add("enabledTypes", array(markers.enabledTypes(), type -> new JsonPrimitive(type.name())));
		markerJson.addProperty("deduplicationWindowTicks", markers.deduplicationWindowTicks());
		json.add("automaticMarkers", markerJson);
		return json;
	}

	private static JsonObject writeActor(ProjectActor actor) {
		ActorDefinition definition = actor.definition();
		JsonObject json = new JsonObject();
		// The clips below store no actor id; readActor gives every clip the id of the actor object
		// that holds it.
		json.addProperty("id", definition.id().toString());
		json.addProperty("name", definition.name());
		json.addProperty("skinReference", definition.skinReference());
		// The initial transform is flattened into position, yaw and pitch keys on the actor
		// object.
		json.add("position", writeVec(definition.initialTransform().position()));
		json.addProperty("yaw", definition.initialTransform().yaw());
		json.addProperty("pitch", definition.initialTransform().pitch());
		// Both clip kinds start with the clipId, start and endExclusive keys from writeClipHead,
		// which readRange reads back.
		json.add("presenceClips", array(definition.presenceClips(), clip -> {
			JsonObject clipJson = writeClipHead(clip.clipId(), clip.range());
			clipJson.addProperty("visible", clip.visible());
			return clipJson;
		}));
		json.add("actionClips", array(definition.actionClips(), clip -> {
			JsonObject clipJson = writeClipHead(clip.clipId(), clip.range());
			clipJson.add("frames", array(clip.frames(), FarpProjectStore::writeFrame));
			return clipJson;
		}));
		json.addProperty("visible", definition.visible());
		json.addProperty("includedInExport", definition.includedInExport());
		// skin holds the full SkinReference object; skinReference above is a separate string taken
		// from the definition.
		json.add("skin", writeSkin(actor.skin()));
		ActorInventory inventory = actor.inventory();
		JsonObject inventoryJson = new JsonObject();
		// The hotbar is an array, so slot order is array order, and selectedHotbarSlot is stored
		// as a plain int beside it.
		inventoryJson.add("hotbar", array(inventory.hotbar(), FarpProjectStore::writeItem));
		inventoryJson.addProperty("selectedHotbarSlot", inventory.selectedHotbarSlot());
		inventoryJson.add("offHand", writeItem(inventory.offHand()));
		// Armor is an object keyed by slot enum name, so only slots present in the map appear in
		// the file.
		inventoryJson.add("armor", writeArmor(inventory.armor()));
		json.add("inventory", inventoryJson);
		json.add("cursorPosition", writeVec(actor.cursorPosition()));
		return json;
	}

	private static JsonObject writeClipHead(UUID clipId, TickRange range) {
		JsonObject json = new JsonObject();
		json.addProperty("clipId", clipId.toString());
		json.addProperty("start", range.startInclusive());
		json.addProperty("endExclusive", range.endExclusive());
		return json;
	}

	private static JsonObject writeSkin(SkinReference skin) {
		JsonObject json = new JsonObject();
		json.addProperty("profileUuid", skin.profileUuid());
		// texture is left out when null; readSkin treats a missing key and a JSON null the same
		// way, as no texture.
		if (skin.texture() != null) json.add("texture", writePath(skin.texture()));
		json.addProperty("sha256", skin.sha256());
		json.addProperty("model", skin.model().name());
		json.addProperty("texturePropertyValue", skin.texturePropertyValue());
		json.addProperty("texturePropertySignature", skin.texturePropertySignature());
		return json;
	}

	private static JsonObject writeFrame(ActorFrame frame) {
		JsonObject json = new JsonObject();
		json.addProperty("tick", frame.tick());
		json.add("position", writeVec(frame.position()));
		json.add("previousPosition", writeVec(frame.previousPosition()));
		json.add("velocity", writeVec(frame.velocity()));
		json.addProperty("yaw", frame.yaw());
		json.addProperty("pitch", frame.pitch());
		json.addProperty("headYaw", frame.headYaw());
		json.addProperty("bodyYaw", frame.bodyYaw());
		json.addProperty("pose", frame.pose());
		json.addProperty("onGround", frame.onGround());
		json.addProperty("fallDistance", frame.fallDistance());
		json.addProperty("horizontalCollision", frame.horizontalCollision());
		json.addProperty("verticalCollision", frame.verticalCollision());
		json.addProperty("sprinting", frame.sprinting());
		json.addProperty("crouching", frame.crouching());
		json.addProperty("swimming", frame.swimming());
		json.addProperty("fallFlying", frame.fallFlying());
		json.addProperty("jumping", frame.jumping());
		json.addProperty("walkAnimation", frame.walkAnimation());
		json.addProperty("walkAnimationSpeed", frame.walkAnimationSpeed());
		// Hands, models, event types, marker types and armor slots are stored by enum name and
		// read back with valueOf, so renaming a constant makes existing files unreadable.
		json.addProperty("swingHand", frame.swingHand().name());
		json.addProperty("itemUseHand", frame.itemUseHand().name());
		json.addProperty("selectedHotbarSlot", frame.selectedHotbarSlot());
		json.add("mainHand", writeItem(frame.mainHand()));
		json.add("offHand", writeItem(frame.offHand()));
		json.add("armor", writeArmor(frame.armor()));
		// Each event becomes its type name plus a payload object whose values are all strings.
		json.add("events", array(frame.events(), event -> {
			JsonObject eventJson = new JsonObject();
			eventJson.addProperty("type", event.type().name());
			eventJson.add("payload", writeStrings(event.payload()));
			return eventJson;
		}));
		return json;
	}

	private static JsonObject writeItem(ActorItemStack item) {
		JsonObject json = new JsonObject();
		json.addProperty("itemId", item.itemId());
		json.addProperty("count", item.count());
		json.addProperty("damage", item.damage());
		json.addProperty("customName", item.customName());
		JsonObject enchantments = new JsonObject();
		// Enchantments become an object mapping id to level; readItem reads each level back with
		// intValue.
		item.enchantments().forEach(enchantments::addProperty);
		json.add("enchantments", enchantments);
		json.addProperty("customModelData", item.customModelData());
		json.add("dataComponents", writeStrings(item.dataComponents()));
		return json;
	}

	private static JsonObject writeArmor(Map<ActorArmorSlot, ActorItemStack> armor) {
		JsonObject json = new JsonObject();
		armor.forEach((slot, item) -> json.add(slot.name(), writeItem(item)));
		return json;
	}

	private static JsonObject writeAudio(AudioAsset audio) {
		JsonObject json = new JsonObject();
		json.addProperty("id", audio.id().toString());
		json.addProperty("name", audio.name());
		json.add("source", writePath(audio.source()));
		json.addProperty("sha256", audio.sha256());
		json.addProperty("startTick", audio.startTick());
		json.addProperty("endTickExclusive", audio.endTickExclusive());
		json.addProperty("sourceOffsetMillis", audio.sourceOffsetMillis());
		json.addProperty("gain", audio.gain());
		json.addProperty("muted", audio.muted());
		json.addProperty("fadeInTicks", audio.fadeInTicks());
		json.addProperty("fadeOutTicks", audio.fadeOutTicks());
		return json;
	}

	private static JsonObject writeMarker(AutomaticMarker marker) {
		JsonObject json = new JsonObject();
		json.addProperty("id", marker.id().toString());
		json.addProperty("type", marker.type().name());
		json.addProperty("officialReplayTick", marker.officialReplayTick());
		json.addProperty("sourceKey", marker.sourceKey());
		json.addProperty("label", marker.label());
		json.add("metadata", writeStrings(marker.metadata()));
		return json;
	}

	private static JsonObject writeVec(ActorVec3 vec) {
		JsonObject json = new JsonObject();
		// Gson writes a Number through its toString, e.g. 0.1 as 0.1 and -0.0 as -0.0, and
		// doubleValue parses that text back to the same bits.
		json.addProperty("x", vec.x());
		json.addProperty("y", vec.y());
		json.addProperty("z", vec.z());
		return json;
	}

	private static JsonObject writeStrings(Map<String, String> values) {
		JsonObject json = new JsonObject();
		// Every value is added as a JSON string, which readStrings requires when reading back.
		values.forEach(json::addProperty);
		return json;
	}

	private static <T> JsonArray array(Iterable<T> values, Function<T, JsonElement> writer) {
		JsonArray json = new JsonArray();
		// Accepts any Iterable, so lists and sets share one helper; elements are written in
		// iteration order.
		for (T value : values) json.add(writer.apply(value));
		return json;
	}

	// ---------------------------------------------------------------- reading
	// Every reader throws an unchecked exception on a missing or mistyped field; loadForReplay
	// turns it into FarpFormatException.

	private static FarpProject readProject(JsonObject json) {
		// Read from its text, so 1.0 fails in Long.parseLong and a quoted 1 fails the type check;
		// loadForReplay reports either as INVALID_PROJECT.
		long version = longValue(json, "version");
		// The version is checked before any other field, so a file in another format reports its
		// version rather than some missing field.
		if (version != FORMAT_VERSION) throw new IllegalArgumentException("unsupported format version " + version);
		JsonObject replay = object(json, "replay");
		// Java evaluates these arguments left to right, so the first missing or mistyped field in
		// this order is the one the error names.
		return new FarpProject(uuid(json, "projectId"), string(json, "name"),
				new ReplayReference(readPath(object(replay, "path")), string(replay, "sha256")),
				list(json, "actors", FarpProjectStore::readActor),
				list(json, "audio", FarpProjectStore::readAudio),
				list(json, "markers", FarpProjectStore::readMarker),
				readSettings(object(json, "settings")));
	}

	private static AssetPath readPath(JsonObject json) {
		return new AssetPath(string(json, "value"), bool(json, "external"));
	}

	private static ProjectSettings readSettings(JsonObject json) {
		JsonObject markers = object(json, "automaticMarkers");
		// The EnumSet merges duplicate names, and an unknown name throws from valueOf.
		Set<AutomaticMarkerType> types = EnumSet.noneOf(AutomaticMarkerType.class);
		for (JsonElement type : array(markers, "enabledTypes")) {
			types.add(AutomaticMarkerType.valueOf(type.getAsJsonPrimitive().getAsString()));
		}
		return new ProjectSettings(intValue(json, "ticksPerSecond"), bool(json, "snapping"),
				longValue(json, "snapStepTicks"), doubleValue(json, "masterGain"),
				bool(json, "externalAssetsAllowed"),
				new AutomaticMarkerSettings(bool(markers, "enabled"), types,
						longValue(markers, "deduplicationWindowTicks")));
	}

	private static ProjectActor readActor(JsonObject json) {
		// The actor id is read first because each clip reader below takes it as the clip's owner.
		UUID actorId = uuid(json, "id");
		List<ActorPresenceClip> presenceClips = list(json, "presenceClips", clip -> new ActorPresenceClip(
				uuid(clip, "clipId"), actorId, readRange(clip), bool(clip, "visible")));
		List<ActorActionClip> actionClips = list(json, "actionClips", clip -> new ActorActionClip(
				uuid(clip, "clipId"), actorId, readRange(clip),
				list(clip, "frames", FarpProjectStore::readFrame)));
		// The arguments follow the ActorDefinition constructor order. Neighbouring booleans share
		// a type, so swapping two would still compile but exchange their values.
		ActorDefinition definition = new ActorDefinition(actorId, string(json, "name"),
				string(json, "skinReference"),
				new ActorTransform(readVec(object(json, "position")),
						floatValue(json, "yaw"), floatValue(json, "pitch")),
				presenceClips, actionClips, bool(json, "visible"), bool(json, "includedInExport"));
		JsonObject inventory = object(json, "inventory");
		return new ProjectActor(definition, readSkin(object(json, "skin")),
				new ActorInventory(list(inventory, "hotbar", FarpProjectStore::readItem),
						intValue(inventory, "selectedHotbarSlot"),
						readItem(object(inventory, "offHand")), readArmor(object(inventory, "armor"))),
				readVec(object(json, "cursorPosition")));
	}

	private static TickRange readRange(JsonObject json) {
		return new TickRange(longValue(json, "start"), longValue(json, "endExclusive"));
	}

	private static SkinReference readSkin(JsonObject json) {
		// texture is read with json.get instead of field, so it is the one field that may be
		// absent or null.
		JsonElement texture = json.get("texture");
		return new SkinReference(string(json, "profileUuid"),
				texture == null || texture.isJsonNull() ? null : readPath(texture.getAsJsonObject()),
				string(json, "sha256"), SkinReference.Model.valueOf(string(json, "model")),
				string(json, "texturePropertyValue"), string(json, "texturePropertySignature"));
	}

	private static ActorFrame readFrame(JsonObject json) {
		// The arguments must follow the ActorFrame constructor order exactly. Long runs of floats
		// and booleans share a type, so a swap would compile and silently exchange values.
		return new ActorFrame(longValue(json, "tick"),
				readVec(object(json, "position")), readVec(object(json, "previousPosition")),
				readVec(object(json, "velocity")),
				floatValue(json, "yaw"), floatValue(json, "pitch"),
				floatValue(json, "headYaw"), floatValue(json, "bodyYaw"),
				string(json, "pose"), bool(json, "onGround"), floatValue(json, "fallDistance"),
				bool(json, "horizontalCollision"), bool(json, "verticalCollision"),
				bool(json, "sprinting"), bool(json, "crouching"), bool(json, "swimming"),
				bool(json, "fallFlying"), bool(json, "jumping"),
				floatValue(json, "walkAnimation"), floatValue(json, "walkAnimationSpeed"),
				ActorHand.valueOf(string(json, "swingHand")),
				ActorHand.valueOf(string(json, "itemUseHand")),
				intValue(json, "selectedHotbarSlot"),
				readItem(object(json, "mainHand")), readItem(object(json, "offHand")),
				readArmor(object(json, "armor")),
				list(json, "events", event -> new ActorActionEvent(
						ActorActionEventType.valueOf(string(event, "type")),
						readStrings(object(event, "payload")))));
	}

	private static ActorItemStack readItem(JsonObject json) {
		Map<String, Integer> enchantments = new HashMap<>();
		JsonObject enchantmentJson = object(json, "enchantments");
		// Every key is taken as an enchantment id; a level such as 2.5 or a quoted "2" fails
		// intValue.
		for (String id : enchantmentJson.keySet()) {
			enchantments.put(id, intValue(enchantmentJson, id));
		}
		return new ActorItemStack(string(json, "itemId"),
				intValue(json, "count"), intValue(json, "damage"),
				string(json, "customName"), enchantments, string(json, "customModelData"),
				readStrings(object(json, "dataComponents")));
	}

	private static Map<ActorArmorSlot, ActorItemStack> readArmor(JsonObject json) {
		// The EnumMap keeps slots in enum order, whatever order the file lists them in; an unknown
		// slot name throws from valueOf.
		Map<ActorArmorSlot, ActorItemStack> armor = new EnumMap<>(ActorArmorSlot.class);
		for (String slot : json.keySet()) {
			armor.put(ActorArmorSlot.valueOf(slot), readItem(object(json, slot)));
		}
		return armor;
	}

	private static AudioAsset readAudio(JsonObject json) {
		return new AudioAsset(uuid(json, "id"), string(json, "name"), readPath(object(json, "source")),
				string(json, "sha256"), longValue(json, "startTick"), longValue(json, "endTickExclusive"),
				longValue(json, "sourceOffsetMillis"), doubleValue(json, "gain"), bool(json, "muted"),
				longValue(json, "fadeInTicks"), longValue(json, "fadeOutTicks"));
	}

	private static AutomaticMarker readMarker(JsonObject json) {
		return new AutomaticMarker(uuid(json, "id"), AutomaticMarkerType.valueOf(string(json, "type")),
				longValue(json, "officialReplayTick"), string(json, "sourceKey"), string(json, "label"),
				readStrings(object(json, "metadata")));
	}

	private static ActorVec3 readVec(JsonObject json) {
		return new ActorVec3(doubleValue(json, "x"), doubleValue(json, "y"), doubleValue(json, "z"));
	}

	private static Map<String, String> readStrings(JsonObject json) {
		Map<String, String> values = new HashMap<>();
		// Every value must be a JSON string; a number such as 5 is rejected by the type check
		// rather than turned into "5".
		for (String key : json.keySet()) values.put(key, string(json, key));
		return values;
	}

	private static <T> List<T> list(JsonObject json, String key, Function<JsonObject, T> reader) {
		List<T> values = new ArrayList<>();
		// Each element must be an object; getAsJsonObject throws IllegalStateException otherwise,
		// which loadForReplay reports as INVALID_PROJECT.
		for (JsonElement element : array(json, key)) values.add(reader.apply(element.getAsJsonObject()));
		return values;
	}

	private static JsonElement field(JsonObject json, String key) {
		JsonElement value = json.get(key);
		// A JSON null counts as missing, so every reader that goes through field treats "key":
		// null the same as an absent key.
		if (value == null || value.isJsonNull()) throw new IllegalArgumentException("missing field " + key);
		return value;
	}

	private static JsonObject object(JsonObject json, String key) {
		return field(json, key).getAsJsonObject();
	}

	private static JsonArray array(JsonObject json, String key) {
		return field(json, key).getAsJsonArray();
	}

	/**
	 * With expectString true, only a JSON string passes. With false, a number passes, and a string
	 * passes only when its text is NaN, Infinity or -Infinity. Double and float parsing accept
	 * those three, while long and int parsing reject them. Booleans never pass here; bool reads
	 * them itself.
	 */
	private static JsonPrimitive primitive(JsonObject json, String key, boolean expectString) {
		JsonPrimitive value = field(json, key).getAsJsonPrimitive();
		if (value.isString() != expectString || value.isBoolean()) {
			// A lenient parse reads NaN and Infinity as unquoted strings.
			String text = value.getAsString();
			// A quoted "NaN" cannot be told apart from the unquoted form, so it is accepted as
			// well.
			if (expectString || !(text.equals("NaN") || text.equals("Infinity") || text.equals("-Infinity"))) {
				throw new IllegalArgumentException("field " + key + " has the wrong type");
			}
		}
		return value;
	}

	private static String string(JsonObject json, String key) {
		return primitive(json, key, true).getAsString();
	}

	private static boolean bool(JsonObject json, String key) {
		JsonPrimitive value = field(json, key).getAsJsonPrimitive();
		// Only a real JSON boolean passes; the string "true" is refused.
		if (!value.isBoolean()) throw new IllegalArgumentException("field " + key + " is not a boolean");
		return value.getAsBoolean();
	}

	/** Parsed from the text, so a fraction or an out-of-range value fails instead of rounding. */
	private static long longValue(JsonObject json, String key) {
		return Long.parseLong(primitive(json, key, false).getAsString());
	}

	private static int intValue(JsonObject json, String key) {
		// A value out of int range, such as 2147483648, fails to parse here instead of wrapping.
		return Integer.parseInt(primitive(json, key, false).getAsString());
	}

	private static double doubleValue(JsonObject json, String key) {
		// Parses both the Double.toString text the writer produced and the NaN and Infinity words
		// that primitive lets through.
		return Double.parseDouble(primitive(json, key, false).getAsString());
	}

	private static float floatValue(JsonObject json, String key) {
		// Floats reach the file as Float.toString text, e.g. 0.1 rather than the widened double,
		// so Float.parseFloat gives back the same float.
		return Float.parseFloat(primitive(json, key, false).getAsString());
	}

	private static UUID uuid(JsonObject json, String key) {
		// UUID.fromString throws IllegalArgumentException on malformed text, which loadForReplay
		// reports as INVALID_PROJECT.
		return UUID.fromString(string(json, key));
	}
}
