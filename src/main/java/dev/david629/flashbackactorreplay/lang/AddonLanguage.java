package dev.david629.flashbackactorreplay.lang;

/** The addon's languages, chosen in its own menu; the codes name the files under assets/.../lang. */
public enum AddonLanguage {
    ENGLISH("en_us"),
    SIMPLIFIED_CHINESE("zh_cn");

    private final String code;

    AddonLanguage(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** The language with this code, ignoring case; English for null, blank or unknown codes. */
    public static AddonLanguage fromCode(String code) {
        for (AddonLanguage language : values()) {
            if (code != null && language.code.equalsIgnoreCase(code.trim())) return language;
        }
        return ENGLISH;
    }
}
