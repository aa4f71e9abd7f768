package nativead;

import app.ads.VideoOptions;

/**
 * Immutable snapshot of a Builder's settings, so later builder changes do not affect an options
 * object that is already built. The VideoOptions reference is shared, not copied.
 */
@Deprecated
public final class NativeAdOptions {
    private final int adChoicesPlacement;
    private final boolean customMuted;
    private final int imageOrientation;
    private final int mediaAspectRatio;
    private final boolean requestMultipleImages;
    private final boolean returnUrls;
    private final VideoOptions videoOptions;

    public static final class Builder {
        private int adChoicesPlacement;
        private boolean customMuted;
        private int imageOrientation;
        private int mediaAspectRatio;
        private boolean requestMultipleImages;
        private boolean returnUrls;
        private VideoOptions videoOptions;

        /**
         * Defaults: no URLs, a single image, AdChoices placement 0, image orientation -1, media
         * aspect ratio 1, not custom-muted. videoOptions stays null unless it is set.
         */
        public Builder() {
            this.returnUrls = false;
            this.imageOrientation = -1;
            this.adChoicesPlacement = 0;
            this.requestMultipleImages = false;
            this.mediaAspectRatio = 1;
            this.customMuted = false;
        }

        /**
         * These static accessors let the private constructor read builder fields. They return the
         * current values as they are.
         */
        static int getMediaAspectRatio(Builder builder) {
            return builder.mediaAspectRatio;
        }
        static int getImageOrientation(Builder builder) {
            return builder.imageOrientation;
        }
        static int getAdChoicesPlacement(Builder builder) {
            return builder.adChoicesPlacement;
        }
        static VideoOptions getVideoOptions(Builder builder) {
            return builder.videoOptions;
        }
        static boolean getRequestMultipleImages(Builder builder) {
            return builder.requestMultipleImages;
        }
        static boolean getReturnUrls(Builder builder) {
            return builder.returnUrls;
        }
        static boolean getCustomMuted(Builder builder) {
            return builder.customMuted;
        }

        /**
         * Values are stored as given. Neither the setters nor build check their range.
         */
        public Builder setAdChoicesPlacement(int placement) {
            this.adChoicesPlacement = placement;
            return this;
        }

        @Deprecated
        public Builder setImageOrientation(int orientation) {
            this.imageOrientation = orientation;
            return this;
        }

        public Builder setMediaAspectRatio(int mediaAspectRatio) {
            this.mediaAspectRatio = mediaAspectRatio;
            return this;
        }

        public Builder setRequestMultipleImages(boolean requestMultipleImages) {
            this.requestMultipleImages = requestMultipleImages;
            return this;
        }

        public Builder setReturnUrls(boolean returnUrls) {
            this.returnUrls = returnUrls;
            return this;
        }

        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public Builder setCustomMuted(boolean customMuted) {
            this.customMuted = customMuted;
            return this;
        }

        /**
         * Each call builds a new object from the current builder state, so one builder can produce
         * several options objects.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }

    private NativeAdOptions(Builder builder) {
        this.returnUrls = Builder.getReturnUrls(builder);
        this.imageOrientation = Builder.getImageOrientation(builder);
        this.adChoicesPlacement = Builder.getAdChoicesPlacement(builder);
        this.requestMultipleImages = Builder.getRequestMultipleImages(builder);
        this.mediaAspectRatio = Builder.getMediaAspectRatio(builder);
        this.videoOptions = Builder.getVideoOptions(builder);
        this.customMuted = Builder.getCustomMuted(builder);
    }

    public int getMediaAspectRatio() {
        return this.mediaAspectRatio;
    }

    @Deprecated
    public int getImageOrientation() {
        return this.imageOrientation;
    }

    public int getAdChoicesPlacement() {
        return this.adChoicesPlacement;
    }

    public VideoOptions getVideoOptions() {
        return this.videoOptions;
    }

    public boolean getRequestMultipleImages() {
        return this.requestMultipleImages;
    }

    public boolean getReturnUrls() {
        return this.returnUrls;
    }

    public final boolean getCustomMuted() {
        return this.customMuted;
    }
}
