package dev.david629.flashbackactorreplay.actor;

/** A position or velocity in world space. */
public record ActorVec3(double x, double y, double z) {
    public static final ActorVec3 ZERO = new ActorVec3(0.0, 0.0, 0.0);

    /** Linear interpolation per axis; lerp(p, p, alpha) is exactly p. */
    public static ActorVec3 lerp(ActorVec3 from, ActorVec3 to, double alpha) {
        return new ActorVec3(
                from.x + (to.x - from.x) * alpha,
                from.y + (to.y - from.y) * alpha,
                from.z + (to.z - from.z) * alpha);
    }
}
