/*
 * The four armor slots; ActorFrame fills every slot, defaulting to EMPTY.
 */
package dev.david629.flashbackactorreplay.actor;

public enum ActorArmorSlot {
    FEET, LEGS, CHEST, HEAD
}
