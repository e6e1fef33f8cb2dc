/*
 * Supplies the version that Version.current holds, fixed at 1.5.31.
 */
package app.util;

final class VersionDefaults {
    private VersionDefaults() {
    }

    public static Version currentVersion() {
        return new Version(1, 5, 31);
    }
}
