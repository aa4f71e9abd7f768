package app.strings;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class StringResources {
    public static final int CHOICE_FIRST_LABEL = R.string.encoding_choice_default;
    public static final int CHOICE_SECOND_LABEL = R.string.encoding_choice_each_message;
    public static final int ENCODING_NONE_LABEL = R.string.encoding_none;
    public static final int SMIME_ENCRYPT_LABEL = R.string.encoding_smime_encrypt;
    public static final int SMIME_SIGN_ENCRYPT_LABEL = R.string.encoding_smime_sign_encrypt;
    public static final int SMIME_SIGN_LABEL = R.string.encoding_smime_sign;
}
