/*
 * Describes an actor's skin either as a profile UUID, optionally with a texture property value and
 * signature, or as a texture asset with its hash. The canonical constructor turns null strings
 * into empty ones, so usesProfile and the validator can call isBlank safely. The factories and
 * withModel all pass through that constructor.
 */
package dev.david629.flashbackactorreplay.project;

import java.util.Objects;
import java.util.UUID;

/**
 * Skin reference: a profile UUID, optionally with a texture property,
 * or a texture asset with its hash.
 */
public record SkinReference(String profileUuid,
		AssetPath texture, String sha256,
		Model model, String texturePropertyValue,
		String texturePropertySignature) {
	public enum Model { WIDE, SLIM }

	/**
	 * Because of this normalization, a blank profileUuid means no profile reference, and a
	 * whitespace-only string counts as blank too.
	 */
	public SkinReference {
		if (profileUuid == null) {
			profileUuid = "";
		}
		if (sha256 == null) {
			sha256 = "";
		}
		if (texturePropertyValue == null) {
			texturePropertyValue = "";
		}
		if (texturePropertySignature == null) {
			texturePropertySignature = "";
		}
		Objects.requireNonNull(model, "model");
		// A skin may carry both a profile and a texture, but usesProfile then wins and the texture
		// is ignored by the validator.
		if (profileUuid.isBlank() && texture == null) {
			throw new IllegalArgumentException("a skin needs a profile UUID "
					+ "or texture asset");
		}
	}

	/** Texture-only skin. */
	public SkinReference(AssetPath texture,
			String sha256, Model model) {
		// A null texture fails here with a clear message, before the canonical constructor's
		// combined check.
		this("", Objects.requireNonNull(texture, "texture"), sha256, model, "", "");
	}

	/** Skin without a texture property. */
	public SkinReference(String profileUuid,
			AssetPath texture, String sha256,
			Model model) {
		this(profileUuid, texture, sha256, model, "", "");
	}

	public static SkinReference profile(
			UUID profileUuid, Model model) {
		return profile(profileUuid, model, "", "");
	}

	public static SkinReference profile(UUID profileUuid,
			Model model, String texturePropertyValue,
			String texturePropertySignature) {
		// The texture is set to null, so the resulting skin relies on the profile alone.
		return new SkinReference(Objects.requireNonNull(profileUuid,
				"profileUuid").toString(), null, "", model,
				texturePropertyValue, texturePropertySignature);
	}

	public boolean usesProfile() {
		return !profileUuid.isBlank();
	}

	public UUID parsedProfileUuid() {
		if (!usesProfile()) {
			throw new IllegalStateException("skin does not use a profile reference");
		}
		// UUID.fromString throws IllegalArgumentException for a malformed string; FarpValidator
		// rejects such strings before a project is accepted.
		return UUID.fromString(profileUuid);
	}

	/** True when a profile skin carries a texture property value. */
	public boolean hasTextureProperty() {
		return usesProfile() && !texturePropertyValue.isBlank();
	}

	/**
	 * Every field except the model is passed through unchanged, so the skin keeps its
	 * profile-or-texture form.
	 */
	public SkinReference withModel(Model replacement) {
		return new SkinReference(profileUuid, texture, sha256,
				Objects.requireNonNull(replacement, "replacement"),
				texturePropertyValue, texturePropertySignature);
	}
}
