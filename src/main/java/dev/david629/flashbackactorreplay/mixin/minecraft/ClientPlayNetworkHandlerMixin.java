/*
 * Turns selected incoming play packets into automatic markers through AddonHooks.marker, passing a
 * marker type, a key, a label and string metadata. Each hook runs at the tail of the vanilla
 * handler. Keys come from the event's identity (player uuid, formatted position, dimension id,
 * boss uuid plus action), so repeated events with the same identity produce the same key.
 */
package dev.david629.flashbackactorreplay.mixin.minecraft;

import dev.david629.flashbackactorreplay.client.AddonHooks;
import dev.david629.flashbackactorreplay.marker.AutomaticMarkerType;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1259;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2629;
import net.minecraft.class_2663;
import net.minecraft.class_2664;
import net.minecraft.class_2724;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class ClientPlayNetworkHandlerMixin {
	@Inject(method = "onEntityStatus", at = @At("TAIL"), require = 0)
	private void flashbackActorReplay$playerDeath(class_2663 packet, CallbackInfo callback) {
		// Only status value 3 goes on, and only when the client's field_1687 is set, because the
		// next line resolves the entity through it.
		if (packet.method_11470() != 3 || class_310.method_1551().field_1687 == null) return;
		class_1297 entity = packet.method_11469(class_310.method_1551().field_1687);
		// Non-player entities are ignored; the player's method_5845 string serves as both the key
		// suffix and the playerUuid metadata.
		if (entity instanceof class_1657 player) AddonHooks.marker(AutomaticMarkerType.PLAYER_DEATH, "player:" + player.method_5845(), player.method_5477().getString(), Map.of("playerUuid", player.method_5845()));
	}

	@Inject(method = "onExplosion", at = @At("TAIL"), require = 0)
	private void flashbackActorReplay$explosion(class_2664 packet, CallbackInfo callback) {
		// Locale.ROOT keeps the decimal point a dot in any user locale; coordinates 1.5, 64, -3.25
		// give "1.500,64.000,-3.250", so explosions that round to the same three decimals share a
		// key.
		String position = String.format(Locale.ROOT, "%.3f,%.3f,%.3f", packet.method_11475(), packet.method_11477(), packet.method_11478());
		AddonHooks.marker(AutomaticMarkerType.EXPLOSION, "explosion:" + position, "Explosion", Map.of("position", position, "radius", Float.toString(packet.method_11476())));
	}

	@Inject(method = "onPlayerRespawn", at = @At("TAIL"), require = 0)
	private void flashbackActorReplay$dimension(class_2724 packet, CallbackInfo callback) {
		// The dimension id string is reused as key suffix, label and metadata.
		String dimension = packet.comp_1728().comp_1554().method_29177().toString();
		AddonHooks.marker(AutomaticMarkerType.DIMENSION_CHANGE, "dimension:" + dimension, dimension, Map.of("dimension", dimension));
	}

	@Inject(method = "onBossBar", at = @At("TAIL"), require = 0)
	private void flashbackActorReplay$boss(class_2629 packet, CallbackInfo callback) {
		// The packet calls the visitor method that matches its operation; the progress-only method
		// is empty, so progress changes create no marker.
		packet.method_34091(new class_2629.class_5881() {
			@Override public void method_34103(UUID identifier, class_2561 name, float percent, class_1259.class_1260 color, class_1259.class_1261 style, boolean darkenSky, boolean dragonMusic, boolean thickenFog) { record(identifier, name.getString(), "add", Map.of("progress", Float.toString(percent))); }
			@Override public void method_34099(UUID identifier) { record(identifier, "Boss event", "remove", Map.of()); }
			@Override public void method_34100(UUID identifier, float percent) { }
			@Override public void method_34102(UUID identifier, class_2561 name) { record(identifier, name.getString(), "name", Map.of()); }
			@Override public void method_34101(UUID identifier, class_1259.class_1260 color, class_1259.class_1261 style) { record(identifier, "Boss event", "style", Map.of("color", color.name(), "style", style.name())); }
			@Override public void method_34104(UUID identifier, boolean darkenSky, boolean dragonMusic, boolean thickenFog) { record(identifier, "Boss event", "properties", Map.of("darkenSky", Boolean.toString(darkenSky), "dragonMusic", Boolean.toString(dragonMusic), "thickenFog", Boolean.toString(thickenFog))); }
			// The action is part of the key, so adding and removing the same boss give distinct
			// markers, such as "boss:<uuid>:add" and "boss:<uuid>:remove".
			private void record(UUID identifier, String label, String action, Map<String,String> metadata) { AddonHooks.marker(AutomaticMarkerType.BOSS_EVENT, "boss:" + identifier + ":" + action, label, withAction(metadata, action)); }
		});
	}

	/**
	 * Copies the source into a new map and sets "action", replacing any entry of that name; the
	 * caller's map is left unchanged and the returned map is unmodifiable.
	 */
	private static Map<String,String> withAction(Map<String,String> source, String action) { LinkedHashMap<String,String> result = new LinkedHashMap<>(source); result.put("action", action); return Map.copyOf(result); }
}
