package app.util;

final class VersionDefaults {
    static {
        new VersionDefaults();
    }

    private VersionDefaults() {
    }

    public static final Version currentVersion() {
        return new Version(1, 5, 31);
    }
}
