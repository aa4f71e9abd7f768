package app.resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class StatusIcons {
    public static final int ICON_CERTIFICATE = R.drawable.ic_certificate;
    public static final int ICON_TYPE_1 = R.drawable.ic_signer_type_1;
    public static final int ICON_TYPE_2 = R.drawable.ic_signer_type_2;
    public static final int ICON_TYPE_DEFAULT = R.drawable.ic_signer_type_default;
    public static final int ICON_TYPE_OTHER = R.drawable.ic_signer_type_other;
    public static final int ICON_VERIFY_FAILURE = R.drawable.ic_verify_failure;
    public static final int ICON_VERIFY_SUCCESS = R.drawable.ic_verify_success;
    public static final int ICON_VERIFY_UNKNOWN = R.drawable.ic_verify_unknown;
    public static final int account_icon = R.drawable.ic_account_badge;
    public static final int audio = R.drawable.ic_attach_audio;
    public static final int camera = R.drawable.ic_attach_camera;
    public static final int contact = R.drawable.ic_attach_contact;
    public static final int emptyImage = R.drawable.empty_image;
    public static final int file = R.drawable.ic_attach_file;
    public static final int hub = R.drawable.ic_attach_hub;
    public static final int importanceHigh = R.drawable.ic_importance_high;
    public static final int importanceLow = R.drawable.ic_importance_low;
    public static final int picture = R.drawable.ic_attach_picture;
    public static final int statusBad = R.drawable.ic_status_bad;
    public static final int statusGood = R.drawable.ic_status_good;
    public static final int statusPending = R.drawable.ic_status_pending;
    public static final int video = R.drawable.ic_attach_video;
}
