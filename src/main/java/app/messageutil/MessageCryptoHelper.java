/*
 * Turns secure-email error codes into user-facing strings and answers yes/no questions about
 * signing and encryption. It works from three kinds of input: per-message operation flags, a long
 * message-state bitmask read through MessageBodyReader, and account settings loaded from the
 * settings content provider. getErrorMessage goes through mapErrorToStringRes, and only the
 * no-private-key case adds serial numbers. The state checks build on hasEncryptBit and hasSignBit,
 * and requiresSecureSend also asks MessageSignatures whether the account clear-signs. All members
 * are static and keep no state between calls.
 */
package app.messageutil;

import app.signing.MessageSecurity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageValue;

import app.compose.MessageBodyReader;
import app.provider2.SettingsContract;
import app.resources.StringIds;
import app.security.ErrorCode;
import app.signing.Operation;
import app.signing.Protocol;
import app.viewmodel.SecureEmailDecodeInfo;
import mail.account.AccountSettings;
import message.signature.MessageSignatures;

/**
 * Helper class for dealing with secure email.
 */
public final class MessageCryptoHelper {

    /**
     * Returns null for success and otherwise the localized string for the code. For NO_PRIVATE_KEY
     * the text becomes the message, a newline, then the serial numbers, but only when
     * appendSerialNumbers reports that it appended something; otherwise the plain message is kept.
     */
    public static String getErrorMessage(Context context, int errorCode, String serialNumbers) {
        if (errorCode == ErrorCode.SUCCESS.getCode()) {
            return null;
        }

        String message = context.getString(mapErrorToStringRes(errorCode));

        if (errorCode == ErrorCode.NO_PRIVATE_KEY.getCode()) {
            StringBuilder messageBuilder = new StringBuilder();

            // The guard matters because StringBuilder.append of a null String would write the text
            // "null".
            if (message != null) {
                messageBuilder.append(message).append('\n');
            }

            if (SecureEmailDecodeInfo.appendSerialNumbers(messageBuilder, serialNumbers)) {
                message = messageBuilder.toString();
            }
        }

        return message;
    }

    /**
     * Codes with no case of their own, including success, fall to the generic DEFAULT_ERROR string
     * instead of failing.
     */
    private static int mapErrorToStringRes(int errorCode) {
        final ErrorCode error = ErrorCode.fromCode(errorCode);

        switch (error) {
        case NO_PRIVATE_KEY:
            return StringIds.NO_PRIVATE_KEY_ERROR;
        case CERTMGR_STORE_DOES_NOT_EXIST:
            return StringIds.CERTMGR_STORE_DOES_NOT_EXIST_ERROR;
        case CERTMGR_ACCESS_DENIED:
            return StringIds.CERTMGR_ACCESS_DENIED_ERROR;
        case NO_SMARTCARD_READER:
            return StringIds.NO_SMARTCARD_READER_ERROR;
        case NO_SMARTCARD:
            return StringIds.NO_SMARTCARD_ERROR;
        case BAD_SMARTCARD:
            return StringIds.BAD_SMARTCARD_ERROR;
        case SMARTCARD_LOCKED:
            return StringIds.SMARTCARD_LOCKED_ERROR;
        case SMARTCARD_BUSY:
            return StringIds.SMARTCARD_BUSY_ERROR;
        case SMARTCARD_USER_CANCEL:
            return StringIds.SMARTCARD_USER_CANCEL_ERROR;
        case SMARTCARD_TIMEOUT:
            return StringIds.SMARTCARD_TIMEOUT_ERROR;
        case SMARTCARD_DRIVER_FAILURE:
            return StringIds.SMARTCARD_DRIVER_FAILURE_ERROR;
        case UNABLE_TO_DOWNLOAD_ATTACHMENT:
            return StringIds.UNABLE_TO_DOWNLOAD_ATTACHMENT_ERROR;
        case SECURE_EMAIL_ATTACHMENT_NOT_FOUND:
            return StringIds.SECURE_EMAIL_ATTACHMENT_NOT_FOUND_ERROR;
        case RECEIPT_NOT_SUPPORTED:
            return StringIds.RECEIPT_NOT_SUPPORTED_ERROR;
        case PGP_NOT_SUPPORTED:
            return StringIds.PGP_NOT_SUPPORTED_ERROR;
        case SECURE_EMAIL_NOT_AVAILABLE:
            return StringIds.SECURE_EMAIL_NOT_AVAILABLE_ERROR;
        case SECURE_EMAIL_NOT_AVAILABLE_SIG:
            return StringIds.SECURE_EMAIL_NOT_AVAILABLE_SIG_ERROR;
        case PROCESSOR_NOT_SUPPORTED:
            return StringIds.PROCESSOR_NOT_SUPPORTED_ERROR;
        default:
            return StringIds.DEFAULT_ERROR;
        }
    }

    /**
     * Load the account settings for the given account.
     */
    public static AccountSettings loadAccount(Context context, long accountId) {
        // Filters the settings table by account id, and a null cursor is handed to AccountSettings
        // as is. The cursor is closed right after construction, so AccountSettings must read
        // everything it needs in its constructor.
        final ContentResolver cr = context.getContentResolver();
        final Cursor cursor = cr.query(SettingsContract.CONTENT_URI,
                SettingsContract.PROJECTION,
                "account_id=?",
                new String[] { Long.toString(accountId) },
                null);

        final AccountSettings account = new AccountSettings(cursor, context);

        if (cursor != null) {
            cursor.close();
        }

        return account;
    }

    /**
     * Tests the int operation flags, which are a different input from the long message state
     * checked by hasEncryptBit.
     */
    public static boolean isEncrypted(int flags) {
        return (flags & Operation.ENCRYPT.getCode()) != 0;
    }

    /**
     * Reads the account's stored message state and reports whether sending must take the secure
     * path, which includes sign-only states.
     */
    public static boolean isAccountEncrypted(Context context, long accountId) {
        final long messageState = MessageBodyReader.getMessageState(context, accountId);

        return requiresSecureSend(context, accountId, messageState);
    }

    /**
     * The encrypt bit always wins, and a sign-only state needs the secure path unless the account
     * clear-signs. Example: state 0x400000 on a clear-signing account gives false, while 0xC00000
     * gives true from the encrypt bit alone.
     */
    public static boolean requiresSecureSend(Context context, long accountId, long messageState) {
        if (hasEncryptBit(messageState)) {
            return true;
        } else if (hasSignBit(messageState)) {
            return !MessageSignatures.isClearSigned(context, accountId);
        } else {
            return false;
        }
    }

    /**
     * True only for a non-null message class equal to 20 or 40; a null class never counts.
     */
    public static boolean isInviteMessage(MessageValue messageValue) {
        return (messageValue.messageClass != null &&
                (messageValue.messageClass.intValue() == 20 ||
                        messageValue.messageClass.intValue() == 40));
    }

    public static boolean isError(int errorCode) {
        return errorCode != ErrorCode.SUCCESS.getCode();
    }

    /**
     * Protocol bits are read from bit 16 upward, so the flags are shifted down 16 before masking
     * with the PGP code, and a PGP code set only in the low 16 bits is not seen.
     */
    public static boolean hasPgpFlag(int flags) {
        return ((flags >>> 16) & Protocol.PGP.getCode()) != 0;
    }

    public static boolean isSecure(long messageState) {
        return hasSignBit(messageState) || hasEncryptBit(messageState);
    }

    /**
     * Reports whether the settings row loaded, per AccountSettings.loaded, rather than any
     * specific security option.
     */
    public static boolean hasSecureAccountFlag(Context context, long accountId) {
        final AccountSettings account = loadAccount(context, accountId);

        return account.loaded;
    }

    public static boolean isSigned(Context context, long accountId) {
        final AccountSettings account = loadAccount(context, accountId);

        // Signed by default when the account's default encoding is a signing one.
        return account.defaultEncoding == MessageSecurity.smimeSign
                || account.defaultEncoding == MessageSecurity.smimeSignEncrypt;
    }

    /**
     * True when the stored state carries either the sign bit or the encrypt bit, whatever the
     * clear-signing setting.
     */
    public static boolean isSecureAccount(Context context, long accountId) {
        final long messageState = MessageBodyReader.getMessageState(context, accountId);

        return isSecure(messageState);
    }

    public static boolean hasSignFlag(int flags) {
        return (flags & Operation.SIGN.getCode()) != 0;
    }

    /**
     * Matches both the plain and the signature variant of the not-available error.
     */
    public static boolean isSecureUnavailable(int errorCode) {
        return errorCode == ErrorCode.SECURE_EMAIL_NOT_AVAILABLE_SIG.getCode() ||
                errorCode == ErrorCode.SECURE_EMAIL_NOT_AVAILABLE.getCode();
    }

    /**
     * Sign and encrypt use adjacent bits of the message state, so one state can carry both.
     */
    public static boolean hasEncryptBit(long messageState) {
        return (messageState & 0x800000L) != 0L;
    }

    public static boolean hasSignBit(long messageState) {
        return (messageState & 0x400000L) != 0L;
    }
}
