package dev.david629.flashbackactorreplay.config;

/**
 * The addon's own settings: the language code, whether the actor panel is open, and the ffmpeg
 * executable (blank means "search the PATH"; set only by editing the file).
 */
public record AddonConfig(String language, boolean timelineOpen, String ffmpegPath) {
    public AddonConfig {
        // Fields missing from a hand-edited file arrive as null.
        if (language == null || language.isBlank()) language = "en_us";
        if (ffmpegPath == null) ffmpegPath = "";
    }

    public static AddonConfig defaults() {
        return new AddonConfig("en_us", false, "");
    }

    public AddonConfig withLanguage(String code) {
        return new AddonConfig(code, timelineOpen, ffmpegPath);
    }

    public AddonConfig withTimelineOpen(boolean open) {
        return new AddonConfig(language, open, ffmpegPath);
    }
}
