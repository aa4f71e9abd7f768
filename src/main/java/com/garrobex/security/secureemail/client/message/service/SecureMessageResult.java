/*
 * Carries three integer status codes for a secure message and static helpers that test bits in
 * such codes. The low nibble (mask 0x000f) indicates that a processing result is present, and bit
 * 0x0001 indicates success. The instance fields are parceled in the order encoding, sign, encrypt.
 */
package com.garrobex.security.secureemail.client.message.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to contain the encoding, encryption and signing status details of a secure message.
 */
public class SecureMessageResult implements Parcelable {

    public static final int SECUREMESSAGE_RESULT_PROCESSING_OK = 0x0001;
    /**
     * Low four bits; any set bit among them counts as having a result.
     */
    private static final int SECUREMESSAGE_RESULT_PROCESSING_MASK = 0x000f;

    /** Utility methods **/
    public static boolean hasStatusNibble(int hexValue) {
        return hasFlag(hexValue, SECUREMESSAGE_RESULT_PROCESSING_MASK);
    }

    /**
     * Tests only bit 0x0001.
     */
    public static boolean isOkFlag(int hexValue) {
        return hasFlag(hexValue, SECUREMESSAGE_RESULT_PROCESSING_OK);
    }

    /**
     * True when hexValue and flag share at least one set bit, not when all flag bits are set; e.g.
     * hasFlag(0x0002, 0x000f) is true.
     */
    public static boolean hasFlag(int hexValue, final int flag) {
        if ((hexValue & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public int encodingStatus;
    public int encryptStatus;
    public int signStatus;

    /**
     * Same test as hasStatusNibble.
     */
    public static boolean hasResultNibble(int hexValue) {
        return hasFlag(hexValue, SECUREMESSAGE_RESULT_PROCESSING_MASK);
    }

    /**
     * Same test as isOkFlag.
     */
    public static boolean isSuccessful(int hexValue) {
        return hasFlag(hexValue, SECUREMESSAGE_RESULT_PROCESSING_OK);
    }

    /**
     * Requires the OK bit and none of the bits in 0x083C; e.g. 0x0001 qualifies, while 0x0005 does
     * not because 0x0004 lies within 0x083C.
     */
    public static boolean isPartialSuccess(int hexValue) {
        return (hasFlag(hexValue, SECUREMESSAGE_RESULT_PROCESSING_OK) &&
                !hasFlag(hexValue, 0x083C));
    }

    public SecureMessageResult() {

    }

    /**
     * Reads in the order writeToParcel writes (encoding, sign, encrypt), which differs from the
     * field declaration order; both methods must change together.
     */
    public void readFromParcel(Parcel source) {
        encodingStatus = source.readInt();
        signStatus = source.readInt();
        encryptStatus = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(encodingStatus);
        dest.writeInt(signStatus);
        dest.writeInt(encryptStatus);
    }

    public static final Parcelable.Creator<SecureMessageResult> CREATOR = new Parcelable.Creator<SecureMessageResult>() {
        @Override
        public SecureMessageResult createFromParcel(Parcel source) {
            return new SecureMessageResult(source);
        }

        @Override
        public SecureMessageResult[] newArray(int size) {
            return new SecureMessageResult[size];
        }
    };

    /**
     * Reached only through CREATOR, which fills the fields from the parcel.
     */
    private SecureMessageResult(Parcel source) {
        readFromParcel(source);
    }
}
