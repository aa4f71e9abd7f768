package app.bootstrap;

import android.database.Cursor;

import app.account2.AccountRecord;
import app.device.DeviceIds;

import com.garrobex.hub.perspective.PerspectiveManager;

/**
 * Software Classifier for the Hub's cursor item action eligibility.
 */
public class CursorItemClassifier {
    /** All possible supported classification types.
     */
    private enum ItemType {
        UNKNOWN,
        EMAIL,
        TEXT,
        CALL_LOG,
        SOCIAL,
        BBM
    }

    /**
     * Evaluated once when the class loads and never re-read.
     */
    private static final boolean enabled = DeviceIds.isVendorDevice();

    private static ItemType classifyMimeType(final String mimeType) {
        ItemType result = ItemType.UNKNOWN;

        // A null mime type stays UNKNOWN, for which isSupportedAction reports no action.
        if (mimeType != null) {
            switch (mimeType) {
                case "vnd.android.cursor.item/vnd.bb.bbme-item":
                    result = ItemType.BBM;
                    break;
                case "vnd.android.cursor.item/vnd.bb.email-conversation":
                case "vnd.android.cursor.item/vnd.bb.email-folder":
                case "vnd.android.cursor.item/vnd.bb.email-message":
                case "vnd.android.cursor.item/vnd.bb.meeting-message":
                    result = ItemType.EMAIL;
                    break;
                case "vnd.android-dir/mms-sms":
                case "vnd.android-dir/mms-sms-conversation":
                    result = ItemType.TEXT;
                    break;
                case "vnd.android.cursor.item/calls":
                case "vnd.android.cursor.dir/vnd.blackberry.callGroup":
                    result = ItemType.CALL_LOG;
                    break;
                default:
                    // Any mime type with this prefix counts as social, not just one exact value.
                    if (mimeType.startsWith("vnd.android.cursor.item/vnd.com.blackberry.bbsis")) {
                        result = ItemType.SOCIAL;
                    }
            }
        }

        return result;
    }

    /**
     * Check to determine if the cursor item classifier works on this device or not.
     * @return true if the classifier is functional, and false otherwise.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns a state on if the Cursor item is a BBM item.
     * @param itemType The classified cursor item type.
     * @return true if the cursor item is a BBM item, otherwise false.
     */
    private static boolean isBbmItem (final ItemType itemType) {
        return (itemType == ItemType.BBM);
    }

    /** Determines if an email message is eligible for actions 8 and 19.
     * @param itemType The classified cursor item type.
     * @param cursor The data source for the item.
     * @param perspectiveManager The perspective manager.
     * @return true if the message's state bits are clear and its account has capability
     * bit 0x10000000.
     */
    private static boolean isEligibleEmail(final ItemType itemType,
                                           final Cursor cursor,
                                           final PerspectiveManager perspectiveManager) {
        boolean result = false;

        if (itemType == ItemType.EMAIL) {
            Long state = cursor.getLong(cursor.getColumnIndex("state"));
            if (state != null) {
                long lState = state;
                // All four state bits must be clear before the account is looked up. The account
                // must then exist and carry capability bit 0x10000000.
                if ((lState & 0x1L) == 0 && (lState & 0x8000L) == 0
                        && (lState & 0x4L) == 0
                        && (lState & 0x8L) == 0) {
                    Long accountId = cursor.getLong(
                            cursor.getColumnIndex("account_id"));
                    if (accountId != null) {
                        AccountRecord account = perspectiveManager.getAccount(accountId);
                        if (account != null) {
                            result = account.hasCapabilityBits(0x10000000L);
                        }
                    }
                }
            }
        }
        return result;
    }

    /** Determines if an email is actionable or not.
     * @param itemType The classified cursor item type.
     * @param cursor The data source for the eligibility check.
     * @param action The action code.
     * @return true The email message is actionable.
     */
    private static boolean isEmailActionable(final ItemType itemType, final Cursor cursor,
                                             final int action) {
        boolean result = false;

        if (itemType == ItemType.EMAIL) {
            Long state = null;
            Long systemState = null;

            final int stateIndex = cursor.getColumnIndex("state");
            final int systemIndex = cursor.getColumnIndex("system_state");

            // A missing or null state counts as 0. A missing or null system_state makes the result
            // false for every action.
            if (stateIndex != -1 && !cursor.isNull(stateIndex)) {
                state = cursor.getLong(stateIndex);
            }
            if (systemIndex != -1 && !cursor.isNull(systemIndex)) {
                systemState = cursor.getLong(systemIndex);
            }

            long lState = state != null ? state : 0;
            if (systemState != null) {
                long lSystemState = systemState;
                // Action 15 needs state bit 0x200000 clear, and any other action here needs it
                // set, so one item never passes both 15 and 58.
                if (action == 15) {
                    result = (lState & 0x1L) == 0
                            && (lSystemState & 0x1L) == 0
                            && (lSystemState & 0x8L) == 0
                            && (lState & 0x200000L) == 0
                            && (lSystemState & 0x20L) == 0;
                } else {
                    result = (lState & 0x200000L) != 0
                            && (lSystemState & 0x20L) != 0;
                }
            }
        }
        return result;
    }

    /** Determines if an email is hidden or not.
     * @param itemType The classified cursor item type.
     * @param cursor The data source for the eligibility check.
     * @return true The email is hidden.
     */
    private static boolean isEmailHidden(final ItemType itemType, final Cursor cursor) {
        if (itemType == ItemType.EMAIL) {
            Long state = cursor.getLong(cursor.getColumnIndex("state"));
            if (state != null) {
                long lState = state;
                return (lState & 0x8000L) != 0;
            }
        }
        return false;
    }

    /**
     * Checks that the item's system state is present and its 0x20 bit is clear.
     * @param cursor The data source for the eligibility check.
     * @return true if the system state is present without the 0x20 bit, otherwise false.
     */
    private static boolean isNotSystemHidden(final Cursor cursor) {
        Long systemState = null;
        final int systemIndex = cursor.getColumnIndex("system_state");

        if (systemIndex != -1 && !cursor.isNull(systemIndex)) {
            systemState = cursor.getLong(systemIndex);
        }

        // A missing or null system_state gives false, not "clear".
        return systemState != null
                && (systemState & 0x20L) == 0;
    }

    /**
     * Check to determine if an item has support for an action code.
     * @param cursor The data source to retrieve item actions from.
     * @param action The action code to be checked.
     * @param perspectiveManager The perspective manager.
     * @return true if this item supports the specified action code.
     */
    public static boolean isItemActionAllowed(final Cursor cursor, final int action,
                                              final PerspectiveManager perspectiveManager) {
        String mimeType =
                cursor.getString(cursor.getColumnIndex("mime_type"));
        final ItemType itemType = classifyMimeType(mimeType);

        // Actions 1, 2 and 3 can only veto and otherwise fall through to true. Codes not listed
        // here are always allowed, UNKNOWN items included.
        if (action == 1) {
            if (isEmailHidden(itemType, cursor)) {
                return false;
            }
        } else if (action == 2 || action == 3) {
            if (isEmailHidden(itemType, cursor)
                    || isConversationEligible(mimeType, itemType, cursor)
                    || isBbmItem(itemType)) {
                return false;
            }
        } else if (action == 8 || action == 19) {
            return isEligibleEmail(itemType, cursor, perspectiveManager);
        } else if (action == 6 || action == 7) {
            // Non-email items are refused actions 6 and 7.
            return (itemType == ItemType.EMAIL) && !isEmailHidden(itemType, cursor);
        } else if (action == 15 || action == 58) {
            return isEmailActionable(itemType, cursor, action);
        } else if (action == 42) {
            return isNotSystemHidden(cursor);
        }
        return true;
    }

    /** Checks the state bits of an email item against the conversation criteria.
     * @param mimeType The cursor item's mime type.
     * @param itemType The classified cursor item type.
     * @param cursor The data source for the eligibility check.
     * @return true if the criteria match, which rules the item out of actions 2 and 3.
     */
    private static boolean isConversationEligible(final String mimeType, final ItemType itemType,
                                                  final Cursor cursor) {
        boolean result = false;

        if (itemType == ItemType.EMAIL) {
            Long state = cursor.getLong(cursor.getColumnIndex("state"));
            if (state != null) {
                long lState = state;
                boolean defaultCriteria =
                        (lState & 0x2L) == 0
                        && (lState & 0x20000L) == 0
                        && (lState & 0x40000L) == 0
                        && (lState & 0x80000L) == 0;
                if (defaultCriteria) {
                    // Non-conversation email types match whenever the default criteria hold. A
                    // conversation also needs state bit 0x2000000 or 0x1 set. A match rules out
                    // actions 2 and 3.
                    result = !"vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)
                            || (lState & 0x2000000L) != 0
                            || (lState & 0x1L) != 0;
                }
            }
        }
        return result;
    }

    /**
     * Check to determine if the current item supports the specified action.
     * @param cursor The data source to retrieve item actions from.
     * @param action The action code to be checked.
     * @return true if the action code is supported by this item.
     */
    public static boolean isSupportedAction(final Cursor cursor, final int action) {
        boolean result = false;

        final String mimeType =
                cursor.getString(cursor.getColumnIndex("mime_type"));
        // Unclassified mime types support no action. Classified ones support exactly the codes
        // below, whatever their type.
        if (classifyMimeType(mimeType) != ItemType.UNKNOWN) {
            switch (action) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                case 15:
                case 19:
                case 42:
                case 58: {
                    result = true;
                }
            }
        }
        return result;
    }
}
