package dev.david629.flashbackactorreplay.project;

import java.io.IOException;
import java.util.Objects;

/** A .farp project that cannot be read, written or trusted; the message leaves out the reason. */
public final class FarpFormatException extends IOException {
	public enum Reason {
		INVALID_PROJECT,
		UNREADABLE,
		REPLAY_MISMATCH
	}

	private final Reason reason;

	public FarpFormatException(Reason reason, String message) {
		super(message);
		this.reason = Objects.requireNonNull(reason, "reason");
	}

	public FarpFormatException(Reason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = Objects.requireNonNull(reason, "reason");
	}

	public Reason reason() {
		return reason;
	}
}
