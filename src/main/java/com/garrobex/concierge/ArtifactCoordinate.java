package com.garrobex.concierge;

import app.concierge.ModuleVersion;

/**
 * Artifact coordinates refer to a maven-based dependency artifact. <br>
 * A group id should always be present but the classifier element may not be present.
 *
 */
public class ArtifactCoordinate {

    private String coordinate;
    private String groupId;
    private String artifactId;
    private ModuleVersion classifier = null;

    private ArtifactCoordinate() {
        // Not supported.
    }

    /**
     * Parse a string containing artifact coordinates. If the format is invalid it will throw an
     * IllegalArgumentException, otherwise it will return a correctly initialised ArtifactCoordinate
     * instance.
     *
     * @param artifactStr
     *            A string containing coordinates for a concierge artifact
     * @return A parsed ArtifactCoordinate object
     */
    public static ArtifactCoordinate parse(final String artifactStr) {
        if (artifactStr == null) {
            throw new IllegalArgumentException("Argument 'artifactStr' cannot be null");
        }
        final ArtifactCoordinate ret = new ArtifactCoordinate();
        // Only the stored text is trimmed. The parts come from the raw string, so " g:a" gives
        // groupId " g".
        ret.coordinate = artifactStr.trim();
        // split drops trailing empty strings, so "g:a:" yields two parts and no classifier.
        final String[] parts = artifactStr.split("\\:");
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Invalid artifact coordinate string");
        } else {
            ret.groupId = parts[0];
            ret.artifactId = parts[1];
            if (parts.length == 3) {
                // The first "unspecified" is removed before parsing, so "g:a:unspecified" hands
                // ModuleVersion.parse an empty string.
                parts[2] = parts[2].trim().replaceFirst("unspecified", "");
                ret.classifier = ModuleVersion.parse(parts[2]);
            }
        }
        return ret;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public ModuleVersion getClassifier() {
        return classifier;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ArtifactCoordinate)) {
            return false;
        } else {
            final ArtifactCoordinate ac = (ArtifactCoordinate) obj;
            // A null classifier matches only another null classifier. Otherwise the classifiers
            // are compared with equals.
            if (this.classifier == null) {
                return this.groupId.equals(ac.groupId) && this.artifactId.equals(ac.artifactId)
                        && ac.classifier == null;
            } else {
                return this.groupId.equals(ac.groupId) && this.artifactId.equals(ac.artifactId)
                        && this.classifier.equals(ac.classifier);
            }
        }
    }

    @Override
    public int hashCode() {
        return 31 * this.groupId.hashCode() + this.artifactId.hashCode();
    }

    @Override
    public String toString() {
        return this.coordinate;
    }

    /**
     * Shares the classifier reference with orig rather than parsing again.
     */
    ArtifactCoordinate(final ArtifactCoordinate orig) {
        this.coordinate = orig.coordinate;
        this.groupId = orig.groupId;
        this.artifactId = orig.artifactId;
        this.classifier = orig.classifier;
    }
}
