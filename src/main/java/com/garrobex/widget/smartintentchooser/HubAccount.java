package com.garrobex.widget.smartintentchooser;

import com.garrobex.profile.ProfileValue;

// A representation of a Hub account entry
class HubAccount {
    public long   id;
    public String displayName;
    public String name;
    public String applicationName;
    public String packageName;
    public int    iconResId;
    public long   capabilities;
    public int    status;

    // This is a shortcut to the numeric account type
    private int accountType = -1;

    // This is the account type string. It's used to classify
    // the account in getAccountType().
    private String type;

    // This is the query result representing the profile.
    public ProfileValue profileValue;

    // This is the keypad label character assigned to the account.
    public String label;

    public HubAccount(long p_id, String p_displayName, String p_name, String p_applicationName,
                      String p_packageName, String p_type, int p_iconResId, long p_capabilities, int p_status) {
        id = p_id;
        displayName = p_displayName;
        name = p_name;
        applicationName = p_applicationName;
        packageName = p_packageName;
        iconResId = p_iconResId;
        capabilities = p_capabilities;
        status = p_status;
        type = p_type;
    }

    // Convert the account type string into a numeric value and
    // return it. The numeric value avoids the need for matching
    // against strings in clients
    public final int getAccountType() {
        // -1 marks "not computed yet". The result is cached after the first call, so type must be
        // non-null by then.
        if (accountType == -1)
        {
            // The order of the checks decides overlaps: a type containing both "email" and "sms"
            // gets 3. contains is case-sensitive, and anything unmatched gets 5.
            if (type.contains("email") || type.contains("eas")) {
                accountType = 3;
            } else if (type.contains("sms")) {
                accountType = 2;
            } else if (type.contains("bbm")) {
                accountType = 1;
            } else if (type.contains("facebook") || type.contains("linkedin")) {
                accountType = 4;
            } else {
                accountType = 5;
            }
        }

        return accountType;
    }

    // Test whether the account has the specified capability. This
    // method exists to hide the binary operation from all the
    // clients that use it.
    public final boolean hasCapability(long capability) {
        // Every bit in capability must be set. For example, capabilities 0b0110 has 0b0100 but not
        // 0b1100, and a mask of 0 is always true.
        return ((capabilities & capability) == capability);
    }

    // Check if the account is usable: it needs the create capability
    // and a status other than 32.
    public final boolean isUsable() {
        // Bit 27 (value 134217728) must be set, and status 32 excludes the account even when the
        // bit is set.
        return (hasCapability((1 << 27) /* CAPABILITY_CREATE */) && (status != 32));
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return ("HubAccount: \"" + displayName + "\" " +
                "<" + applicationName + "> @ " + packageName + " " +
                "[" + type + "] " +
                iconResId + ", " + capabilities);
    }
}
