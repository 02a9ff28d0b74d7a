/*
 * Static holder for the single active actor, its id, skin supplier, frozen flag and requested
 * perspective. The package-private set, updateSkin, setMovementFrozen and clear methods write this
 * state. The public readers treat the actor as live only when it is non-null and method_31481
 * returns false, and they return originals, empties or false otherwise. Readers copy the volatile
 * actor into a local before checking it, so a concurrent clear cannot null it between the check
 * and the use.
 */
package dev.david629.flashbackactorreplay.client.actor;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_5498;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.joml.Vector3d;

public final class ActiveActorAccess {
    private static volatile class_746 active;
    private static volatile Supplier<class_8685> activeSkin;
    private static volatile UUID activeActorId;
    private static volatile boolean movementFrozen;
    private static volatile class_5498 requestedPerspective;
    private static volatile boolean skinFailureLogged;
    /**
     * Counts calls to noteSuppressedCameraWrite. set and updateSkin reset it to 0, but clear
     * leaves it unchanged.
     */
    private static int suppressedCameraWrites;

    private ActiveActorAccess() {
    }

    /**
     * Substitutes the live actor for the given player, otherwise returns the given player
     * unchanged.
     */
    public static class_742 forFirstPerson(class_742 original) {
        class_746 actor = active;
        return actor == null || actor.method_31481() ? original : actor;
    }

    public static boolean isActive() {
        class_746 actor = active;
        return actor != null && !actor.method_31481();
    }

    public static boolean isActive(class_746 actor) {
        // Compares by identity, so only the exact stored object counts as active.
        return active == actor && actor != null && !actor.method_31481();
    }

    /**
     * True only for a different player object that carries the active actor's UUID, while the
     * requested perspective's method_31034 returns true.
     */
    public static boolean suppressFirstPersonBody(class_742 renderedPlayer) {
        class_746 actor = active;
        UUID actorId = activeActorId;
        class_5498 perspective = requestedPerspective;
        return actor != null && !actor.method_31481()
                && renderedPlayer != actor
                && actorId != null && actorId.equals(renderedPlayer.method_5667())
                && perspective != null && perspective.method_31034();
    }

    /**
     * Ignored unless an actor is live. A perspective change also drops any pending movement input.
     */
    public static void capturePerspective(class_5498 perspective) {
        if (!isActive()) return;
        requestedPerspective = perspective;
        clearMovementIntent();
    }

    /**
     * Does nothing without a live actor. Otherwise it zeroes the two input floats, sets both input
     * flags to false, and passes false to method_6100 and method_5728.
     */
    public static void clearMovementIntent() {
        class_746 actor = active;
        if (actor == null || actor.method_31481()) return;
        actor.field_3913.field_3905 = 0.0F;
        actor.field_3913.field_3907 = 0.0F;
        actor.field_3913.field_3904 = false;
        actor.field_3913.field_3903 = false;
        actor.method_6100(false);
        actor.method_5728(false);
    }

    public static Optional<class_5498> requestedPerspective() {
        // Empty when no actor is live, even if a perspective is still stored, and also empty when
        // the stored perspective is null.
        return isActive() ? Optional.ofNullable(requestedPerspective) : Optional.empty();
    }

    public static boolean isMovementFrozen() {
        return isActive() && movementFrozen;
    }

    /**
     * Copies twelve current values into a new record, so later changes to the actor do not alter
     * the snapshot.
     */
    public static Optional<ActorLookState> lookState() {
        class_746 actor = active;
        if (actor == null || actor.method_31481()) return Optional.empty();
        return Optional.of(new ActorLookState(
                actor.method_36454(), actor.method_36455(), actor.method_5791(), actor.method_43078(),
                actor.field_5982, actor.field_6004, actor.field_6259, actor.field_6220,
                actor.method_31549().field_7477, actor.method_31549().field_7478,
                actor.method_31549().field_7479, actor.field_5960));
    }

    public static boolean scrollHotbar(double verticalAmount) {
        class_746 actor = active;
        // A zero amount returns false without touching the inventory, and a nonzero amount returns
        // true after passing it to method_7373.
        if (actor == null || actor.method_31481() || verticalAmount == 0.0) return false;
        actor.method_31548().method_7373(verticalAmount);
        return true;
    }

    public static OptionalInt selectedHotbarSlot() {
        class_746 actor = active;
        return actor == null || actor.method_31481()
                ? OptionalInt.empty()
                : OptionalInt.of(actor.method_31548().field_7545);
    }

    public static Optional<UUID> actorId(class_746 actor) {
        return isActive(actor) ? Optional.ofNullable(activeActorId) : Optional.empty();
    }

    /**
     * Returns null when the player is not the stored actor or no supplier is set. If the supplier
     * throws a RuntimeException, the warning is logged only once until set or updateSkin resets
     * the flag, and every failure returns null.
     */
    public static class_8685 actorSkin(class_746 player) {
        Supplier<class_8685> supplier = activeSkin;
        if (active != player || supplier == null) return null;
        try {
            return supplier.get();
        } catch (RuntimeException exception) {
            if (!skinFailureLogged) {
                skinFailureLogged = true;
                FlashbackActorReplay.LOGGER.warn("Active actor skin supplier failed; using the vanilla player skin fallback", exception);
            }
            return null;
        }
    }

    /**
     * Counts every call, but logs only in a development environment, on calls 1, 400, 800 and so
     * on.
     */
    public static void noteSuppressedCameraWrite(Vector3d position, double yaw, double pitch, double roll) {
        int count = ++suppressedCameraWrites;
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()) return;
        if (count != 1 && count % 400 != 0) return;
        FlashbackActorReplay.LOGGER.info(
                "[Flashback Actor Replay/control authority] officialCameraWriteSuppressed={} target={} yaw={} pitch={} roll={} authority=vanilla-local-player",
                count, position, yaw, pitch, roll);
        // The first call also logs a warning with the actor's rotation values, using 0 for each
        // value when no actor is stored.
        if (count == 1) {
            class_746 actor = active;
            FlashbackActorReplay.LOGGER.warn(
                    "[Flashback Actor Replay/rotation conflict] actorUuid={} mouseYaw={} mousePitch={} actorYawBefore={} actorYawAfter={} headYaw={} bodyYaw={} cameraYaw={} lastRotationWriter=mouse playbackWriteEnabled=false",
                    activeActorId, actor == null ? 0.0F : actor.method_36454(), actor == null ? 0.0F : actor.method_36455(),
                    actor == null ? 0.0F : actor.method_36454(), actor == null ? 0.0F : actor.method_36454(),
                    actor == null ? 0.0F : actor.method_5791(), actor == null ? 0.0F : actor.method_43078(), yaw);
        }
    }

    public static int suppressedCameraWrites() { return suppressedCameraWrites; }

    /**
     * Replaces all state at once: unfrozen, perspective field_26664, failure flag cleared and
     * counter at 0.
     */
    static void set(class_746 actor, UUID actorId, Supplier<class_8685> skin) {
        active = actor;
        activeActorId = actorId;
        activeSkin = skin;
        movementFrozen = false;
        requestedPerspective = class_5498.field_26664;
        skinFailureLogged = false;
        suppressedCameraWrites = 0;
    }

    static void setMovementFrozen(boolean frozen) { movementFrozen = frozen; }

    /**
     * Ignored unless the given actor is the live stored one, so a late update for an old actor
     * cannot install its skin.
     */
    static void updateSkin(class_746 actor, Supplier<class_8685> skin) {
        if (active == actor && actor != null && !actor.method_31481()) {
            activeSkin = skin;
            skinFailureLogged = false;
            suppressedCameraWrites = 0;
        }
    }

    /**
     * Clears only when the given actor is the stored one, so clearing an older actor leaves a
     * newer one in place.
     */
    static void clear(class_746 actor) {
        if (active == actor) {
            active = null;
            activeActorId = null;
            activeSkin = null;
            movementFrozen = false;
            requestedPerspective = null;
            skinFailureLogged = false;
        }
    }
}
