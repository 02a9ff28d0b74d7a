/*
 * Lets the client's replay player (field_1724) be driven as a recorded actor: the observer and
 * camera are snapshotted, the player is moved onto a prepared runtime's foot position, and each
 * tick key bindings are turned into movement state plus pending action events that sampleFrame
 * drains into ActorFrame records. prepareActor must store a ready runtime whose id matches before
 * activateActor will set the active handle. tickInput, setFrozen, setInventory, applyControlFrame
 * and sampleFrame then act on that handle. deactivateActor clears the handle and prepared state,
 * and restoreCamera and restoreObserver put back what saveCamera and saveObserver captured.
 */
package dev.david629.flashbackactorreplay.client.actor;

import dev.david629.flashbackactorreplay.FlashbackActorReplay;
import dev.david629.flashbackactorreplay.actor.ActorActionEvent;
import dev.david629.flashbackactorreplay.actor.ActorActionEventType;
import dev.david629.flashbackactorreplay.actor.ActorArmorSlot;
import dev.david629.flashbackactorreplay.actor.ActorFrame;
import dev.david629.flashbackactorreplay.actor.ActorHand;
import dev.david629.flashbackactorreplay.actor.ActorItemStack;
import dev.david629.flashbackactorreplay.actor.ActorTransform;
import dev.david629.flashbackactorreplay.actor.ActorVec3;
import dev.david629.flashbackactorreplay.actor.control.ActorControlHost;
import dev.david629.flashbackactorreplay.actor.inventory.ActorInventory;
import dev.david629.flashbackactorreplay.bridge.FlashbackBridge;
import dev.david629.flashbackactorreplay.client.actor.compat.ActorAnimationCompatibilityManager;
import dev.david629.flashbackactorreplay.client.actor.playback.ActorRuntimeSnapshot;
import dev.david629.flashbackactorreplay.minecraft.MinecraftItemStackCodec;
import dev.david629.flashbackactorreplay.mixin.minecraft.LimbAnimatorAccessor;
import dev.david629.flashbackactorreplay.project.ProjectActor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1656;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_5455;
import net.minecraft.class_5498;
import net.minecraft.class_636;
import net.minecraft.class_7225;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * The generic arguments tie the host contract to this client: ObserverSnapshot is the saved
 * observer, a class_1297 entity is the saved camera, and MinecraftActorHandle is the controlled
 * actor.
 */
public final class MinecraftActorControlHost implements ActorControlHost<ObserverSnapshot, class_1297, MinecraftActorHandle> {
   private final class_310 client;
   private final FlashbackBridge bridge;
   private ObserverSnapshot pinnedObserver;
   /**
    * Handle of the actor currently under control, or null. Only activateActor sets it, and
    * deactivateActor clears it only when given this same handle.
    */
   private MinecraftActorHandle active;
   /**
    * Written by prepareActor and checked by activateActor. updateSkin may replace it, and
    * deactivateActor clears it, so each activation needs a fresh prepareActor call.
    */
   private ProjectActor preparedActor;
   private ActorRuntimeSnapshot preparedRuntime;
   /**
    * Last value applied by setFrozen, compared against each call so the ActiveActorAccess update
    * and velocity cut run only on a change.
    */
   private boolean frozen;
   /**
    * Whether the previous tickInput saw a screen open or method_1569 false; a change in this value
    * triggers a key release and input clear.
    */
   private boolean inputSuspended;

   public MinecraftActorControlHost(class_310 client, FlashbackBridge bridge) {
      this.client = client;
      this.bridge = bridge;
   }

   /**
    * Throws when field_1724 is null. Otherwise it records position, velocity, rotations,
    * inventory, abilities, perspective, HUD flag, cursor lock and game modes for restoreObserver
    * to write back later.
    */
   @Override
   public ObserverSnapshot saveObserver() {
      if (this.client.field_1724 == null) {
         throw new IllegalStateException("No replay observer is available");
      } else {
         // Sized to method_5439, the same slot count the loop runs to. Each stack is stored after
         // method_7972, and the list is frozen with List.copyOf.
         ArrayList<class_1799> inventory = new ArrayList<>(this.client.field_1724.method_31548().method_5439());

         for(int slot = 0; slot < this.client.field_1724.method_31548().method_5439(); ++slot) {
            inventory.add(this.client.field_1724.method_31548().method_5438(slot).method_7972());
         }

         class_1656 abilities = this.client.field_1724.method_31549();
         // With no field_1761 both game mode entries become null, and restoreObserver then leaves
         // the game mode untouched.
         class_636 interaction = this.client.field_1761;
         return new ObserverSnapshot(
            this.client.field_1724,
            this.client.field_1724.method_19538(),
            this.client.field_1724.method_18798(),
            this.client.field_1724.method_36454(),
            this.client.field_1724.method_36455(),
            this.client.field_1724.method_5791(),
            this.client.field_1724.method_43078(),
            this.client.field_1724.method_31548().field_7545,
            this.client.field_1729.method_1613(),
            List.copyOf(inventory),
            this.client.field_1724.method_6032(),
            this.client.field_1724.method_7344().method_7586(),
               this.client.field_1724.method_5767(),
            abilities.field_7480,
            abilities.field_7479,
            abilities.field_7478,
            abilities.field_7477,
               abilities.field_7476,
            this.client.field_1724.field_5960,
               this.client.field_1724.method_5740(),
               this.client.field_1724.method_18376(),
               this.client.field_1690.method_31044(),
               this.client.field_1690.field_1842,
               interaction == null ? null : interaction.method_2920(),
               interaction == null ? null : interaction.method_28107()
         );
      }
   }

   /**
    * Returns the live camera entity itself rather than a copy. restoreCamera rebinds that
    * reference if it has not been removed by then.
    */
   @Override
   public class_1297 saveCamera() {
      class_1297 camera = this.client.method_1560();
      if (camera == null) {
         throw new IllegalStateException("No replay camera is available");
      } else {
         return camera;
      }
   }

   /**
    * Order of checks: world and player present, then a prepared actor and ready runtime whose ids
    * both equal actorId, then a matching dimension, finite foot coordinates, a loaded chunk and a
    * valid box. Each failure throws IllegalStateException. The last two checks run after the
    * player has already been moved and rotated.
    */
   @Override
   public MinecraftActorHandle activateActor(UUID actorId) {
      if (this.client.field_1687 != null && this.client.field_1724 != null) {
         if (this.preparedActor != null
            && this.preparedRuntime != null
            && this.preparedRuntime.ready()
            && this.preparedActor.definition().id().equals(actorId)
            && this.preparedRuntime.actorId().equals(actorId)) {
            // Compared as a plain string, so the runtime's dimension must be written in exactly
            // the form toString produces.
            String currentDimension = this.client.field_1687.method_27983().method_29177().toString();
            if (!currentDimension.equals(this.preparedRuntime.dimension())) {
               throw new IllegalStateException("Actor runtime belongs to a different replay dimension");
            } else {
               class_746 player = this.client.field_1724;
               class_243 foot = this.preparedRuntime.position();
               // NaN or infinite coordinates are rejected before anything is written to the
               // player.
               if (!Double.isFinite(foot.field_1352) || !Double.isFinite(foot.field_1351) || !Double.isFinite(foot.field_1350)) {
                  throw new IllegalStateException("Actor foot position is not finite");
               } else {
                  player.method_5814(foot.field_1352, foot.field_1351, foot.field_1350);
                  // The previous-position fields get the same foot coordinates. sampleFrame reads
                  // them as the frame's previous position, so the first sample shows no jump from
                  // the player's old location.
                  player.field_6014 = foot.field_1352;
                  player.field_6036 = foot.field_1351;
                  player.field_5969 = foot.field_1350;
                  player.method_18799(class_243.field_1353);
                  // Keys and input are cleared before control starts, so nothing held while
                  // observing carries over. Resetting inputSuspended lets the next tickInput
                  // detect a suspension afresh.
                  this.releaseControlKeys();
                  clearTransientInput(player);
                  this.inputSuspended = false;
                  // field_6017 is the value sampleFrame reports and applyControlFrame overwrites
                  // from the frame's fall distance; it starts at zero here.
                  player.field_6017 = 0.0F;
                  // Position comes from the runtime but rotation comes from the actor definition.
                  // The yaw is used for pitch's partners method_5847 and method_5636 as well,
                  // matching how restoreObserver applies headYaw and bodyYaw.
                  ActorTransform initial = this.preparedActor.definition().initialTransform();
                  player.method_36456(initial.yaw());
                  player.method_36457(initial.pitch());
                  player.method_5847(initial.yaw());
                  player.method_5636(initial.yaw());
                  if (!this.client.field_1687.method_22340(player.method_24515())) {
                     throw new IllegalStateException("Actor chunk is not loaded in the replay world");
                  } else {
                     class_238 box = player.method_5829();
                     if (!validBoundingBox(box)) {
                        throw new IllegalStateException("Actor bounding box is invalid");
                     } else {
                        MinecraftActorHandle handle = new MinecraftActorHandle(actorId, player);
                        this.active = handle;
                        // The profile name is derived only from the actor id, so updateSkin later
                        // produces the same name for the same actor.
                        ActiveActorAccess.set(player, actorId, this.bridge.officialActorSkin(actorId, stableProfileName(this.preparedActor)));
                        player.method_5648(false);
                        if (this.client.field_1761 != null) {
                           this.client.field_1761.method_2907(class_1934.field_9220);
                        }

                        // Set directly and then again by enforceActorAbilities, which also forces
                        // the three other ability values.
                        player.method_31549().field_7477 = true;
                        enforceActorAbilities(player);
                        // The perspective is both applied and recorded in ActiveActorAccess, so
                        // ensureCameraBound can reapply it if something changes it later.
                        this.client.field_1690.method_31043(class_5498.field_26664);
                        ActiveActorAccess.capturePerspective(class_5498.field_26664);
                        this.client.field_1690.field_1842 = false;
                        player.method_5875(false);
                        FlashbackActorReplay.LOGGER
                           .info(
                              "[Flashback Actor Replay/actor render] actorUuid={} entityId={} runtimeEntity=ready minecraftPlayer={} cameraEntity={} controlObject={} renderObject={} sampleSource={} invisible={} removed={} spectator={} noPhysics={} thirdPersonRenderAllowed={} firstPersonHandsSource={}",
                              actorId,
                              this.preparedRuntime.entityId(),
                              player.method_5628(),
                              this.client.method_1560() == null ? "none" : this.client.method_1560().method_5628(),
                              player.method_5628(),
                              player.method_5628(),
                              player.method_5628(),
                              player.method_5767(),
                              player.method_31481(),
                              player.method_7325(),
                              player.field_5960,
                              true,
                              player.method_5628()
                           );
                        return handle;
                     }
                  }
               }
            }
         } else {
            throw new IllegalStateException("Actor runtime was not prepared for control");
         }
      } else {
         throw new IllegalStateException("No replay world is available");
      }
   }

   /**
    * Binds the camera to the actor entity. The cursor is locked only when no screen (field_1755)
    * is open and it is not already locked.
    */
   @Override
   public void bindCamera(MinecraftActorHandle actor) {
      this.client.method_1504(actor.entity);
      if (this.client.field_1755 == null && !this.client.field_1729.method_1613()) {
         this.client.field_1729.method_1612();
      }
   }

   /**
    * A null or not-ready runtime, or one whose actorId differs from the actor definition's id,
    * throws IllegalArgumentException and leaves the earlier prepared pair in place.
    */
   public void prepareActor(ProjectActor actor, ActorRuntimeSnapshot runtime, Path projectDirectory) {
      if (runtime == null || !runtime.ready() || !actor.definition().id().equals(runtime.actorId())) {
         throw new IllegalArgumentException("Actor runtime is not ready for control");
      } else {
         this.preparedActor = actor;
         this.preparedRuntime = runtime;
      }
   }

   /**
    * Acts only when the given actor is the active one. It also replaces preparedActor, so later
    * reads of the definition see the new actor.
    */
   public void updateSkin(ProjectActor actor, Path projectDirectory) {
      if (this.active != null && this.active.actorId.equals(actor.definition().id())) {
         this.preparedActor = actor;
         ActiveActorAccess.updateSkin(this.active.entity, this.bridge.officialActorSkin(actor.definition().id(), stableProfileName(actor)));
      }
   }

   /**
    * Safe to call repeatedly: it rebinds the camera only when another entity has taken it and the
    * actor entity is not removed. It switches perspective only when the requested one differs from
    * the current one, and relocks the cursor only when no screen is open.
    */
   public void ensureCameraBound() {
      if (this.active != null && !this.active.entity.method_31481() && this.client.method_1560() != this.active.entity) {
         this.client.method_1504(this.active.entity);
      }

      ActiveActorAccess.requestedPerspective().ifPresent(requested -> {
         class_5498 current = this.client.field_1690.method_31044();
         if (current != requested) {
            this.client.field_1690.method_31043(requested);
            // When the requested perspective's method_31034 is true, field_1773 receives the
            // camera entity; otherwise it receives null.
            this.client.field_1773.method_3167(requested.method_31034() ? this.client.method_1560() : null);
            this.client.field_1769.method_3292();
         }
      });
      if (this.active != null && this.client.field_1755 == null && !this.client.field_1729.method_1613()) {
         this.client.field_1729.method_1612();
      }
   }

   /**
    * Gravity and abilities are reapplied on every call even when the frozen state does not change.
    * Only a change notifies ActiveActorAccess.
    */
   public void setFrozen(boolean frozen) {
      if (this.active != null) {
         class_746 player = this.active.entity;
         player.method_5875(false);
         enforceActorAbilities(player);
         if (this.frozen != frozen) {
            this.frozen = frozen;
            ActiveActorAccess.setMovementFrozen(frozen);
            if (frozen) {
               // Freezing keeps vertical motion and zeroes horizontal motion. For example,
               // velocity (0.3, -0.08, 0.1) becomes (0, -0.08, 0), so the actor still falls but
               // stops sliding.
               class_243 velocity = player.method_18798();
               player.method_18800(0.0, velocity.field_1351, 0.0);
            }
         }

         // While frozen, movement, jump and crouch input is zeroed on every call, not only on the
         // transition, so new key input cannot move the actor.
         if (frozen) {
            player.field_3913.field_3905 = 0.0F;
            player.field_3913.field_3907 = 0.0F;
            player.field_3913.field_3904 = false;
            player.field_3913.field_3903 = false;
            player.method_6100(false);
            this.active.jumping = false;
            player.method_5728(false);
         }
      }
   }

   /**
    * True only when the handle's entity is still field_1724, a world exists, the entity is not
    * removed, and the entity's world is that same world.
    */
   public boolean isBoundToCurrentReplayPlayer() {
      return this.active != null
         && this.client.field_1724 == this.active.entity
         && this.client.field_1687 != null
         && !this.active.entity.method_31481()
         && this.active.entity.method_37908() == this.client.field_1687;
   }

   /**
    * Builds one frame from the player's current state. Items that fail to encode become
    * ActorItemStack.EMPTY instead of aborting the frame.
    */
   @Override
   public ActorFrame sampleFrame(MinecraftActorHandle actor, long officialReplayTick) {
      class_746 player = actor.entity;
      class_5455 lookup = this.client.field_1687.method_30349();
      Map<ActorArmorSlot, ActorItemStack> armor = new EnumMap<>(ActorArmorSlot.class);
      armor.put(ActorArmorSlot.FEET, encode(player.method_6118(class_1304.field_6166), lookup));
      armor.put(ActorArmorSlot.LEGS, encode(player.method_6118(class_1304.field_6172), lookup));
      armor.put(ActorArmorSlot.CHEST, encode(player.method_6118(class_1304.field_6174), lookup));
      armor.put(ActorArmorSlot.HEAD, encode(player.method_6118(class_1304.field_6169), lookup));
      // The queue is copied and then cleared, so each pending event appears in exactly one sampled
      // frame. Events captured by the compatibility manager are appended after the queued ones.
      List<ActorActionEvent> events = List.copyOf(actor.pendingEvents);
      actor.pendingEvents.clear();
      ArrayList<ActorActionEvent> sampledEvents = new ArrayList<>(events);
      sampledEvents.addAll(ActorAnimationCompatibilityManager.instance().capture(player));
      return new ActorFrame(
         officialReplayTick,
         vector(player.method_19538()),
         new ActorVec3(player.field_6014, player.field_6036, player.field_5969),
         vector(player.method_18798()),
         player.method_36454(),
         player.method_36455(),
         player.method_5791(),
         player.method_43078(),
         player.method_18376().name().toLowerCase(Locale.ROOT),
         player.method_24828(),
         player.field_6017,
         player.field_5976,
         player.field_5992,
         player.method_5624(),
         player.method_5715(),
         player.method_5681(),
         player.method_6128(),
         player.field_3913.field_3904,
         player.field_42108.method_48572(1.0F),
         player.field_42108.method_48570(1.0F),
         player.field_6252 ? hand(player.field_6266) : ActorHand.NONE,
         player.method_6115() ? hand(player.method_6058()) : ActorHand.NONE,
         player.method_31548().field_7545,
         encode(player.method_6047(), lookup),
         encode(player.method_6079(), lookup),
         armor,
         sampledEvents
      );
   }

   /**
    * Keys and input are released on the given entity even if it is not the active handle. Prepared
    * state and flags are always reset, so a new prepareActor is needed before the next activation.
    */
   @Override
   public void deactivateActor(MinecraftActorHandle actor) {
      this.releaseControlKeys();
      clearTransientInput(actor.entity);
      ActiveActorAccess.setMovementFrozen(false);
      ActiveActorAccess.clear(actor.entity);
      if (this.active == actor) {
         this.active = null;
      }

      this.frozen = false;
      this.preparedActor = null;
      this.preparedRuntime = null;
      this.inputSuspended = false;
   }

   /**
    * Rebinds the saved camera if it still exists, otherwise falls back to field_1724. If both are
    * missing, the camera is left unchanged.
    */
   @Override
   public void restoreCamera(class_1297 cameraState) {
      if (cameraState != null && !cameraState.method_31481()) {
         this.client.method_1504(cameraState);
      } else if (this.client.field_1724 != null) {
         this.client.method_1504(this.client.field_1724);
      }
   }

   /**
    * Does nothing when the snapshot, its player, or a removed player is given. Otherwise every
    * captured value is written back to that same player object.
    */
   @Override
   public void restoreObserver(ObserverSnapshot state) {
      if (state != null && state.player() != null && !state.player().method_31481()) {
         state.player().method_33574(state.position());
         state.player().method_18799(state.velocity());
         state.player().method_36456(state.yaw());
         state.player().method_36457(state.pitch());
         state.player().method_5847(state.headYaw());
         state.player().method_5636(state.bodyYaw());
         class_1661 inventory = state.player().method_31548();

         // Only the overlapping slot range is written. If the inventory has more slots than the
         // snapshot, the extra slots keep their current stacks.
         for(int slot = 0; slot < Math.min(inventory.method_5439(), state.inventory().size()); ++slot) {
            inventory.method_5447(slot, state.inventory().get(slot).method_7972());
         }

         inventory.field_7545 = state.selectedHotbarSlot();
         state.player().method_6033(state.health());
         state.player().method_7344().method_7580(state.hunger());
         state.player().method_5648(state.invisible());
         class_1656 abilities = state.player().method_31549();
         abilities.field_7480 = state.invulnerable();
         abilities.field_7479 = state.flying();
         abilities.field_7478 = state.allowFlying();
         abilities.field_7477 = state.creativeMode();
         abilities.field_7476 = state.allowModifyWorld();
         state.player().field_5960 = state.noClip();
         state.player().method_5875(state.noGravity());
         state.player().method_18380(state.pose());
         this.client.field_1690.method_31043(state.perspective());
         this.client.field_1690.field_1842 = state.hudHidden();
         if (this.client.field_1761 != null && state.gameMode() != null) {
            // A missing previous game mode falls back to the current one, so method_32790 always
            // receives two non-null modes.
            this.client.field_1761.method_32790(state.gameMode(), state.previousGameMode() == null ? state.gameMode() : state.previousGameMode());
         }

         // The cursor is locked or unlocked only when its state differs from the snapshot's,
         // avoiding redundant grab or release calls.
         if (state.cursorLocked()) {
            if (!this.client.field_1729.method_1613()) {
               this.client.field_1729.method_1612();
            }
         } else if (this.client.field_1729.method_1613()) {
            this.client.field_1729.method_1610();
         }
      }
   }

   /**
    * Per-tick input handling for the active actor. Input counts as suspended while a screen is
    * open or method_1569 is false. Each action fires only on a key's press edge, tracked through
    * the handle's *Pressed flags, and appends events that sampleFrame later drains.
    */
   public void tickInput() {
      MinecraftActorHandle handle = this.active;
      if (handle != null && this.client.field_1724 != null) {
         class_746 player = handle.entity;
         enforceActorAbilities(player);
         boolean suspended = this.client.field_1755 != null || !this.client.method_1569();
         // On entering or leaving suspension, bindings are released so a key held across a screen
         // does not read as still down afterwards.
         if (suspended != this.inputSuspended) {
            this.releaseControlKeys();
            clearTransientInput(player);
            this.inputSuspended = suspended;
         }

         if (suspended) {
            player.field_3913.field_3905 = 0.0F;
            player.field_3913.field_3907 = 0.0F;
            player.field_3913.field_3904 = false;
            player.field_3913.field_3903 = false;
            player.method_6100(false);
            player.method_5728(false);
            handle.jumping = false;
         } else {
            handle.jumping = player.field_3913.field_3904;
            player.method_5660(player.field_3913.field_3903);
            // Sprint starts only when the field_1867 key is held, forward input is positive,
            // crouch input is off and no item is in use. This block never turns sprinting off.
            if (this.client.field_1690.field_1867.method_1434()
               && player.field_3913.field_3905 > 0.0F
               && !player.field_3913.field_3903
               && !player.method_6115()) {
               player.method_5728(true);
            }

            // Abilities are enforced again after the sprint and crouch changes.
            enforceActorAbilities(player);

            for(int slot = 0; slot < this.client.field_1690.field_1852.length; ++slot) {
               boolean pressed = this.client.field_1690.field_1852[slot].method_1434();
               // Rising edge only: holding hotbar key 3 for several ticks selects slot 3 and
               // queues one SELECT_HOTBAR_SLOT event with slot "3".
               if (pressed && !handle.hotbarPressed[slot]) {
                  player.method_31548().field_7545 = slot;
                  handle.pendingEvents
                     .add(new ActorActionEvent(ActorActionEventType.SELECT_HOTBAR_SLOT, Map.of("slot", Integer.toString(slot))));
               }

               handle.hotbarPressed[slot] = pressed;
            }

            boolean attack = this.client.field_1690.field_1886.method_1434();
            // An attack always uses the main hand. One press queues SWING followed by ATTACK, both
            // with the same payload.
            if (attack && !handle.attackPressed) {
               class_1268 attackHand = class_1268.field_5808;
               player.method_6104(attackHand);
               Map<String, String> payload = actionPayload(player, attackHand);
               handle.pendingEvents.add(new ActorActionEvent(ActorActionEventType.SWING, payload));
               handle.pendingEvents.add(new ActorActionEvent(ActorActionEventType.ATTACK, payload));
            }

            handle.attackPressed = attack;
            boolean use = this.client.field_1690.field_1904.method_1434();
            if (use && !handle.usePressed) {
               class_1268 useHand = preferredUseHand(player);
               player.method_6019(useHand);
               handle.pendingEvents.add(new ActorActionEvent(ActorActionEventType.START_ITEM_USE, actionPayload(player, useHand)));
            } else if (!use && handle.usePressed) {
               class_1268 useHand = player.method_6115() ? player.method_6058() : preferredUseHand(player);
               handle.pendingEvents.add(new ActorActionEvent(ActorActionEventType.STOP_ITEM_USE, actionPayload(player, useHand)));
               player.method_6075();
            }

            handle.usePressed = use;
            // A jump event needs a new press while method_24828 is true. A jump held in mid-air
            // through a landing produces no event until it is released and pressed again.
            if (handle.jumping && !handle.jumpPressed && player.method_24828()) {
               handle.pendingEvents.add(ActorActionEvent.of(ActorActionEventType.JUMP));
            }

            handle.jumpPressed = handle.jumping;
         }
      }
   }

   public boolean isActive() {
      return this.active != null;
   }

   /**
    * Ignored with no active actor, no world, or a hotbar whose size differs from HOTBAR_SIZE.
    * Slots beyond the hotbar, off hand and armor are not touched.
    */
   public void setInventory(ActorInventory snapshot) {
      if (this.active != null && this.client.field_1687 != null && snapshot.hotbar().size() == ActorInventory.HOTBAR_SIZE) {
         class_1661 inventory = this.active.entity.method_31548();
         class_5455 lookup = this.client.field_1687.method_30349();

         try {
            ArrayList<class_1799> hotbar = new ArrayList<>(ActorInventory.HOTBAR_SIZE);

            // Every stack is decoded before anything is written, so a decode failure reaches the
            // catch block without any slot having changed.
            for(int slot = 0; slot < ActorInventory.HOTBAR_SIZE; ++slot) {
               hotbar.add(MinecraftItemStackCodec.decode(snapshot.hotbar().get(slot), lookup));
            }

            class_1799 offHand = MinecraftItemStackCodec.decode(snapshot.offHand(), lookup);
            class_1799 feet = MinecraftItemStackCodec.decode(snapshot.armor().get(ActorArmorSlot.FEET), lookup);
            class_1799 legs = MinecraftItemStackCodec.decode(snapshot.armor().get(ActorArmorSlot.LEGS), lookup);
            class_1799 chest = MinecraftItemStackCodec.decode(snapshot.armor().get(ActorArmorSlot.CHEST), lookup);
            class_1799 head = MinecraftItemStackCodec.decode(snapshot.armor().get(ActorArmorSlot.HEAD), lookup);

            for(int slot = 0; slot < ActorInventory.HOTBAR_SIZE; ++slot) {
               inventory.method_5447(slot, hotbar.get(slot));
            }

            // Clamped to 0..8; for example, -2 becomes 0 and 12 becomes 8.
            inventory.field_7545 = Math.max(0, Math.min(8, snapshot.selectedHotbarSlot()));
            inventory.field_7544.set(0, offHand);
            // Armor indices run feet, legs, chest, head, in the same order sampleFrame reads the
            // four equipment slots.
            inventory.field_7548.set(0, feet);
            inventory.field_7548.set(1, legs);
            inventory.field_7548.set(2, chest);
            inventory.field_7548.set(3, head);
         } catch (RuntimeException exception) {
            FlashbackActorReplay.LOGGER.warn("Actor inventory disabled for this control session", exception);

            for(int slot = 0; slot < ActorInventory.HOTBAR_SIZE; ++slot) {
               inventory.method_5447(slot, class_1799.field_8037);
            }

            inventory.field_7544.set(0, class_1799.field_8037);

            for(int slot = 0; slot < inventory.field_7548.size(); ++slot) {
               inventory.field_7548.set(slot, class_1799.field_8037);
            }
         }
      }
   }

   /**
    * Sets position and rotation only. Unlike activateActor, it leaves the previous-position fields
    * and fall distance unchanged.
    */
   public void applyInitialTransform(ActorTransform transform) {
      if (this.active != null) {
         this.active.entity.method_5814(transform.position().x(), transform.position().y(), transform.position().z());
         this.active.entity.method_36456(transform.yaw());
         this.active.entity.method_36457(transform.pitch());
         this.active.entity.method_5847(transform.yaw());
         this.active.entity.method_5636(transform.yaw());
      }
   }

   /**
    * Replays a sampled frame onto the active player. Current and previous-tick values for
    * position, yaw, pitch, head and body are all written from the frame, so the previous-tick
    * fields match the frame rather than the player's own last tick.
    */
   public void applyControlFrame(ActorFrame frame) {
      if (this.active != null && frame != null) {
         class_746 player = this.active.entity;
         player.method_5814(frame.position().x(), frame.position().y(), frame.position().z());
         player.field_6014 = frame.previousPosition().x();
         player.field_6036 = frame.previousPosition().y();
         player.field_5969 = frame.previousPosition().z();
         player.method_18799(new class_243(frame.velocity().x(), frame.velocity().y(), frame.velocity().z()));
         player.method_36456(frame.yaw());
         player.method_36457(frame.pitch());
         player.field_5982 = frame.yaw();
         player.field_6004 = frame.pitch();
         player.method_5847(frame.headYaw());
         player.field_6259 = frame.headYaw();
         player.method_5636(frame.bodyYaw());
         player.field_6220 = frame.bodyYaw();
         player.method_24830(frame.onGround());
         player.field_6017 = frame.fallDistance();
         player.field_5976 = frame.horizontalCollision();
         player.field_5992 = frame.verticalCollision();
         player.method_5728(frame.sprinting());
         player.method_5660(frame.crouching());
         player.method_5796(frame.swimming());
         player.method_6100(frame.jumping());
         // Fall flying is started or stopped to match the frame before the pose is resolved, since
         // that flag also decides the pose.
         if (frame.fallFlying()) {
            player.method_23669();
         } else {
            player.method_23670();
         }

         player.method_18380(resolvePose(frame));
         // Written without the 0..8 clamp that setInventory applies.
         player.method_31548().field_7545 = frame.selectedHotbarSlot();
         LimbAnimatorAccessor limbs = (LimbAnimatorAccessor)player.field_42108;
         limbs.flashbackActorReplay$setPosition(frame.walkAnimation());
         limbs.flashbackActorReplay$setSpeed(frame.walkAnimationSpeed());
         // The previous limb speed is set equal to the current speed, so the frame's walk speed
         // applies without a step from the player's earlier value.
         limbs.flashbackActorReplay$setPreviousSpeed(frame.walkAnimationSpeed());
      }
   }

   /**
    * Flags take priority over the stored name: fall flying, then swimming, then crouching. For
    * example, a name "minecraft:foo-bar" is trimmed to "foo-bar" and looked up as FOO_BAR; an
    * unknown name yields field_18076.
    */
   private static class_4050 resolvePose(ActorFrame frame) {
      if (frame.fallFlying()) {
         return class_4050.field_18077;
      } else if (frame.swimming()) {
         return class_4050.field_18079;
      } else if (frame.crouching()) {
         return class_4050.field_18081;
      } else {
         String name = frame.pose();
         // Strip a namespace prefix such as "minecraft:" before matching the enum constant
         int separator = name.lastIndexOf(':');
         if (separator >= 0) {
            name = name.substring(separator + 1);
         }

         try {
            return class_4050.valueOf(name.replace('-', '_').toUpperCase(Locale.ROOT));
         } catch (IllegalArgumentException ignored) {
            return class_4050.field_18076;
         }
      }
   }

   /**
    * Forces fixed values regardless of the current state. restoreObserver maps the same fields to
    * creativeMode, allowFlying, flying and noClip.
    */
   private static void enforceActorAbilities(class_746 actor) {
      actor.method_31549().field_7477 = true;
      actor.method_31549().field_7478 = false;
      actor.method_31549().field_7479 = false;
      actor.field_5960 = false;
   }

   /**
    * Zeroes forward and strafe input, clears the jump and crouch input flags, turns off
    * method_6100 and sprinting, and calls method_6075.
    */
   private static void clearTransientInput(class_746 actor) {
      actor.field_3913.field_3905 = 0.0F;
      actor.field_3913.field_3907 = 0.0F;
      actor.field_3913.field_3904 = false;
      actor.field_3913.field_3903 = false;
      actor.method_6100(false);
      actor.method_5728(false);
      actor.method_6075();
   }

   /**
    * Marks all nine movement and action bindings, plus every hotbar binding, as not pressed. A key
    * held at a control change then produces a fresh press edge in tickInput.
    */
   private void releaseControlKeys() {
      this.client.field_1690.field_1894.method_23481(false);
      this.client.field_1690.field_1881.method_23481(false);
      this.client.field_1690.field_1913.method_23481(false);
      this.client.field_1690.field_1849.method_23481(false);
      this.client.field_1690.field_1903.method_23481(false);
      this.client.field_1690.field_1832.method_23481(false);
      this.client.field_1690.field_1867.method_23481(false);
      this.client.field_1690.field_1886.method_23481(false);
      this.client.field_1690.field_1904.method_23481(false);

      for (class_304 hotbarKey : this.client.field_1690.field_1852) {
         hotbarKey.method_23481(false);
      }
   }

   /**
    * With no active actor, the input values log as 0 and the velocity as class_243.field_1353.
    */
   void logControlTransition(UUID actorId, String stateBefore, String stateAfter) {
      class_746 actor = this.active == null ? null : this.active.entity;
      FlashbackActorReplay.LOGGER.info(
         "[Flashback Actor Replay/control state] actorUuid={} stateBefore={} stateAfter={} positionAuthority=vanilla-player-physics playbackPositionWriteEnabled=false inputForward={} inputStrafe={} velocity={}",
         actorId,
         stateBefore,
         stateAfter,
         actor == null ? 0.0F : actor.field_3913.field_3905,
         actor == null ? 0.0F : actor.field_3913.field_3907,
         actor == null ? class_243.field_1353 : actor.method_18798()
      );
   }

   /**
    * Requires all six corner coordinates to be finite and all three extents strictly positive, so
    * a zero-size box is rejected as well.
    */
   private static boolean validBoundingBox(class_238 box) {
      return Double.isFinite(box.field_1323)
         && Double.isFinite(box.field_1322)
         && Double.isFinite(box.field_1321)
         && Double.isFinite(box.field_1320)
         && Double.isFinite(box.field_1325)
         && Double.isFinite(box.field_1324)
         && box.method_17939() > 0.0
         && box.method_17940() > 0.0
         && box.method_17941() > 0.0;
   }

   private static ActorVec3 vector(class_243 value) {
      return new ActorVec3(value.field_1352, value.field_1351, value.field_1350);
   }

   /**
    * Anything other than field_5810, null included, maps to MAIN_HAND.
    */
   private static ActorHand hand(class_1268 hand) {
      return hand == class_1268.field_5810 ? ActorHand.OFF_HAND : ActorHand.MAIN_HAND;
   }

   /**
    * The off hand is chosen only when the main hand is empty and the off hand is not; in every
    * other case the main hand is used.
    */
   private static class_1268 preferredUseHand(class_746 actor) {
      return actor.method_6047().method_7960() && !actor.method_6079().method_7960() ? class_1268.field_5810 : class_1268.field_5808;
   }

   /**
    * An empty stack reports "minecraft:air" instead of a registry id. The slot is always the
    * selected hotbar slot, even for the off hand.
    */
   private static Map<String, String> actionPayload(class_746 actor, class_1268 hand) {
      class_1799 stack = actor.method_5998(hand);
      return Map.of(
         "hand", hand == class_1268.field_5810 ? "off_hand" : "main_hand",
         "item",
         stack.method_7960() ? "minecraft:air" : class_7923.field_41178.method_10221(stack.method_7909()).toString(),
         "slot",
         Integer.toString(actor.method_31548().field_7545)
      );
   }

   /**
    * Turns any runtime failure from the codec into ActorItemStack.EMPTY, so one bad item cannot
    * break sampling.
    */
   private static ActorItemStack encode(class_1799 stack, class_7225.class_7874 lookup) {
      try {
         return MinecraftItemStackCodec.encode(stack, lookup);
      } catch (RuntimeException exception) {
         return ActorItemStack.EMPTY;
      }
   }

   /**
    * Removes the dashes and keeps the first 12 hex characters: id
    * 123e4567-e89b-12d3-a456-426614174000 gives "FAR_123e4567e89b", 16 characters long and the
    * same every time for that id.
    */
   private static String stableProfileName(ProjectActor actor) {
      String id = actor.definition().id().toString().replace("-", "");
      return "FAR_" + id.substring(0, 12);
   }
}
