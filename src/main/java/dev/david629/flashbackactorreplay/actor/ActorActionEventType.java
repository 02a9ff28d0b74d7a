/*
 * Kinds of action event an actor can record, from jumps to custom ones.
 */
package dev.david629.flashbackactorreplay.actor;

public enum ActorActionEventType {
    JUMP, SWING, ATTACK, START_ITEM_USE, STOP_ITEM_USE, SELECT_HOTBAR_SLOT,
    MOD_ANIMATION, CUSTOM
}
