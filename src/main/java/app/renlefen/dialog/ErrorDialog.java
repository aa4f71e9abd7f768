package app.renlefen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.security.secureemail.client.message.service.SecureMessageResult;

import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.signing.Operation;

/**
 * Dialog displays an error message related to sending an e-mail message.
 */
public class ErrorDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Each callback matches one send-option bit. onCreateView shows a button only when its bit is
     * set in sendOptions.
     */
    public interface ErrorDialogListener {
        /**
         * Callback invoked when the user picks the second corrective option (send option 16).
         */
        void onSecondCorrectiveOption();

        /**
         * Callback invoked when the user picks the offline send option (send option 2048).
         */
        void onSendAnywayOffline();

        /**
         * Callback invoked when the user picks the corrective option (send option 4).
         */
        void onCorrectiveOption();

        /**
         * Callback invoked when the user picks the partial send option (send option 32).
         */
        void onSendAnywayPartial();

        /**
         * Callback invoked when the user picks the send anyway option (send option 1).
         */
        void onSendAnyway();

        /**
         * Callback invoked when the user picks the S/MIME reply option (send option 512).
         */
        void onSendAnywaySmimeReply();
    }

    /**
     * Various error Status values.
     */
    public enum ErrorType {
        /** No error occurred. */
        NO_ERROR,
        /** Missing signing certificate. */
        MISSING_SIGNING_CERT,
        /** Missing encrypting certificate. */
        MISSING_ENCRYPT_CERT,
        /** Warning related to signing certificate. */
        WARNING_SIGN_CERT,
        /** Warning related to encrypting certificate. */
        WARNING_ENCRYPT_CERT,
        /** Warning related to signing and encrypting certificate. */
        WARNING_SIGN_ENCRYPT_CERT,
        /** Critical warning related to signing certificate. */
        CRITICAL_SIGN_CERT,
        /** Offline issue related to signing certificate. */
        NO_NETWORK_SIGN_CERT,
        /** Offline issue related to encrypting certificate. */
        NO_NETWORK_ENCRYPT_CERT,
        /** Offline issue related to signing and encrypting certificate. */
        NO_NETWORK_SIGN_ENCRYPT_CERT
    }

    /**
     * These fields are filled from the fragment arguments in onCreate, so they survive recreation
     * of the dialog.
     */
    private int encryptionStatus;
    private int signerStatus;
    private int action;
    private int sendOptions;
    private ErrorDialogListener listener;

    /**
     * Works out which error applies to the given operation and certificate statuses.
     *
     * @param operation   Operation being performed on the message.
     * @param certs       Status of the signing certificate.
     * @param renewStatus Status of the encrypting certificate.
     * @return The matching error type.
     */
    public static ErrorType errorFor(Operation operation, int certs, int renewStatus) {
        // Signing a message, and at least one certificate has a valid status type
        if (operation == Operation.SIGN &&
                SecureMessageResult.hasStatusNibble(certs)) {
            // Signing only. Bits are tested in the order 1, 8, 2, 4, so a status with both 1 and 8
            // gives MISSING_SIGNING_CERT. If none of these bits is set, the result falls through
            // to NO_ERROR.
            if (SecureMessageResult.hasFlag(certs, 1)) {
                return ErrorType.MISSING_SIGNING_CERT;
            } else if (SecureMessageResult.hasFlag(certs, 8)) {
                return ErrorType.NO_NETWORK_SIGN_CERT;
            } else if (SecureMessageResult.hasFlag(certs, 2)) {
                return ErrorType.WARNING_SIGN_CERT;
            } else if (SecureMessageResult.hasFlag(certs, 4)) {
                return ErrorType.CRITICAL_SIGN_CERT;
            }
        }

        // Encrypting a message, and at least one certificate has a valid status type
        if (operation == Operation.ENCRYPT &&
                SecureMessageResult.hasResultNibble(renewStatus)) {
            // Encrypting only. Any status other than bit 1 or bit 8 reports WARNING_ENCRYPT_CERT.
            if (SecureMessageResult.hasFlag(renewStatus, 1)) {
                return ErrorType.MISSING_ENCRYPT_CERT;
            } else if (SecureMessageResult.hasFlag(renewStatus, 8)) {
                return ErrorType.NO_NETWORK_ENCRYPT_CERT;
            } else {
                return ErrorType.WARNING_ENCRYPT_CERT;
            }
        } else if (operation == Operation.SIGN_ENCRYPT) {
            // Signing and encrypting a message, and at least one certificate from either of them has a valid status type
            if ((SecureMessageResult.hasStatusNibble(certs) ||
                    SecureMessageResult.hasResultNibble(renewStatus))) {
                if (!SecureMessageResult.hasStatusNibble(certs)) {
                    // Signing certificate is 'OK' however there's an issue with encrypting certificate.
                    if (SecureMessageResult.hasFlag(renewStatus, 1)) {
                        return ErrorType.MISSING_ENCRYPT_CERT;
                    } else if (SecureMessageResult.hasFlag(renewStatus, 8)) {
                        return ErrorType.NO_NETWORK_ENCRYPT_CERT;
                    } else {
                        return ErrorType.WARNING_ENCRYPT_CERT;
                    }
                } else if (!SecureMessageResult.hasResultNibble(renewStatus)) {
                    // Encrypting certificate is 'OK' however there's an issue with signing certificate.
                    if (SecureMessageResult.hasFlag(certs, 1)) {
                        // In this branch bit 4 is tested before the warning default. A signing
                        // status with only bits 2 and 4 therefore gives CRITICAL_SIGN_CERT here,
                        // while the SIGN-only branch gives WARNING_SIGN_CERT.
                        return ErrorType.MISSING_SIGNING_CERT;
                    } else if (SecureMessageResult.hasFlag(certs, 8)) {
                        return ErrorType.NO_NETWORK_SIGN_CERT;
                    } else if (SecureMessageResult.hasFlag(certs, 4)) {
                        return ErrorType.CRITICAL_SIGN_CERT;
                    } else {
                        return ErrorType.WARNING_SIGN_CERT;
                    }
                } else {
                    // When both certificates have issues, bit 8 on either one decides the offline
                    // message; otherwise a combined warning is shown.
                    if (SecureMessageResult.hasFlag(certs, 8) ||
                            SecureMessageResult.hasFlag(renewStatus, 8)) {
                        return ErrorType.NO_NETWORK_SIGN_ENCRYPT_CERT;
                    } else {
                        return ErrorType.WARNING_SIGN_ENCRYPT_CERT;
                    }
                }
            }
        }
        return ErrorType.NO_ERROR;
    }

    /**
     * Create an instance of the ErrorDialog.
     *
     * @param encryptionStatus Status of the certificate used for encrypting the message.
     * @param signerStatus     Status of the certificate used for signing the message.
     * @param sendOptions      Options for sending the message.
     * @param action           Code of the Operation being performed.
     * @return The new dialog.
     */
    public static ErrorDialog newInstance(int encryptionStatus, int signerStatus,
                                                   int sendOptions, int action) {
        ErrorDialog instance = new ErrorDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("signerStatus", signerStatus);
        args.putInt("encryptionStatus", encryptionStatus);
        args.putInt("sendOptions", sendOptions);
        args.putInt("action", action);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Binds an error message to the screen based on the certificate status provided.
     */
    private void bindMessage(View root) {
        ErrorType errorType = ErrorType.NO_ERROR;
        int stringId = 0;
        Operation operation = null;
        // An action code that matches no Operation leaves errorType at NO_ERROR.
        if (action == Operation.SIGN.getCode()) {
            operation = Operation.SIGN;
        } else if (action == Operation.ENCRYPT.getCode()) {
            operation = Operation.ENCRYPT;
        } else if (action == Operation.SIGN_ENCRYPT.getCode()) {
            operation = Operation.SIGN_ENCRYPT;
        }
        if (operation != null) { // Sending an encrypted/ signed message
            errorType = errorFor(operation, signerStatus,
                    encryptionStatus);
        }

        switch (errorType) {
            case MISSING_SIGNING_CERT:
                stringId = StringIds.error_missing_signing_cert;
                break;
            case WARNING_SIGN_CERT:
                stringId = StringIds.error_warning_sign_cert;
                break;
            case CRITICAL_SIGN_CERT:
                stringId = StringIds.error_critical_sign_cert;
                break;
            case NO_NETWORK_SIGN_CERT:
                stringId = StringIds.error_no_network_sign_cert;
                break;
            case MISSING_ENCRYPT_CERT:
                stringId = StringIds.error_missing_encrypt_cert;
                break;
            case WARNING_ENCRYPT_CERT:
                stringId = StringIds.error_warning_encrypt_cert;
                break;
            case NO_NETWORK_ENCRYPT_CERT:
                stringId = StringIds.error_no_network_encrypt_cert;
                break;
            case WARNING_SIGN_ENCRYPT_CERT:
                stringId = StringIds.error_warning_sign_encrypt_cert;
                break;
            case NO_NETWORK_SIGN_ENCRYPT_CERT:
                stringId = StringIds.error_no_network_sign_encrypt_cert;
                break;
            default:
                break;
        }
        // A stringId of 0 means no message maps to the error, so the layout's own text is kept.
        if (stringId != 0) {
            TextView errorMessage = (TextView) root.findViewById(IdsMain.error_message);
            errorMessage.setText(stringId);
        }
    }

    /**
     * Exposes the specified button for user interaction.
     *
     * @param root     View root that contains all the views.
     * @param buttonId ID of the button that needs to be visible.
     */
    private void bindButton(View root, int buttonId) {
        // Buttons are shown only from here. A layout that lacks a given button simply skips it.
        Button actionBtn = (Button) root.findViewById(buttonId);
        // Don't enable button if it doesn't exist in the view.
        if (null != actionBtn) {
            actionBtn.setOnClickListener(this);
            actionBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ErrorDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SecureEmailErrorDialog.Listener");
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            // The partial-success button reuses the plain send-anyway callback.
            if ((id == IdsMain.send_anyway_button) || (id == IdsMain.send_anyway_partial_success_button)) {
                listener.onSendAnyway();
            } else if (id == IdsMain.second_corrective_option_button) {
                listener.onSecondCorrectiveOption();
            } else if (id == IdsMain.send_anyway_offline_button) {
                listener.onSendAnywayOffline();
            } else if (id == IdsMain.corrective_option_button) {
                listener.onCorrectiveOption();
            } else if (id == IdsMain.send_anyway_partial_button) {
                listener.onSendAnywayPartial();
            } else if (id == IdsMain.send_anyway_smime_reply_button) {
                listener.onSendAnywaySmimeReply();
            }
        }
        // The dialog closes on every click, even when no listener is attached.
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Requires creation through newInstance. Without arguments, getArguments() returns null
        // and this throws.
        encryptionStatus = arguments.getInt("encryptionStatus");
        signerStatus = arguments.getInt("signerStatus");
        sendOptions = arguments.getInt("sendOptions");
        action = arguments.getInt("action");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before any content is set, so this is done here,
        // before the view from onCreateView is installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.secure_email_error_dialog, container, false);

        bindMessage(rootView);
        // The options are independent bits. For example, sendOptions 5 (1 | 4) shows a send-anyway
        // button and the corrective option button. Bit 1 shows one of two send-anyway buttons,
        // chosen by isPartialSuccess.
        if (SecureMessageResult.hasFlag(sendOptions, 1)) {
            if (SecureMessageResult.isPartialSuccess(sendOptions)) {
                bindButton(rootView, IdsMain.send_anyway_partial_success_button);
            } else {
                bindButton(rootView, IdsMain.send_anyway_button);
            }
        }
        if (SecureMessageResult.hasFlag(sendOptions, 2048)) {
            bindButton(rootView, IdsMain.send_anyway_offline_button);
        }
        if (SecureMessageResult.hasFlag(sendOptions, 32)) {
            bindButton(rootView, IdsMain.send_anyway_partial_button);
        }
        if (SecureMessageResult.hasFlag(sendOptions, 4)) {
            bindButton(rootView, IdsMain.corrective_option_button);
        }
        if (SecureMessageResult.hasFlag(sendOptions, 16)) {
            bindButton(rootView, IdsMain.second_corrective_option_button);
        }
        if (SecureMessageResult.hasFlag(sendOptions, 512)) {
            bindButton(rootView, IdsMain.send_anyway_smime_reply_button);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
