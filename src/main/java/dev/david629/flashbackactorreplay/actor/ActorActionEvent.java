package dev.david629.flashbackactorreplay.actor;

import java.util.Map;
import java.util.Objects;

/** One action queued into a recorded frame, with a string payload. */
public record ActorActionEvent(ActorActionEventType type, Map<String, String> payload) {
    public ActorActionEvent {
        Objects.requireNonNull(type, "type");
        payload = Map.copyOf(payload);
    }

    public static ActorActionEvent of(ActorActionEventType type) {
        return new ActorActionEvent(type, Map.of());
    }
}
