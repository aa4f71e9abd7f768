/*
 * Chooses three strings of keypad label characters from resources according to the device's keypad
 * language, read once at construction. AZERTY and QWERTZ get their own sets. Every other value,
 * including the default kept when the reflective lookup fails, uses the default set. HubAccounts
 * takes one character per account from these strings.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;

import launcher.KeypadLabelIds;

import java.lang.reflect.Method;

class KeypadLabels {

    private static final String[] keypadLanguages = { "1 qwerty", "2 azerty", "3 qwertz",
            "4 arabic", "5 cyrillic", "6 bopomofo", "7 5stroke", "8 greek", "9 hebrew",
            "10 japanese", "11 cangjie", "12 korean", "13 thai", "14 vietnamese", "15 nordic",
            "16 hindi" };

    private final String primaryLabels;
    private final String secondaryLabels;
    private final String tertiaryLabels;
    
    // Reads ro.hwf.keypadlanguage through reflection on android.os.SystemProperties
    KeypadLabels (Context context) {
        String keypadLanguage = "1 qwerty";
        
        try
        {
            final Class<?> propertiesClass = Class.forName("android.os.SystemProperties");
            final Method method = propertiesClass.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver passed to invoke is ignored and the
            // property value comes back as a String.
            keypadLanguage = (String)(method.invoke(propertiesClass, "ro.hwf.keypadlanguage"));
        }
        catch (final ReflectiveOperationException e)
        {
            // Keep the default keypad language
        }
        
        if (keypadLanguage.equals("2 azerty")) {
	        primaryLabels = context.getResources().getString(KeypadLabelIds.azertyPrimaryLabels);
	        secondaryLabels = context.getResources().getString(KeypadLabelIds.azertySecondaryLabels);
	        tertiaryLabels = context.getResources().getString(KeypadLabelIds.azertyTertiaryLabels);
        } else if (keypadLanguage.equals("3 qwertz")) {
    	    primaryLabels = context.getResources().getString(KeypadLabelIds.qwertzPrimaryLabels);
    	    secondaryLabels = context.getResources().getString(KeypadLabelIds.qwertzSecondaryLabels);
    	    tertiaryLabels = context.getResources().getString(KeypadLabelIds.qwertzTertiaryLabels);
        } else {
            primaryLabels = context.getResources().getString(KeypadLabelIds.defaultPrimaryLabels);
	        secondaryLabels = context.getResources().getString(KeypadLabelIds.defaultSecondaryLabels);
	        tertiaryLabels = context.getResources().getString(KeypadLabelIds.defaultTertiaryLabels);
        }
    }

    /**
     * Feeds labels for type 1 accounts in HubAccounts.assignLabel, one character per account in
     * query order.
     */
    String getTertiaryLabels() {
        return tertiaryLabels;
    }

    /**
     * Labels for type 3 accounts, used the same way.
     */
    String getPrimaryLabels() {
        return primaryLabels;
    }

    /**
     * Labels for type 2 accounts.
     */
    String getSecondaryLabels() {
        return secondaryLabels;
    }
}
