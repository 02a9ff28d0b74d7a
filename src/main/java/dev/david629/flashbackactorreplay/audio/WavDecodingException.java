/*
 * A checked IOException thrown for WAV data that is malformed, unsupported or over the size
 * limits.
 */
package dev.david629.flashbackactorreplay.audio;

import java.io.IOException;

public final class WavDecodingException extends IOException {
    public WavDecodingException(String message) {
        super(message);
    }
}
