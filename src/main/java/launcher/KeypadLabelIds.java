package launcher;

import com.garrobex.hub.R;

/**
 * Strings of the keypad shortcut letters shown beside the chooser's accounts, per keyboard layout.
 */
public final class KeypadLabelIds {
    public static final int defaultPrimaryLabels = R.string.keypad_default_primary_labels;
    public static final int defaultSecondaryLabels = R.string.keypad_default_secondary_labels;
    public static final int defaultTertiaryLabels = R.string.keypad_default_tertiary_labels;
    public static final int azertyPrimaryLabels = R.string.keypad_azerty_primary_labels;
    public static final int azertySecondaryLabels = R.string.keypad_azerty_secondary_labels;
    public static final int azertyTertiaryLabels = R.string.keypad_azerty_tertiary_labels;
    public static final int qwertzPrimaryLabels = R.string.keypad_qwertz_primary_labels;
    public static final int qwertzSecondaryLabels = R.string.keypad_qwertz_secondary_labels;
    public static final int qwertzTertiaryLabels = R.string.keypad_qwertz_tertiary_labels;
}
