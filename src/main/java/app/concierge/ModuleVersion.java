package app.concierge;

/** Version number of up to four components, used for Concierge modules. */
public final class ModuleVersion {
    private ModuleVersion() {
    }

    public static ModuleVersion parse(String versionStr) {
        if (versionStr == null) {
            throw new IllegalArgumentException("Argument 'versionStr' cannot be null");
        }

        // Text from the first hyphen, then from the first space, is dropped: "1.2.3-beta" becomes
        // "1.2.3" and "4.1 build 7" becomes "4.1".
        int index = versionStr.indexOf('-');
        if (index > -1) {
            versionStr = versionStr.substring(0, index);
        }
        index = versionStr.indexOf(' ');
        if (index > -1) {
            versionStr = versionStr.substring(0, index);
        }

        // Only one to four numeric components pass, so "1.2.3.4.5" and "1..2" are rejected here.
        if (!versionStr.matches("(\\d+)(\\.\\d+){0,3}")) {
            throw new IllegalArgumentException("Malformed 'versionStr' argument: " + versionStr);
        }

        String[] components = versionStr.split("[\\.-]");
        ModuleVersion ver = new ModuleVersion();
        switch (components.length) {
            // Cases fall through, so each shorter form sets only its leading fields. For "1.2.3",
            // patch is 3, minor 2 and major 1, while build stays 0. A component too large for int
            // makes parseInt throw NumberFormatException.
            case 4:
                ver.build = Integer.parseInt(components[3]);
            case 3:
                ver.patch = Integer.parseInt(components[2]);
            case 2:
                ver.minor = Integer.parseInt(components[1]);
            case 1:
                ver.major = Integer.parseInt(components[0]);
                break;
            default:
                throw new IllegalArgumentException("Malformed 'versionStr' arg: " + versionStr);
        }

        return ver;
    }

    /** Returns whether or not this version is newer than the <code>other</code> version. */
    public boolean isNewerThan(ModuleVersion other) {
        if (other == null) {
            throw new IllegalArgumentException("Argument 'other' cannot be null");
        }

        // The first differing field decides, so 1.10 is newer than 1.9 because 10 > 9. Equal
        // versions give false.
        if (major != other.major) {
            return major > other.major;
        }

        if (minor != other.minor) {
            return minor > other.minor;
        }

        if (patch != other.patch) {
            return patch > other.patch;
        }

        return build > other.build;
    }

    /** Whether or not this version is 0.0.0.0 .*/
    public boolean isZero() {
        return major == 0 && minor == 0 && patch == 0 && build == 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ModuleVersion)) {
            return false;
        }

        ModuleVersion other = (ModuleVersion) obj;
        return major == other.major && minor == other.minor && patch == other.patch && build == other.build;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal versions hash alike.
        return (major + "." + minor + "." + patch + "." + build).hashCode();
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch + "." + build;
    }

    private int major;
    private int minor;
    private int patch;
    private int build;
}
