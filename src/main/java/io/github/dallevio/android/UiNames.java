package io.github.dallevio.android;

/** Maps provider names to the names shown in the client. */
final class UiNames {
    /**
     * Null becomes an empty string. Full names are replaced before their prefixes, all
     * case-insensitively.
     */
    static String display(String value) {
        if (value == null) return "";
        return value.replaceAll("(?i)FlyAgent", "星弈").replaceAll("(?i)Akagi", "云策")
            .replaceAll("(?i)flya-", "星弈-").replaceAll("(?i)akg-", "云策-");
    }
    /**
     * Any value that is neither "local" nor the first provider, including null, maps to the second
     * name.
     */
    static String provider(String value) {
        if ("local".equalsIgnoreCase(value)) return "本机";
        return "flyagent".equalsIgnoreCase(value) ? "星弈" : "云策";
    }
}
