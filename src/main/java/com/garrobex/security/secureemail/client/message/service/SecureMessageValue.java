/*
 * Extends MessageValue with the message's encoding, the sender's signing and encryption
 * certificate statuses, and a list of per-address certificate records. The three integers map to
 * database keys through ContentValues, and attachments are loaded through SecureAttachmentValue by
 * the message id. Parceling appends, after the superclass data, the ContentValues bundle, the
 * certificate list and then the two sender statuses again, and the Parcel constructor reads them
 * back in exactly that order.
 */
package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.List;

import app.security.SecureAttachmentValue;

public class SecureMessageValue extends MessageValue {
    /**
     * Not part of the ContentValues and travels only through the parcel; the Parcel constructor
     * always creates a list, while the int constructor does not set it.
     */
    public ArrayList<SecureMessageEmailCertificateValue> emailCertificates;
    public int encoding;
    private int senderSignCertStatus;
    private int senderEncryptCertStatus;

    public SecureMessageValue(int encoding) {
        this.encoding = encoding;
    }

    /** DB INTERFACE **/
    private ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("encoding", encoding);
        values.put("senders_sign_cert_status", senderSignCertStatus);
        values.put("senders_encrypt_cert_status", senderEncryptCertStatus);
        return values;
    }

    /**
     * Copies only the keys that are present; each present key must hold a non-null integer, since
     * it is unboxed into an int.
     */
    public void readContentValues(ContentValues values) {
        if (values.containsKey("encoding")) {
            encoding = values.getAsInteger("encoding");
        }
        if (values.containsKey("senders_sign_cert_status")) {
            senderSignCertStatus = values.getAsInteger("senders_sign_cert_status");
        }
        if (values.containsKey("senders_encrypt_cert_status")) {
            senderEncryptCertStatus = values.getAsInteger("senders_encrypt_cert_status");
        }
    }

    public void setSenderEncryptCertStatus(int status) {
        this.senderEncryptCertStatus = status;
    }

    public void setSenderSignCertStatus(int status) {
        this.senderSignCertStatus = status;
    }

    /**
     * Attachments come from SecureAttachmentValue, queried by this message's id.
     */
    @Override
    protected List<MessageAttachmentValue> loadAttachments(Context context) {
        return SecureAttachmentValue.listByMessageId(context, this.id);
    }

    /** PARCELABLE INTERFACE **/
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass data must come first, because the Parcel constructor calls super(in)
        // before reading the fields here.
        super.writeToParcel(dest, flags);

        ContentValues values = buildContentValues();
        values.writeToParcel(dest, flags);
        dest.writeList(emailCertificates);
        // The sender statuses are written a second time after the list; the constructor reads them
        // last, so these are the values it keeps.
        dest.writeInt(senderSignCertStatus);
        dest.writeInt(senderEncryptCertStatus);
    }

    public SecureMessageValue(Parcel in) {
        super(in);

        ContentValues values = ContentValues.CREATOR.createFromParcel(in);
        readContentValues(values);
        emailCertificates = new ArrayList<>();
        // The class loader lets readList recreate the SecureMessageEmailCertificateValue elements.
        in.readList(emailCertificates, SecureMessageEmailCertificateValue.class.getClassLoader());
        senderSignCertStatus = in.readInt();
        senderEncryptCertStatus = in.readInt();
    }

    public static final Parcelable.Creator<SecureMessageValue> CREATOR = new Parcelable.Creator<SecureMessageValue>() {
        @Override
        public SecureMessageValue createFromParcel(Parcel in) {
            return new SecureMessageValue(in);
        }

        @Override
        public SecureMessageValue[] newArray(int size) {
            return new SecureMessageValue[size];
        }
    };
}
