/*
 * Keeps one replay context (a session id plus a world) and a registry of fake player entities, one
 * per project actor, and brings them in line with a playback plan on every render call. The
 * session-based renderFrame overloads check the bridge and the world, then pass into the full
 * overload. That overload switches context and samples the plan. For each actor it then marks it
 * controlled, hides it, or spawns and updates it from recorded frames or an idle transform, and it
 * removes actors that are no longer in the plan. Client ticks are bracketed by beginClientTick and
 * finishClientTick so that idle actors skipped by the client tick are ticked here. ensureReady and
 * the control methods move handles between READY, CONTROLLED and FAILED, while clear or a context
 * switch drops every entity at once.
 */
package dev.david629.flashbackactorreplay.client.actor.playback;

import com.mojang.authlib.GameProfile;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.ActorActionClip;
import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.bridge.CompatibilityStatus;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.actor.compat.ActorAnimationCompatibilityManager;
import dev.david629.flashbackactorreplay.client.session.ProjectSession;
import dev.david629.flashbackactorreplay.minecraft.MinecraftItemStackCodec;
import dev.david629.flashbackactorreplay.project.FarpProject;
import dev.david629.flashbackactorreplay.project.ProjectActor;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** Owns fake actor entities for the active replay context and applies their sampled state each frame. */
public final class ActorPlaybackRuntime implements AutoCloseable {
    /**
     * Entity ids are taken downward from this negative base: allocateEntityId subtracts up to
     * 0x0FFF_FFFF, so the first candidates lie between -1,200,000,000 and -1,468,435,455.
     */
    private static final int ENTITY_ID_BASE = -1_200_000_000;

    private final class_310 client;
    private final ActorRuntimeRegistry registry = new ActorRuntimeRegistry();
    /**
     * Replay world and session that the registered entities belong to. Only switchContext sets
     * them, and clear resets them to null; with a null world, finishClientTick does nothing and
     * beginAuthoritativeControl returns false.
     */
    private class_638 activeWorld;
    private UUID activeSessionId;
    /**
     * Set after a caught render failure so that only the first warning is logged; a successful
     * frame or a clear resets it.
     */
    private boolean playbackFailureLogged;

    public ActorPlaybackRuntime(class_310 client) { this.client = Objects.requireNonNull(client, "client"); }

    /** Applies actor state for the session's project, using the project id as the replay session id. */
    public void renderFrame(ProjectSession session, FlashbackBridge bridge, UUID authoritativelyControlledActor) {
        // With no loaded project there is nothing to play, so all actors are dropped rather than
        // left at stale positions.
        UUID projectScopedFallback = session.project().map(FarpProject::projectId).orElse(null);
        if (projectScopedFallback == null) { clear(); return; }
        renderFrame(projectScopedFallback, session, bridge, authoritativelyControlledActor);
    }

    /** Applies actor state while a replay is open whose world is the client's current world. */
    public void renderFrame(UUID replaySessionId, ProjectSession session, FlashbackBridge bridge,
                            UUID authoritativelyControlledActor) {
        Objects.requireNonNull(replaySessionId, "replaySessionId");
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(bridge, "bridge");
        try {
            // An unavailable bridge or a closed replay removes every actor; the next valid frame
            // spawns them again.
            if (bridge.status() != CompatibilityStatus.AVAILABLE || !bridge.isReplayOpen()) { clear(); return; }
            Optional<FarpProject> project = session.project();
            Optional<class_638> replayWorld = bridge.replayWorld();
            // The replay world must be the very same object as client.field_1687; any other world,
            // or none, clears the runtime.
            if (project.isEmpty() || replayWorld.isEmpty() || replayWorld.orElseThrow() != client.field_1687) {
                clear();
                return;
            }
            // The project directory is the parent of the project file path, or null when the
            // session has no path.
            renderFrame(replaySessionId, project.orElseThrow(),
                    session.projectPath().map(Path::getParent).orElse(null),
                    replayWorld.orElseThrow(), bridge.partialTick(), bridge.isExporting(),
                    authoritativelyControlledActor);
            // Reached only when the frame completed, so a later failure is logged again.
            playbackFailureLogged = false;
        } catch (RuntimeException exception) {
            // The flag is read before clear, because clear resets it to false; it is then set
            // again so that the next failing frame stays silent.
            boolean alreadyLogged = playbackFailureLogged;
            clear();
            playbackFailureLogged = true;
            if (!alreadyLogged) {
                FlashbackActorReplay.LOGGER.warn("Actor playback failed; repeated failures are suppressed until the session recovers", exception);
            }
        }
    }

    /** Render entry point without a project directory. */
    public void renderFrame(FarpProject project, class_638 world, double officialPartialTick, boolean exporting,
                            UUID authoritativelyControlledActor) {
        renderFrame(project.projectId(), project, null, world, officialPartialTick, exporting, authoritativelyControlledActor);
    }

    /** Overload for callers that know the replay project directory. */
    public void renderFrame(FarpProject project, Path projectDirectory, class_638 world, double officialPartialTick,
                            boolean exporting, UUID authoritativelyControlledActor) {
        renderFrame(project.projectId(), project, projectDirectory, world, officialPartialTick, exporting, authoritativelyControlledActor);
    }

    /** Samples the project at the given tick and spawns, updates or removes actor entities to match. */
    public void renderFrame(UUID replaySessionId, FarpProject project, Path projectDirectory, class_638 world,
                            double officialPartialTick, boolean exporting, UUID authoritativelyControlledActor) {
        Objects.requireNonNull(replaySessionId, "replaySessionId"); Objects.requireNonNull(project, "project"); Objects.requireNonNull(world, "world");
        // The directory is normalised to an absolute path so that ensureActor compares directories
        // consistently; a different directory rebuilds every actor it touches.
        Path normalizedProjectDirectory = projectDirectory == null ? null
                : projectDirectory.toAbsolutePath().normalize();
        // A NaN or infinite tick cannot be sampled, so all actors are removed.
        if (!Double.isFinite(officialPartialTick)) { clear(); return; }
        // Does nothing if the registry already matches this session and world; otherwise every old
        // entity is dropped first.
        switchContext(replaySessionId, world, "render context changed");
        ActorPlaybackPlan plan = ActorPlaybackPlanner.sample(project, officialPartialTick, exporting, authoritativelyControlledActor);
        // Collects every actor in the plan, hidden ones included, so that the sweep at the end
        // removes only actors the plan no longer lists.
        Set<UUID> projectActorIds = new HashSet<>();
        for (ActorPlaybackDecision decision : plan.actors()) {
            UUID actorId = decision.actor().definition().id();
            projectActorIds.add(actorId);
            // A controlled actor only needs a live entity: it is rebuilt when missing, removed or
            // no longer resolvable by id, then passed true to method_5648. No frame or inventory
            // is applied, and lastOfficialPartialTick is left untouched.
            if (decision.visibility() == ActorPlaybackVisibility.AUTHORITATIVELY_CONTROLLED) {
                PlaybackActorHandle controlled = registry.handle(actorId);
                if (controlled == null || controlled.entity.method_31481()
                        || world.method_8469(controlled.entity.method_5628()) != controlled.entity) controlled = ensureActor(world, decision, normalizedProjectDirectory);
                controlled.state = ActorRuntimeState.CONTROLLED;
                controlled.entity.method_5648(true);
                continue;
            }
            PlaybackActorHandle handle = registry.handle(actorId);
            // A non-rendered actor is never spawned here; an existing one gets method_5648(true)
            // but keeps its state and timing fields.
            if (!decision.shouldRender()) { if (handle != null) handle.entity.method_5648(true); continue; }
            // Reuses the handle or rebuilds it when the entity, skin or directory changed; a
            // rebuilt handle is READY, so it never counts as returning from control.
            handle = ensureActor(world, decision, normalizedProjectDirectory);
            // Read before the next line overwrites the state, because leaving CONTROLLED forces a
            // fresh seek or re-placement.
            boolean returningFromControl = handle.state == ActorRuntimeState.CONTROLLED;
            handle.state = ActorRuntimeState.READY; handle.entity.method_5648(false);
            applyInventory(world, handle, decision.inventory());
            if (decision.frame().isPresent()) {
                // A frame is assumed to come with its action clip; if the clip is absent,
                // orElseThrow raises an error that the session overloads catch and log.
                ActorActionClip clip = decision.actionClip().orElseThrow();
                // Logical tick is the floor of the official tick, never below zero: 12.7 gives 12,
                // and -0.3 gives 0.
                long logicalTick = Math.max(0L, (long) Math.floor(officialPartialTick));
                boolean firstApply = !Double.isFinite(handle.lastOfficialPartialTick);
                double clockStep = firstApply ? 0.0 : officialPartialTick - handle.lastOfficialPartialTick;
                // The clock jumped if it went backwards or moved more than 8 ticks; for example,
                // 10.0 followed by 19.5 is a step of 9.5 and forces a seek.
                boolean clockDiscontinuity = !firstApply && (clockStep < 0.0 || clockStep > 8.0);
                boolean clipChanged = !clip.clipId().equals(handle.lastAppliedClipId);
                // Seek path: the planner's sampled frame is applied directly. checkpointApplied
                // makes the next frame with a different tick go through the tick window even
                // inside the same logical tick.
                if (firstApply || clockDiscontinuity || returningFromControl) {
                    ActorFrame sampled = decision.frame().orElseThrow();
                    handle.entity.applySeekFrame(sampled, officialPartialTick,
                            decision.handSwingProgress(), decision.itemUseTicks());
                    handle.lastAppliedLogicalTick = logicalTick; handle.lastAppliedClipId = clip.clipId();
                    handle.checkpointApplied = true;
                } else if (logicalTick != handle.lastAppliedLogicalTick || clipChanged
                        || (handle.checkpointApplied && officialPartialTick != handle.lastOfficialPartialTick)) {
                    // The clip sample at the logical tick is preferred; the planner's frame is
                    // used only when the clip has no sample there.
                    ActorFrame from = clip.sample(logicalTick).orElse(decision.frame().orElseThrow());
                    // The next sample stays inside the clip: with logicalTick 99 and endExclusive
                    // 100, nextTick is the double just below 100 instead of 100.
                    double nextTick = Math.min(logicalTick + 1.0, Math.nextDown((double) clip.range().endExclusive()));
                    ActorFrame to = clip.sample(nextTick).orElse(from);
                    float fromSwing = ActorPlaybackPlanner.swingProgress(Optional.of(clip), Optional.of(from), logicalTick);
                    float toSwing = ActorPlaybackPlanner.swingProgress(Optional.of(clip), Optional.of(to), nextTick);
                    int itemUseTicks = ActorPlaybackPlanner.stateElapsedTicks(Optional.of(clip), Optional.of(from), logicalTick, false);
                    handle.entity.applyTickWindow(from, to, officialPartialTick, fromSwing, toSwing, itemUseTicks);
                    // Frame events are forwarded only from this branch, never from a seek or an
                    // in-tick update.
                    ActorAnimationCompatibilityManager.instance().apply(handle.entity, from.events());
                    handle.lastAppliedLogicalTick = logicalTick; handle.lastAppliedClipId = clip.clipId();
                    // Cleared so that later frames in this logical tick take the in-tick update
                    // path.
                    handle.checkpointApplied = false;
                } else {
                    handle.entity.updateRenderTime(officialPartialTick); // continuous movement inside the same tick
                }
                handle.frameDriven = true;
            } else {
                // The idle path uses a tighter threshold than the recorded path: 10.0 followed by
                // 11.6 is a 1.6-tick jump, above 1.5, so the actor is re-placed.
                boolean clockDiscontinuity = Double.isFinite(handle.lastOfficialPartialTick)
                        && (officialPartialTick < handle.lastOfficialPartialTick
                        || officialPartialTick - handle.lastOfficialPartialTick > 1.5);
                // Re-place at the idle transform after frame-driven playback, a clock jump or a control handoff.
                if (handle.frameDriven || clockDiscontinuity || returningFromControl) {
                    // Throws when no nearby foot candidate is loaded and free, and the session
                    // overloads catch that as a render failure.
                    placeAtSafeFootPosition(world, handle.entity, decision.idleTransform(), officialPartialTick);
                }
                // The tick and clip are reset here, but lastOfficialPartialTick is still recorded
                // below. When recorded frames resume smoothly, they therefore take the
                // interpolation path, not the seek path.
                handle.entity.clearRecordedRenderState(); handle.frameDriven = false;
                handle.lastAppliedLogicalTick = Long.MIN_VALUE; handle.lastAppliedClipId = null;
                handle.checkpointApplied = false;
            }
            // Only rendered actors reach this point, so hidden and controlled actors keep their
            // last rendered tick.
            handle.lastOfficialPartialTick = officialPartialTick;
        }
        // The registry's ids are copied because removeActor unregisters entries during the loop.
        for (UUID actorId : Set.copyOf(registry.actorIds())) if (!projectActorIds.contains(actorId)) removeActor(actorId);
    }

    public Set<UUID> spawnedActorIds() { return registry.actorIds(); }
    public ActorRuntimeRegistry registry() { return registry; }
    /**
     * A registered actor counts as a session even when no world is set.
     */
    public boolean hasActiveSession() { return activeWorld != null || !registry.actorIds().isEmpty(); }

    /** Records each actor's age before the client tick runs. */
    public void beginClientTick() {
        for (PlaybackActorHandle handle : registry.handles()) {
            // field_6012 is captured so that finishClientTick can tell whether the client tick
            // already advanced this entity.
            handle.ageAtClientTickStart = handle.entity.field_6012;
        }
    }

    /** Ticks ready, non-frame-driven actors once if the client tick did not already advance them. */
    public void finishClientTick() {
        if (activeWorld == null) return;
        // The replay world was replaced, or field_1724 or method_1562() is null, so physics would
        // run against a stale context; everything is cleared instead.
        if (client.field_1687 != activeWorld || client.field_1724 == null || client.method_1562() == null) {
            clear("client replay context ended before actor physics");
            return;
        }
        for (PlaybackActorHandle handle : registry.handles()) {
            // Only idle READY actors that are still live in the active world get manual physics;
            // recorded frames drive the others.
            if (handle.frameDriven || handle.state != ActorRuntimeState.READY || handle.entity.method_31481()
                    || activeWorld.method_8469(handle.entity.method_5628()) != handle.entity) continue;
            // Integer.MIN_VALUE means no start-of-tick age was recorded, so such an actor is not
            // ticked by hand.
            if (handle.ageAtClientTickStart != Integer.MIN_VALUE
                    && handle.entity.field_6012 == handle.ageAtClientTickStart) {
                handle.entity.method_5773();
            }
            // The sentinel stops a second finishClientTick without a new beginClientTick from
            // ticking the actor again.
            handle.ageAtClientTickStart = Integer.MIN_VALUE;
        }
    }

    /** Explicit readiness path for callers that want an actor attached before the next render call. */
    public ActorRuntimeSnapshot ensureReady(UUID replaySessionId, ProjectActor actor, class_638 world,
                                            Path projectDirectory, double officialPartialTick) {
        Objects.requireNonNull(actor, "actor"); Objects.requireNonNull(world, "world");
        Objects.requireNonNull(replaySessionId, "replaySessionId");
        // A different session or world here drops every actor of the previous context before this
        // one is created.
        switchContext(replaySessionId, world, "explicit readiness request");
        // The actor is sampled as not exporting and with no controlled actor, so only its idle
        // transform and definition matter for creation.
        ActorPlaybackDecision decision = ActorPlaybackPlanner.sampleActor(actor, officialPartialTick, false, null);
        try {
            PlaybackActorHandle handle = ensureActor(world, decision,
                    projectDirectory == null ? null : projectDirectory.toAbsolutePath().normalize());
            return registry.findByActorUuid(handle.actorId)
                    .orElseThrow(() -> new IllegalStateException("Actor runtime was not registered after creation"));
        } catch (RuntimeException exception) {
            // If a handle is still registered after the failure, it is marked FAILED and its
            // registry snapshot is returned; otherwise a failed snapshot is built from the
            // exception message, or from toString when there is no message.
            PlaybackActorHandle failed = registry.handle(actor.definition().id());
            if (failed != null) {
                failed.state = ActorRuntimeState.FAILED;
                failed.failure = exception.getMessage() == null ? exception.toString() : exception.getMessage();
                return registry.findByActorUuid(actor.definition().id()).orElseGet(() -> ActorRuntimeSnapshot.failed(
                        replaySessionId, actor.definition().id(), world, failed.failure));
            }
            return ActorRuntimeSnapshot.failed(replaySessionId, actor.definition().id(), world,
                    exception.getMessage() == null ? exception.toString() : exception.getMessage());
        }
    }

    public Optional<ActorRuntimeSnapshot> runtime(UUID actorId) { return registry.findByActorUuid(actorId); }

    /** Marks a ready actor as controlled and prepares its entity for external control. */
    public boolean beginAuthoritativeControl(UUID actorId) {
        Objects.requireNonNull(actorId, "actorId");
        PlaybackActorHandle handle = registry.handle(actorId);
        // Control is granted only to a registered actor whose snapshot reports ready while a world
        // is active; otherwise the call returns false and changes nothing.
        if (handle == null || activeWorld == null
                || registry.findByActorUuid(actorId).map(ActorRuntimeSnapshot::ready).orElse(false) == false) {
            return false;
        }
        handle.state = ActorRuntimeState.CONTROLLED;
        handle.entity.prepareForControl();
        return true;
    }

    public void endAuthoritativeControl(UUID actorId) {
        PlaybackActorHandle handle = registry.handle(Objects.requireNonNull(actorId, "actorId"));
        // Only CONTROLLED handles are released; on the next render, returningFromControl forces a
        // seek or an idle re-placement.
        if (handle != null && handle.state == ActorRuntimeState.CONTROLLED) {
            handle.state = ActorRuntimeState.READY;
            handle.entity.method_5648(false);
        }
    }

    public void discard(UUID actorId) { removeActor(Objects.requireNonNull(actorId, "actorId")); }

    /** Removes all fake entities created for the sole active actor replay context. */
    public void clear() { clear("explicit clear"); }

    public void clear(String reason) {
        // Captured before the state is wiped, so the development log appears only when something
        // was actually torn down.
        boolean hadSession = hasActiveSession();
        // Without an active world, entities cannot be looked up, so only the registry entries are
        // dropped.
        if (activeWorld != null) for (PlaybackActorHandle handle : registry.handles()) removeEntity(activeWorld, handle.entity);
        registry.clearSession();
        activeWorld = null;
        activeSessionId = null;
        playbackFailureLogged = false;
        if (hadSession && FabricLoader.getInstance().isDevelopmentEnvironment()) {
            FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/actor session close] reason={} actorRuntimeCleared=true", reason);
        }
    }

    @Override public void close() { clear(); }

    private PlaybackActorHandle ensureActor(class_638 world, ActorPlaybackDecision decision, Path projectDirectory) {
        UUID actorId = decision.actor().definition().id();
        PlaybackActorHandle existing = registry.handle(actorId);
        // The handle is reused only when its entity is live, the world resolves its id to the same
        // object, and the skin and normalised directory match; any mismatch rebuilds it.
        if (existing != null && !existing.entity.method_31481() && world.method_8469(existing.entity.method_5628()) == existing.entity
                && existing.skin.equals(decision.actor().skin())
                && Objects.equals(existing.projectDirectory, projectDirectory)) return existing;
        boolean rebuilding = existing != null;
        // The old handle is unregistered before its entity is removed, so the registry never
        // points at a removed entity.
        if (existing != null) { registry.unregister(actorId); removeEntity(world, existing.entity); }
        // The profile name is FAR_ plus the first 12 hex digits of the id without hyphens; for
        // example, 123e4567-e89b-... gives FAR_123e4567e89b, 16 characters in all.
        String profileName = "FAR_" + actorId.toString().replace("-", "").substring(0, 12);
        GameProfile profile = new GameProfile(actorId, profileName);
        PlaybackActorEntity entity = new PlaybackActorEntity(world, profile);
        entity.method_5838(allocateEntityId(world, actorId));
        entity.method_5665(class_2561.method_43470(decision.actor().definition().name()));
        entity.method_5880(false);
        // The entity is placed before it is added to the world, so an unplaceable actor throws
        // without ever being added or registered.
        placeAtSafeFootPosition(world, entity, decision.idleTransform(), 0.0);
        world.method_53875(entity);
        PlaybackActorHandle created = new PlaybackActorHandle(actorId, entity, decision.actor().skin(), projectDirectory);
        created.state = ActorRuntimeState.READY; registry.register(created);
        ActorRuntimeSnapshot runtime = registry.findByActorUuid(actorId).orElseThrow();
        // The registry's readiness check runs after registration; if it fails, both registration
        // and entity are undone before throwing.
        if (!runtime.ready()) {
            created.state = ActorRuntimeState.FAILED;
            created.failure = "Actor entity failed replay-world readiness validation";
            registry.unregister(actorId); removeEntity(world, entity);
            throw new IllegalStateException(created.failure);
        }
        if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
            if (rebuilding) FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/actor rebuild] reason=missing-or-stale oldEntity=invalid newEntity={} oldLevel=stale newLevel={} success=true actorUuid={}",
                    entity.method_5628(), world, actorId);
            else FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/actor create] actorUuid={} entityId={} replaySession={} level={} dimension={} position={} boundingBox={} addedToLevel={} registryRegistered={} levelLookupById={} removed={}",
                    actorId, entity.method_5628(), activeSessionId, world, world.method_27983().method_29177(), entity.method_19538(), entity.method_5829(),
                    runtime.addedToLevel(), runtime.registryRegistered(), runtime.levelLookupById(), runtime.removed());
        }
        return created;
    }

    /** Keyframe positions are foot positions. Search only immediately adjacent valid foot candidates. */
    private static void placeAtSafeFootPosition(class_638 world, PlaybackActorEntity entity, ActorTransform transform,
                                                double officialPartialTick) {
        ActorVec3 requested = transform.position();
        if (!Double.isFinite(requested.x()) || !Double.isFinite(requested.y()) || !Double.isFinite(requested.z())) {
            throw new IllegalArgumentException("Actor foot position is not finite");
        }
        // Candidates are tried in order: the requested foot position, then raised by 0.25, 0.5 and
        // 1 block, then shifted 0.25 along x and then z in both directions.
        double[][] offsets = {{0,0,0},{0,.25,0},{0,.5,0},{0,1,0},{.25,0,0},{-.25,0,0},{0,0,.25},{0,0,-.25}};
        for (double[] offset : offsets) {
            ActorTransform candidate = new ActorTransform(new ActorVec3(requested.x()+offset[0], requested.y()+offset[1], requested.z()+offset[2]),
                    transform.yaw(), transform.pitch());
            entity.applyInitial(candidate, officialPartialTick);
            // A candidate is accepted when the block at the entity's position passes method_22340,
            // the box is finite with positive size, and method_8587 accepts the box.
            if (world.method_22340(entity.method_24515()) && validBox(entity.method_5829())
                    && world.method_8587(entity, entity.method_5829())) return;
        }
        // The entity is left at the last candidate tried when every candidate fails.
        throw new IllegalStateException("Actor foot position is inside unloaded or colliding space");
    }

    private static boolean validBox(class_238 box) {
        return Double.isFinite(box.field_1323) && Double.isFinite(box.field_1322) && Double.isFinite(box.field_1321)
                && Double.isFinite(box.field_1320) && Double.isFinite(box.field_1325) && Double.isFinite(box.field_1324)
                && box.method_17939() > 0.0 && box.method_17940() > 0.0 && box.method_17941() > 0.0;
    }

    private void applyInventory(class_638 world, PlaybackActorHandle handle, ActorPlaybackInventory desired) {
        // Identical inventories are skipped, and an inventory that already failed is not retried
        // until the desired inventory changes.
        if (desired.equals(handle.appliedInventory)) return;
        if (desired.equals(handle.failedInventory)) return;
        try {
            class_1799[] hotbar = new class_1799[ActorInventory.HOTBAR_SIZE];
            for (int slot = 0; slot < hotbar.length; slot++) hotbar[slot] = decode(handle, desired.hotbar().get(slot), world);
            // Every stack is decoded before any slot is assigned, so a codec failure leaves no partial update.
            class_1799 offHand = decode(handle, desired.offHand(), world);
            class_1799 feet = decode(handle, desired.armor().get(ActorArmorSlot.FEET), world);
            class_1799 legs = decode(handle, desired.armor().get(ActorArmorSlot.LEGS), world);
            class_1799 chest = decode(handle, desired.armor().get(ActorArmorSlot.CHEST), world);
            class_1799 head = decode(handle, desired.armor().get(ActorArmorSlot.HEAD), world);
            // Hotbar slots are indexed from 0, and the armor list is filled feet, legs, chest,
            // head at indices 0 to 3.
            class_1661 inventory = handle.entity.method_31548();
            for (int slot = 0; slot < hotbar.length; slot++) inventory.method_5447(slot, hotbar[slot]);
            inventory.field_7545 = desired.selectedHotbarSlot();
            inventory.field_7544.set(0, offHand);
            inventory.field_7548.set(0, feet); inventory.field_7548.set(1, legs);
            inventory.field_7548.set(2, chest); inventory.field_7548.set(3, head);
            handle.appliedInventory = desired;
            handle.failedInventory = null;
        } catch (RuntimeException exception) {
            // After a failure the actor is emptied instead of keeping a mix of old and new items,
            // and appliedInventory is cleared so that a later, different inventory is applied in
            // full.
            clearInventory(handle.entity); handle.appliedInventory = null; handle.failedInventory = desired;
            FlashbackActorReplay.LOGGER.warn("Item codec failed for playback actor {}; only that actor's items were cleared", handle.actorId, exception);
        }
    }

    /**
     * Decoded stacks are cached per handle, keyed by snapshot, so a rebuilt actor decodes again.
     * The cached stack itself is never handed out: method_7972 is applied both when storing and on
     * each return.
     */
    private static class_1799 decode(PlaybackActorHandle handle, ActorItemStack snapshot, class_638 world) {
        class_1799 cached = handle.decodedItems.get(snapshot);
        if (cached == null) {
            cached = MinecraftItemStackCodec.decode(snapshot, world.method_30349());
            handle.decodedItems.put(snapshot, cached.method_7972());
        }
        return cached.method_7972();
    }

    private static void clearInventory(PlaybackActorEntity entity) {
        class_1661 inventory = entity.method_31548();
        // Every hotbar slot is set to field_8037, and the selected slot goes back to 0.
        for (int slot = 0; slot < ActorInventory.HOTBAR_SIZE; slot++) inventory.method_5447(slot, class_1799.field_8037); inventory.field_7545 = 0;
        inventory.field_7544.set(0, class_1799.field_8037);
        for (int slot = 0; slot < 4; slot++) inventory.field_7548.set(slot, class_1799.field_8037);
    }

    private void removeActor(UUID actorId) {
        PlaybackActorHandle handle = registry.handle(actorId);
        if (handle == null) return;
        // The entity is removed only while a world is active, but the registry entry is dropped
        // either way.
        if (activeWorld != null) removeEntity(activeWorld, handle.entity);
        registry.unregister(actorId);
    }

    private void switchContext(UUID replaySessionId, class_638 world, String reason) {
        // A matching session and world keeps every entity; any difference replaces the whole
        // context.
        if (registry.matches(replaySessionId, world)) return;
        class_638 oldWorld = activeWorld;
        for (PlaybackActorHandle handle : registry.handles())
            if (oldWorld != null) removeEntity(oldWorld, handle.entity);
        registry.clearSession();
        activeSessionId = replaySessionId; activeWorld = world;
        // The registry is told about the new context only after it was emptied and the fields were
        // updated.
        registry.onReplayWorldRecreated(replaySessionId, world);
        if (oldWorld != null && FabricLoader.getInstance().isDevelopmentEnvironment())
            FlashbackActorReplay.LOGGER.info("[Flashback Actor Replay/actor rebuild] reason={} oldEntity=all oldLevel={} newEntity=pending newLevel={} success=true",
                    reason, oldWorld, world);
    }

    private static void removeEntity(class_638 world, PlaybackActorEntity entity) {
        // An entity the world still resolves by id is removed through the world; one that is not,
        // but not yet flagged, is handled by method_31472 on the entity itself.
        if (!entity.method_31481() && world.method_8469(entity.method_5628()) == entity) world.method_2945(entity.method_5628(), class_1297.class_5529.field_26999);
        else if (!entity.method_31481()) entity.method_31472();
    }

    private static int allocateEntityId(class_638 world, UUID actorId) {
        int candidate = ENTITY_ID_BASE - (actorId.hashCode() & 0x0FFF_FFFF);
        // Taken ids are skipped downward; if decrementing past Integer.MIN_VALUE wraps to a
        // non-negative value, the search restarts at Integer.MIN_VALUE + 1 so the id stays
        // negative.
        while (world.method_8469(candidate) != null) { candidate--; if (candidate >= 0) candidate = Integer.MIN_VALUE + 1; }
        return candidate;
    }
}
