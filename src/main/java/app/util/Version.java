/*
 * Represents a three-part version number whose parts must each lie in 0..255. The parts are
 * checked and packed once, at construction, into an int that drives ordering, equality and
 * hashing. The shared current instance comes from VersionDefaults when the class initializes.
 */
package app.util;

public final class Version implements Comparable<Version> {
    private final int major;
    private final int minor;
    private final int patch;

    /**
     * Holds the packed form: major in bits 16-23, minor in bits 8-15 and patch in bits 0-7. For
     * example, 1.5.31 gives 65536 + 1280 + 31 = 66847.
     */
    private final int code;

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;

        // Throws IllegalArgumentException if any part is outside 0..255, so no Version object
        // exists with an invalid code.
        this.code = pack(major, minor, patch);
    }

    // Packs the three components (each 0..255) into one comparable int.
    private int pack(int major, int minor, int patch) {
        boolean valid = false;
        if (0 <= major && major <= 255) {
            if (0 <= minor && minor <= 255) {
                if (0 <= patch && patch <= 255) {
                    valid = true;
                }
            }
        }

        if (valid) {
            // Shifting keeps the parts apart, so a higher major always outranks any minor or
            // patch.
            return (major << 16) + (minor << 8) + patch;
        } else {
            throw new IllegalArgumentException("Version components are out of range: " + major + '.' + minor + '.' + patch);
        }
    }

    @Override
    public int compareTo(Version other) {
        // Subtraction cannot overflow because both codes lie in 0..16777215, and only the sign
        // matters. For example, 1.5.31 against 1.6.0 gives 66847 - 67072 = -225.
        return this.code - other.code;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        Version otherVersion = other instanceof Version ? (Version) other : null;

        if (otherVersion != null) {
            // Comparing the codes is the same as comparing all three parts, because packing is
            // one-to-one within range.
            return this.code == otherVersion.code;
        } else {
            return false;
        }
    }

    // Hash code representation.
    public int hashCode() {
        return this.code;
    }

    // String representation.
    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final Version current = VersionDefaults.currentVersion();
}
