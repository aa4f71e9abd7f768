/*
 * Lists the account's allowed secure-email encodings and records the code of the selected entry.
 * It notifies registered listeners only when that code changes. setEncodingSettings must run
 * before any other selection method, because every lookup reads encodingSettings. The starting
 * entry comes from the account default, from a parent message's security, or from a draft's stored
 * code. Each source is turned into a position and passed to setSpinnerSelection, which also
 * registers the spinner as its own item listener.
 */
package com.garrobex.emailviews.ui.compose.secureemail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import mail.account.AccountSettings;

import app.signing.MessageSecurity;
import app.signing.Operation;
import app.signing.Protocol;
import ui.spinner.ItemAdapter;

public class SecureEmailEncodingSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

    public interface EncodingChangeListener {
        void onEncodingChanged(int encoding);
    }
    private boolean instanceStateRestored = false;
    private final List<EncodingChangeListener> encodingListeners = new ArrayList<>(2);
    private AccountSettings encodingSettings;
    /**
     * Holds the toCode() value of the current entry. onItemSelected compares against it so that
     * listeners hear only of real changes.
     */
    private int selectedEncodingValue;

    public SecureEmailEncodingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs a linear search of allowedEncodings and returns the first position whose code equals
     * value, or -1 when no entry matches.
     */
    private int indexOfValue(int value) {
        for (int i = 0; i < encodingSettings.allowedEncodings.length; i++) {
            if (value == encodingSettings.allowedEncodings[i].toCode()) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Code 0 maps straight to position 0. If a sign+encrypt option is missing, the search tries
     * encrypt-only and then sign-only for the same protocol. For example, with a sign+encrypt
     * default and only that protocol's sign-only entry allowed, at position 2, the result is 2.
     * Anything still unmatched falls back to 0.
     */
    private int indexOfOption(MessageSecurity option) {
        int code = option.toCode();
        if (code == 0) {
            return 0;
        }
        int index = indexOfValue(code);
        if (index == -1) {
            if (option.getOperation() == Operation.SIGN_ENCRYPT) {
                // Instead of Sign+Encryption, allow user to choose Encryption Only
                // or Sign Only
                Protocol protocol = option.getProtocol();
                index = indexOfValue(new MessageSecurity(protocol, Operation.ENCRYPT).toCode());
                if (index == -1) {
                    index = indexOfValue(new MessageSecurity(protocol, Operation.SIGN).toCode());
                }
            }
        }
        return (index != -1) ? index : 0;

    }

    private void populateAdapter() {
        ItemAdapter adapter = new ItemAdapter(getContext(), encodingSettings);
        adapter.addItems(encodingSettings.allowedEncodings);
        setAdapter(adapter);
    }

    private void initSpinner() {
        populateAdapter();
        int index = indexOfOption(encodingSettings.defaultEncoding);
        setSpinnerSelection(index);
    }

    private int getDefaultEncodingIndex() {
        return indexOfOption(encodingSettings.defaultEncoding);
    }

    /**
     * getItemAtPosition returns null for -1, so an unknown position changes nothing. The code is
     * stored before onItemSelected can fire for this position, so that event finds no change and
     * notifies no one.
     */
    private void setSpinnerSelection(int index) {
        MessageSecurity messageSecurity = (MessageSecurity) getItemAtPosition(index);
        if (messageSecurity != null) {
            setSelection(index, true);
            selectedEncodingValue = messageSecurity.toCode();
            setOnItemSelectedListener(this);
        }
    }

    public void addEncodingListener(EncodingChangeListener encodingChangeListener) {
        if (!encodingListeners.contains(encodingChangeListener)) {
            encodingListeners.add(encodingChangeListener);
        }
    }

    public void setEncodingSettings(AccountSettings accountSettings) {
        encodingSettings = accountSettings;
        initSpinner();
    }


    public void removeEncodingListener(EncodingChangeListener encodingChangeListener) {
        encodingListeners.remove(encodingChangeListener);
    }

    public boolean getInstanceStateRestored() {
        return instanceStateRestored;
    }

    public int getSelectedEncodingValue() {
        return selectedEncodingValue;
    }

    /**
     * The value is stored even when it is not allowed. In that case getSelectedEncodingValue
     * reports it, the spinner stays where it was, and the method returns false.
     */
    public boolean selectEncodingValue(int encodingValue) {
        selectedEncodingValue = encodingValue;
        for (int i = 0; i < encodingSettings.allowedEncodings.length; i++) {
            if (selectedEncodingValue == encodingSettings.allowedEncodings[i].toCode()) {
                setSelection(i, true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int newSkedEncoding = ((MessageSecurity) getItemAtPosition(position)).toCode();
        if (newSkedEncoding != selectedEncodingValue) {
            selectedEncodingValue = newSkedEncoding;
            for (EncodingChangeListener l : encodingListeners) {
                l.onEncodingChanged(selectedEncodingValue);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    public void setInstanceStateRestored(boolean instanceStateRestored) {
        this.instanceStateRestored = instanceStateRestored;
    }

    /**
     * The default wins when the parent's protocol is NONE, when both operations match, or when the
     * default is sign+encrypt. If a non-NONE default sign-only meets a parent encrypt-only, the
     * parent's protocol with sign+encrypt is looked up, which indexOfOption may reduce.
     */
    public void setSecureEmailEncodingSpinner(MessageSecurity messageSecurity) {
        populateAdapter();
        int index;
        Protocol thisProtocol = encodingSettings.defaultEncoding.getProtocol();
        Operation defaultOperation = encodingSettings.defaultEncoding.getOperation();

        Protocol parentMsgProtocol = messageSecurity.getProtocol();
        Operation parentMsgOperation = messageSecurity.getOperation();

        if (parentMsgProtocol != Protocol.NONE
                && defaultOperation != parentMsgOperation) {
            if (defaultOperation == Operation.SIGN_ENCRYPT) {
                index = getDefaultEncodingIndex();
            } else {
                if (thisProtocol != Protocol.NONE
                        && parentMsgOperation != Operation.SIGN_ENCRYPT) {
                    index = indexOfOption(MessageSecurity.of(parentMsgProtocol, Operation.SIGN_ENCRYPT));
                } else {
                    index = indexOfOption(MessageSecurity.of(parentMsgProtocol, parentMsgOperation));
                }
            }
        } else {
            index = getDefaultEncodingIndex();
        }
        setSpinnerSelection(index);
    }

    /**
     * The draft's exact code is used with no fallback. An unknown code leaves the selection as it
     * was.
     */
    public void setSecureEmailEncodingSpinnerForDrafts(int code) {
        int index = indexOfValue(code);
        setSpinnerSelection(index);
    }
}
