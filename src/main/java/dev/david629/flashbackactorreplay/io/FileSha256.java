/*
 * Hashes a file's bytes with SHA-256, reading it in fixed-size chunks so memory use does not grow
 * with the file.
 */
package dev.david629.flashbackactorreplay.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 of a file, streamed, as 64 lowercase hex digits. */
public final class FileSha256 {
    private FileSha256() {}

    public static String digest(Path path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
        // Reads 64 KiB at a time; the last read may fill only part of the buffer.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = Files.newInputStream(path)) {
            // read returns -1 at end of file, and only the first read bytes of each chunk go into
            // the digest.
            for (int read; (read = input.read(buffer)) >= 0; ) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
