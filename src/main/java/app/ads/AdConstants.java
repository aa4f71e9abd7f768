package app.ads;

import com.google.android.gms.common.Feature;

/**
 * Play services features used by the ads code.
 */
public final class AdConstants {

    /**
     * Feature name "additional_video_csi" with version 1; FEATURES lists it.
     */
    public static final Feature ADDITIONAL_VIDEO_CSI_FEATURE = new Feature("additional_video_csi", 1);

    public static final Feature[] FEATURES = {ADDITIONAL_VIDEO_CSI_FEATURE};

}
