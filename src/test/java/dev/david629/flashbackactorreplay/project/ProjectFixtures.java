/*
 * Supplies shared builders for a full valid FarpProject: ids, an item stack, a frame, an actor, an
 * audio clip and settings. project() builds two actors, one audio clip and one marker from these
 * parts. Values such as -0.0, NaN, 0.1 + 0.2, subnormals and non-ASCII text are placed in every
 * kind of field, so the store tests can catch lossy round trips and the validator tests can start
 * from a passing base.
 */
package dev.david629.flashbackactorreplay.project;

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
import dev.david629.flashbackactorreplay.marker.AutomaticMarker;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerSettings;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Valid projects for the store and validator tests; every value differs from its default. */
final class ProjectFixtures {
	/**
	 * 16 × 4 = 64 hex characters, the length of a SHA-256 digest.
	 */
	static final String HASH = "0123456789abcdef".repeat(4);

	private ProjectFixtures() {
	}

	static UUID id(int n) {
		// Only the low bits differ, so id(n) is equal across calls and distinct values of n give
		// distinct UUIDs.
		return new UUID(0x5EED, n);
	}

	static ActorItemStack sword() {
		// The name has quotes and a non-ASCII character, one enchantment has level 0, and one
		// component key starts with "!" and has an empty value.
		return new ActorItemStack("minecraft:diamond_sword", 1, 17, "Blade \"7\" \u00e9",
				Map.of("minecraft:sharpness", 3, "minecraft:looting", 0), "42",
				Map.of("minecraft:dyed_color", "{rgb:16711680}", "!minecraft:food", ""));
	}

	static ActorFrame frame(long tick, List<ActorActionEvent> events) {
		// 0.1 + 0.2 is not exactly 0.3, and 1e-300 and Double.MIN_VALUE are at the small end of
		// double. A lossy number format would change them on reload.
		return new ActorFrame(tick, new ActorVec3(1.5, 64.0, -0.0),
				new ActorVec3(0.1 + 0.2, 1e-300, Double.MIN_VALUE), new ActorVec3(-0.0, 0.0, 3.0e10),
				0.1f, -0.0f, 179.99f, Float.MIN_VALUE, "crouching", true, 2.25f, true, false,
				true, false, true, false, true, 0.3f, 1e-7f, ActorHand.OFF_HAND, ActorHand.MAIN_HAND,
				8, sword(), ActorItemStack.EMPTY, Map.of(ActorArmorSlot.HEAD, sword()), events);
	}

	static ProjectActor actor(UUID actorId, UUID presenceId, UUID actionId, SkinReference skin,
			List<ActorActionEvent> events) {
		// The presence clip covers 0..Long.MAX_VALUE. The action clip covers 20..31 and holds
		// frames at 20 and 30, and only the frame at 20 gets the events.
		ActorDefinition definition = new ActorDefinition(actorId, "Actor \u6f14", "profile:" + actorId,
				new ActorTransform(new ActorVec3(-12.25, 70, 0.5), 90.5f, -30f),
				List.of(new ActorPresenceClip(presenceId, actorId, new TickRange(0, Long.MAX_VALUE), false)),
				List.of(new ActorActionClip(actionId, actorId, new TickRange(20, 31),
						List.of(frame(20, events), frame(30, List.of())))),
				false, true);
		// Hotbar slot 3 is filled and selected, and off-hand and feet armor are filled too, so
		// each inventory part has a non-empty value.
		ActorInventory inventory = ActorInventory.empty().withHotbarSlot(3, sword()).selectHotbarSlot(3)
				.withOffHand(sword()).withArmor(ActorArmorSlot.FEET, sword());
		// The store test checks that the NaN x and the -0.0 y come back unchanged.
		return new ProjectActor(definition, skin, inventory, new ActorVec3(Double.NaN, -0.0, 7));
	}

	static AudioAsset audio(UUID id, AssetPath source) {
		// The hash is uppercase. The clip runs 40..90 with fades 10 + 15 = 25, which fit within
		// its 50 ticks.
		return new AudioAsset(id, "voice.wav", source, HASH.toUpperCase(), 40, 90, 1250, 0.8,
				true, 10, 15);
	}

	static ProjectSettings settings(boolean externalAssetsAllowed) {
		// The flag decides whether external asset paths are allowed; FarpValidatorTest passes
		// false to break the external audio clip.
		return new ProjectSettings(false, 5, 0.75, externalAssetsAllowed, new AutomaticMarkerSettings(true,
				EnumSet.of(AutomaticMarkerType.EXPLOSION, AutomaticMarkerType.RECORDING_END), 40));
	}

	/** Two actors (profile and texture skins), one external audio clip and one marker. */
	static FarpProject project(String replaySha256, String absoluteAudioPath) {
		// Only the first actor gets these two events; the second actor's frames have none.
		List<ActorActionEvent> events = List.of(
				new ActorActionEvent(ActorActionEventType.SELECT_HOTBAR_SLOT, Map.of("slot", "3")),
				ActorActionEvent.of(ActorActionEventType.JUMP));
		return new FarpProject(id(1), "match", new ReplayReference(new AssetPath("match.zip", false), replaySha256),
				List.of(actor(id(10), id(11), id(12), SkinReference.profile(id(10), SkinReference.Model.SLIM,
								"textures-value", "signature"), events),
						actor(id(20), id(21), id(22), new SkinReference(new AssetPath("skins/a b.png", false),
								HASH, SkinReference.Model.WIDE), List.of())),
				List.of(audio(id(30), new AssetPath(absoluteAudioPath, true))),
				List.of(new AutomaticMarker(id(40), AutomaticMarkerType.EXPLOSION, 55, "explosion:1,2,3",
						"Explosion", Map.of("x", "1.0", "empty", ""))),
				settings(true));
	}
}
