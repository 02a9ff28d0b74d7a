// Stand-in for Flashback 0.39.5's FlashbackMeta: a replay's metadata.json, of which only the length is kept.
package com.moulberry.flashback.record;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public record FlashbackMeta(int totalTicks) {
    /** Reads metadata.json (e.g. {"total_ticks": 1200}) from the replay zip. */
    public static FlashbackMeta read(Path replayFile) throws IOException {
        try (ZipFile zip = new ZipFile(replayFile.toFile())) {
            ZipEntry entry = zip.getEntry("metadata.json");
            if (entry == null) throw new IOException(replayFile + " has no metadata.json");
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                if (!json.has("total_ticks")) throw new IOException(replayFile + ": metadata.json has no total_ticks");
                int totalTicks = json.get("total_ticks").getAsInt();
                if (totalTicks < 0) throw new IOException(replayFile + ": negative total_ticks");
                return new FlashbackMeta(totalTicks);
            }
        } catch (RuntimeException malformed) {
            throw new IOException(replayFile + ": unreadable metadata.json", malformed);
        }
    }
}
