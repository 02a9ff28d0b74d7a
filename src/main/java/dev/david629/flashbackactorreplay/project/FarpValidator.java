/*
 * Checks a loaded project against the format's limits and throws FarpFormatException with reason
 * INVALID_PROJECT at the first rule it breaks. validate is the only public method. It checks the
 * name, the settings and the replay first, then every actor with its skin, clips, frames and
 * inventory, then audio and markers. The settings and project directory are passed down to each
 * asset check. Small helpers such as require, requireString, requireSize and checkedTotal hold the
 * individual rules, and the UUID sets and running counters in validate apply across the whole
 * project rather than per actor.
 */
package dev.david629.flashbackactorreplay.project;

import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorActionEvent;
import dev.david629.flashbackactorreplay.actor.ActorDefinition;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.ActorPresenceClip;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.marker.AutomaticMarker;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Checks a project's fields, limits and asset references. */
public final class FarpValidator {

	/**
	 * matches() is used below, so the whole string must be exactly 64 hex digits in either case,
	 * with no prefix or surrounding spaces.
	 */
	private static final Pattern SHA_256 = Pattern.compile("[0-9a-fA-F]{64}");

	private FarpValidator() {
	}

	/**
	 * Settings are checked before the replay and the skins because validateAsset reads
	 * externalAssetsAllowed from them, and validateSettings turns a null settings object into a
	 * format error instead of a NullPointerException.
	 */
	public static void validate(FarpProject project,
			Path projectDirectory) throws FarpFormatException {
		Objects.requireNonNull(project, "project");
		Objects.requireNonNull(projectDirectory, "projectDirectory");
		requireString(project.name(), 1, 128, "Project name");
		validateSettings(project.settings());
		validateReplay(project.replay(), project.settings(), projectDirectory);
		requireSize(project.actors().size(), 256, "actors");
		requireSize(project.audio().size(), 128, "audio assets");
		requireSize(project.markers().size(), 100_000, "markers");

		Set<UUID> actorIds = new HashSet<>();
		// One set serves presence and action clips of every actor, so a clip UUID must be unique
		// across the whole project, not just within one actor or clip kind.
		Set<UUID> clipIds = new HashSet<>();
		// These counters run across all actors, so the limits of 250,000 frames and 1,000,000
		// events bound the project total.
		int actionFrames = 0;
		int actionEvents = 0;
		for (ProjectActor projectActor : project.actors()) {
			require(projectActor != null, "Actor entry is null");
			ActorDefinition actor = projectActor.definition();
			require(actorIds.add(actor.id()), "Duplicate actor UUID: "
					+ actor.id());
			requireString(actor.name(), 1, 64, "Actor name");
			requireString(actor.skinReference(), 1, 4096, "Actor skin reference");
			validateSkin(projectActor.skin(), project.settings(), projectDirectory);
			requireSize(actor.presenceClips().size(), 4096,
					"actor presence clips");
			requireSize(actor.actionClips().size(), 4096, "actor action clips");
			for (ActorPresenceClip presence : actor.presenceClips()) {
				require(clipIds.add(presence.clipId()),
						"Duplicate actor clip UUID: " + presence.clipId());
			}
			for (ActorActionClip action : actor.actionClips()) {
				require(clipIds.add(action.clipId()),
						"Duplicate actor clip UUID: " + action.clipId());
				// The clip's frame count is added before its frames are visited. For example, a
				// running total of 249,990 plus a clip with 20 frames gives 250,010 and fails
				// before any of those frames is checked.
				actionFrames = checkedTotal(actionFrames, action.frames().size(),
						250_000, "action frames");
				for (ActorFrame frame : action.frames()) {
					actionEvents = checkedTotal(actionEvents,
							frame.events().size(), 1_000_000, "action events");
					validateFrame(frame);
				}
			}
			validateInventory(projectActor.inventory());
		}

		Set<UUID> audioIds = new HashSet<>();
		for (AudioAsset audio : project.audio()) {
			require(audio != null, "Audio entry is null");
			require(audioIds.add(audio.id()), "Duplicate audio UUID: "
					+ audio.id());
			requireString(audio.name(), 1, 128, "Audio name");
			validateAsset(audio.source(), audio.sha256(), project.settings(),
					projectDirectory, "audio");
			// validateRange guarantees a positive duration, which the fade check below relies on.
			validateRange(audio.startTick(), audio.endTickExclusive(),
					"Audio placement");
			require(audio.sourceOffsetMillis() >= 0L,
					"Audio source offset is negative");
			requireFinite(audio.gain(), "Audio gain");
			require(audio.gain() >= 0D && audio.gain() <= 4D,
					"Audio gain is outside 0..4");
			require(audio.fadeInTicks() >= 0L && audio.fadeOutTicks() >= 0L,
					"Audio fade duration is negative");
			long duration = audio.endTickExclusive() - audio.startTick();
			// Both fades must fit inside the clip together. With start 100 and end 140 the
			// duration is 40, so a 15-tick fade-out allows a fade-in of at most 25.
			require(audio.fadeInTicks() <= duration - audio.fadeOutTicks(),
					"Combined audio fades exceed the clip duration");
		}

		Set<UUID> markerIds = new HashSet<>();
		for (AutomaticMarker marker : project.markers()) {
			require(marker != null, "Marker entry is null");
			require(markerIds.add(marker.id()), "Duplicate marker UUID: "
					+ marker.id());
			require(marker.officialReplayTick() >= 0L, "Marker tick is negative");
			requireString(marker.sourceKey(), 1, 512, "Marker source key");
			requireString(marker.label(), 1, 256, "Marker label");
			validateStringMap(marker.metadata(), "marker metadata");
		}
	}

	/**
	 * Only the armor map's values are checked; its keys are not looked at.
	 */
	private static void validateFrame(ActorFrame frame)
			throws FarpFormatException {
		requireString(frame.pose(), 1, 128, "Actor pose");
		validateItem(frame.mainHand(), "main-hand item");
		validateItem(frame.offHand(), "off-hand item");
		for (ActorItemStack armor : frame.armor().values()) {
			validateItem(armor, "armor item");
		}
		for (ActorActionEvent event : frame.events()) {
			require(event != null, "Actor action event is null");
			validateStringMap(event.payload(), "action event payload");
		}
	}

	/**
	 * Every hotbar slot must hold a non-null item, because validateItem rejects null.
	 */
	private static void validateInventory(ActorInventory inventory)
			throws FarpFormatException {
		require(inventory != null, "Actor inventory is missing");
		requireSize(inventory.hotbar().size(), 256, "actor inventory entries");
		for (ActorItemStack item : inventory.hotbar()) {
			validateItem(item, "hotbar item");
		}
		validateItem(inventory.offHand(), "off-hand item");
		for (ActorItemStack armor : inventory.armor().values()) {
			validateItem(armor, "armor item");
		}
	}

	/**
	 * Count 0 is accepted while null is rejected, and the custom name and model data may be empty
	 * since their minimum length is 0.
	 */
	private static void validateItem(ActorItemStack item, String label)
			throws FarpFormatException {
		require(item != null, label + " is null");
		requireString(item.itemId(), 1, 256, label + " id");
		require(item.count() >= 0 && item.count() <= 99_999,
				label + " count is outside 0..99999");
		require(item.damage() >= 0, label + " damage is negative");
		requireString(item.customName(), 0, 1024, label + " custom name");
		requireString(item.customModelData(), 0, 8192, label
				+ " custom model data");
		requireSize(item.enchantments().size(), 4096, label + " enchantments");
		for (Map.Entry<String, Integer> enchantment : item.enchantments()
				.entrySet()) {
			requireString(enchantment.getKey(), 1, 256, label
					+ " enchantment id");
			require(enchantment.getValue() != null
					&& enchantment.getValue() >= 0, label
					+ " enchantment level is invalid");
		}
		// Data component values get a 262,144-character limit instead of the 8192 default used for
		// other string maps.
		validateStringMap(item.dataComponents(), label + " data components",
				262_144);
	}

	private static void validateReplay(ReplayReference replay,
			ProjectSettings settings,
			Path projectDirectory) throws FarpFormatException {
		require(replay != null, "Replay reference is missing");
		validateAsset(replay.path(), replay.sha256(), settings,
				projectDirectory, "official replay");
	}

	/**
	 * Profile skins return early and never reach validateAsset, so they need no hash or file.
	 * Texture skins must pass the same asset checks as the replay and audio.
	 */
	private static void validateSkin(SkinReference skin,
			ProjectSettings settings,
			Path projectDirectory) throws FarpFormatException {
		require(skin != null, "skin reference is missing");
		if (skin.usesProfile()) {
			try {
				// The parsed UUID is discarded; the call only confirms the format, and the parse
				// error is kept as the exception's cause.
				UUID.fromString(skin.profileUuid());
			} catch (IllegalArgumentException exception) {
				throw new FarpFormatException(
						FarpFormatException.Reason.INVALID_PROJECT,
						"Skin profile UUID is invalid", exception);
			}
			requireString(skin.texturePropertyValue(), 0, 65_536,
					"Skin texture property");
			requireString(skin.texturePropertySignature(), 0, 16_384,
					"Skin texture signature");
			// A signature is only allowed together with a property value.
			require(skin.texturePropertyValue().isBlank()
					== skin.texturePropertySignature().isBlank()
					|| !skin.texturePropertyValue().isBlank(),
					"Skin texture signature has no texture property value");
			// Skips the asset check, since a profile skin built through SkinReference.profile has
			// a null texture and an empty hash.
			return;
		}
		validateAsset(skin.texture(), skin.sha256(), settings,
				projectDirectory, "skin");
	}

	private static void validateSettings(ProjectSettings settings)
			throws FarpFormatException {
		require(settings != null, "Project settings are missing");
		require(settings.snapStepTicks() >= 1L, "Snap step must be positive");
		requireFinite(settings.masterGain(), "Master gain");
		require(settings.masterGain() >= 0D && settings.masterGain() <= 4D,
				"Master gain is outside 0..4");
		// Only an upper bound is checked here; no lower bound is enforced on this window.
		require(settings.automaticMarkers().deduplicationWindowTicks()
				<= 1_000_000L, "Marker deduplication window is too large");
	}

	/**
	 * The checks run in order: path present, hash well-formed, then external paths only when the
	 * settings allow them.
	 */
	private static void validateAsset(AssetPath path, String sha256,
			ProjectSettings settings, Path projectDirectory,
			String label) throws FarpFormatException {
		require(path != null, label + " path is missing");
		requireHash(sha256, label + " SHA-256");
		require(!path.external() || settings.externalAssetsAllowed(),
				"External " + label + " path is disabled by project settings");
		// The resolved path is not kept; the call is made only for what resolution itself may
		// throw.
		path.resolveAgainst(projectDirectory);
	}

	private static void validateStringMap(Map<String, String> values,
			String label) throws FarpFormatException {
		validateStringMap(values, label, 8192);
	}

	/**
	 * A map passes with at most 4096 entries, keys of 1 to 256 characters, and values from empty
	 * up to maximumValueLength.
	 */
	private static void validateStringMap(Map<String, String> values,
			String label, int maximumValueLength)
			throws FarpFormatException {
		require(values != null, label + " is null");
		requireSize(values.size(), 4096, label);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			requireString(entry.getKey(), 1, 256, label + " key");
			requireString(entry.getValue(), 0, maximumValueLength, label
					+ " value");
		}
	}

	private static void validateRange(long start, long endExclusive,
			String label) throws FarpFormatException {
		require(start >= 0L, label + " start tick is negative");
		// The end is exclusive, so the range must cover at least one tick; start 10 with end 11 is
		// the shortest valid range.
		require(endExclusive > start, label + " end tick must be after its start");
	}

	private static void requireHash(String hash, String label)
			throws FarpFormatException {
		require(hash != null && SHA_256.matcher(hash).matches(), label
				+ " must contain 64 hexadecimal characters");
	}

	/**
	 * The null check comes first so the length call cannot fail; a NUL character anywhere also
	 * fails, even in a string whose length is in range.
	 */
	private static void requireString(String value, int min, int max,
			String label) throws FarpFormatException {
		require(value != null, label + " is null");
		require(value.length() >= min && value.length() <= max, label
				+ " length is outside " + min + ".." + max);
		for (int index = 0; index < value.length(); index++) {
			require(value.charAt(index) != '\0', label
					+ " contains a null character");
		}
	}

	private static void requireFinite(double value, String label)
			throws FarpFormatException {
		require(Double.isFinite(value), label + " must be finite");
	}

	/**
	 * The sum is taken in long so that adding two large ints cannot wrap round below the limit,
	 * and the cast back is exact because the total has already been bounded by an int maximum.
	 */
	private static int checkedTotal(int current, int addition, int maximum,
			String label) throws FarpFormatException {
		long total = (long) current + addition;
		require(total <= maximum, "Too many " + label + ": " + total
				+ " > " + maximum);
		return (int) total;
	}

	/**
	 * Only an upper bound is checked, because collection sizes are never negative.
	 */
	private static void requireSize(int size, int maximum,
			String label) throws FarpFormatException {
		require(size <= maximum, "Too many " + label + ": " + size + " > "
				+ maximum);
	}

	/**
	 * Every failure in this class ends here with the same reason, INVALID_PROJECT, and only the
	 * message differs.
	 */
	private static void require(boolean condition, String message)
			throws FarpFormatException {
		if (!condition) {
			throw new FarpFormatException(
					FarpFormatException.Reason.INVALID_PROJECT, message);
		}
	}
}
