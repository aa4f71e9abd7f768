/*
 * Shows the security details of one email in two phases. setMessage fills the subject and sender,
 * hides the header fields and shows a loading indicator. Later, showSecureDetails takes the
 * decoded result, hides the indicator and fills the signature, certificate, encryption and error
 * sections, using the private lookup methods to turn numeric codes into strings and icons. Both
 * phases depend on the view references bound in onFinishInflate, and showSecureDetails reads the
 * decryptionFailed flag that setMessage sets. CertificateClickListener opens the kept certificate
 * bytes in an external viewer, either from the in-view link or from the host activity's menu
 * through showCertificateDetails.
 */
package com.garrobex.emailviews.secureemail.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.emailviews.secureemail.activity.ViewSecureEmailDetailsActivity;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pim.appbar.PIMToolbarCompat;
import com.garrobex.profile.ProfileManager;

import app.log.Logger;
import app.messageview.MessageRowView;
import app.messageutil.MessageCryptoHelper;
import app.prefs.PreferenceStore;
import app.resources.IdsMain;
import app.resources.StatusIcons;
import app.resources.StringIds;
import launch.SettingsLauncher;
import app.signing.HashAlgorithm;
import app.signing.KeyAgreementAlgorithm;
import app.signing.SignatureAlgorithm;
import app.signing.SymmetricAlgorithm;
import app.signing.VerifyResult;
import app.theme.ThemeManager;
import app.viewmodel.SecureEmailDecodeInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SecureMessageDetailsView extends MessageRowView {
    private static final String TAG = SecureMessageDetailsView.class.getSimpleName();

    /**
     * Host activity, set only when the inflating context is ViewSecureEmailDetailsActivity.
     * showSecureDetails uses it to switch the certificate menu item on or off.
     */
    private ViewSecureEmailDetailsActivity activity;
    /**
     * Signing certificate from the decode result. It is opened with the import option through the
     * options menu.
     */
    private byte[] signingCertificate;
    /**
     * Certificate bytes from the decode result. They are parsed for the validity dates and opened
     * without the import option from the certificate link.
     */
    private byte[] rawCertificate;

    private TextView helpLink;
    private TextView loadingText;
    private ProgressBar progressBar;

    /**
     * Set in setMessage only for a signed, unencrypted message, where it is true unless the
     * message is an invite. When true, showSecureDetails reports a decryption failure whatever the
     * encoding says.
     */
    private boolean decryptionFailed;

    private TextView subjectView;
    private TextView senderView;
    private TextView recipientView;
    private TextView dateView;

    private View securitySection;

    private TextView verifyStatusView;
    private ImageView encryptionIcon;
    private TextView encryptionTypeView;
    private ImageView signatureIcon;
    private TextView signatureTypeView;
    private TextView certificateLink;
    private TextView verifyResultView;
    private TextView signerNameView;
    private TextView signerNoteView;
    private TextView validFromView;
    private TextView validUntilView;
    private TextView signatureAlgorithmView;
    private TextView hashAlgorithmView;

    private TextView encryptionAlgorithmView;
    private TextView keyAgreementView;

    private View signatureContainer;
    private TextView signatureStatusView;

    /**
     * The activity reference stays null when the view is inflated in any other context.
     */
    public SecureMessageDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (context instanceof ViewSecureEmailDetailsActivity) {
            this.activity = (ViewSecureEmailDetailsActivity) context;
        }
    }

    /**
     * Parse the X509 certificate from the byte array.
     * @param rawCertificate certificate data
     * @return X509Certificate
     */
    private static X509Certificate parseCertificate(byte[] rawCertificate) {
        // Returns null both for null input and for bytes that fail to parse. showSecureDetails
        // treats null as "no certificate to show".
        X509Certificate result = null;
        if (rawCertificate != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // generateCertificate reads a single certificate from the stream, so only the
                // first one in the byte array is used.
                result = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(rawCertificate));
            } catch (CertificateException e) {
                Logger.warn(TAG, e, "Certificate error");
            }
        }
        return result;
    }

    /**
     * Format the date in a readable format.
     * @param date Date object
     * @return formatted string
     */
    @SuppressLint("SimpleDateFormat")
    private static String formatDate(Date date) {
        if (date != null) {
            // Uses the default locale and time zone. The result is year-month-day, 24-hour time,
            // then a numeric zone offset such as +0100. A null date gives an empty string.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ").format(date);
        }
        return "";
    }

    /**
     * Turns the content cipher code into an enum with SymmetricAlgorithm.fromCode and maps it to a
     * string resource. Any algorithm not listed keeps the unknown-encryption text.
     */
    private String getEncryptionAlgorithmName(int id) {
        int resId = StringIds.UNKNOWN_ENCRYPTION;
        SymmetricAlgorithm algorithm = SymmetricAlgorithm.fromCode(id);
        switch(algorithm) {
            case TRIPLE_DES_CBC:
                resId = StringIds.TRIPLE_DES_CBC;
                break;
            case AES_128_CBC:
                resId = StringIds.AES_128_CBC;
                break;
            case AES_192_CBC:
                resId = StringIds.AES_192_CBC;
                break;
            case AES_256_CBC:
                resId = StringIds.AES_256_CBC;
                break;
            case ARC2:
                resId = StringIds.ARC2;
                break;
            case IDEA:
                resId = StringIds.IDEA;
                break;
            case TRIPLE_DES:
                resId = StringIds.TRIPLE_DES;
                break;
            case CAST5:
                resId = StringIds.CAST5;
                break;
            case BLOWFISH:
                resId = StringIds.BLOWFISH;
                break;
            case AES_128:
                resId = StringIds.AES_128;
                break;
            case AES_192:
                resId = StringIds.AES_192;
                break;
            case AES_256:
                resId = StringIds.AES_256;
                break;
            case TWOFISH:
                resId = StringIds.TWOFISH;
                break;
            default:
                break;
        }
        // The resource id is resolved in the view's current configuration, so the name shown is
        // the localised string.
        return this.getResources().getString(resId);
    }

    /**
     * Same scheme for the hash algorithm code, with the unknown-hash text as the fallback.
     */
    private String getHashAlgorithmName(int id) {
        int resId = StringIds.UNKNOWN_HASH;
        HashAlgorithm algorithm = HashAlgorithm.fromCode(id);
        switch(algorithm) {
            case SHA1:
                resId = StringIds.SHA1;
                break;
            case SHA224:
                resId = StringIds.SHA224;
                break;
            case SHA256:
                resId = StringIds.SHA256;
                break;
            case SHA384:
                resId = StringIds.SHA384;
                break;
            case SHA512:
                resId = StringIds.SHA512;
                break;
            case MD2:
                resId = StringIds.MD2;
                break;
            case MD5:
                resId = StringIds.MD5;
                break;
            case RIPEMD160:
                resId = StringIds.RIPEMD160;
                break;
            default:
                break;

        }
        return this.getResources().getString(resId);
    }

    /**
     * Same scheme for the key agreement code, with the unknown key agreement text as the fallback.
     */
    private String getKeyAgreementName(int id) {
        int resId = StringIds.UNKNOWN_KEY_AGREEMENT;
        KeyAgreementAlgorithm algorithm = KeyAgreementAlgorithm.fromCode(id);
        switch(algorithm) {
            case DH_SINGLE_PASS_STDDH_SHA1KDF:
                resId = StringIds.DH_SINGLE_PASS_STDDH_SHA1KDF;
                break;
            case DH_SINGLE_PASS_STDDH_SHA224KDF:
                resId = StringIds.DH_SINGLE_PASS_STDDH_SHA224KDF;
                break;
            case DH_SINGLE_PASS_STDDH_SHA256KDF:
                resId = StringIds.DH_SINGLE_PASS_STDDH_SHA256KDF;
                break;
            case DH_SINGLE_PASS_STDDH_SHA384KDF:
                resId = StringIds.DH_SINGLE_PASS_STDDH_SHA384KDF;
                break;
            case DH_SINGLE_PASS_STDDH_SHA512KDF:
                resId = StringIds.DH_SINGLE_PASS_STDDH_SHA512KDF;
                break;
            case MQV_SINGLE_PASS_SHA1KDF:
                resId = StringIds.MQV_SINGLE_PASS_SHA1KDF;
                break;
            case MQV_SINGLE_PASS_SHA224KDF:
                resId = StringIds.MQV_SINGLE_PASS_SHA224KDF;
                break;
            case MQV_SINGLE_PASS_SHA256KDF:
                resId = StringIds.MQV_SINGLE_PASS_SHA256KDF;
                break;
            case MQV_SINGLE_PASS_SHA384KDF:
                resId = StringIds.MQV_SINGLE_PASS_SHA384KDF;
                break;
            case MQV_SINGLE_PASS_SHA512KDF:
                resId = StringIds.MQV_SINGLE_PASS_SHA512KDF;
                break;
            case P1_RSA_ENCRYPTION:
                resId = StringIds.P1_RSA_ENCRYPTION;
                break;
            case ESDH:
                resId = StringIds.ESDH;
                break;
            case ELGAMAL:
                resId = StringIds.ELGAMAL;
                break;
            case ECDH:
                resId = StringIds.ECDH;
                break;
            default:
                break;
        }
        return this.getResources().getString(resId);
    }

    /**
     * Same scheme for the signature algorithm code, with the unknown-signature text as the
     * fallback.
     */
    private String getSignatureAlgorithmName(int id) {
        int resId = StringIds.UNKNOWN_SIGNATURE;
        SignatureAlgorithm algorithm = SignatureAlgorithm.fromCode(id);
        switch(algorithm) {
            case ECDSA_SHA1:
                resId = StringIds.ECDSA_SHA1;
                break;
            case ECDSA_SHA224:
                resId = StringIds.ECDSA_SHA224;
                break;
            case ECDSA_SHA256:
                resId = StringIds.ECDSA_SHA256;
                break;
            case ECDSA_SHA384:
                resId = StringIds.ECDSA_SHA384;
                break;
            case ECDSA_SHA512:
                resId = StringIds.ECDSA_SHA512;
                break;
            case DSA_SHA1:
                resId = StringIds.DSA_SHA1;
                break;
            case DSA_SHA224:
                resId = StringIds.DSA_SHA224;
                break;
            case DSA_SHA256:
                resId = StringIds.DSA_SHA256;
                break;
            case RSA_SHA1:
                resId = StringIds.RSA_SHA1;
                break;
            case RSA_MD5:
                resId = StringIds.RSA_MD5;
                break;
            case RSA_MD2:
                resId = StringIds.RSA_MD2;
                break;
            case RSA_SHA224:
                resId = StringIds.RSA_SHA224;
                break;
            case RSA_SHA256:
                resId = StringIds.RSA_SHA256;
                break;
            case RSA_SHA384:
                resId = StringIds.RSA_SHA384;
                break;
            case RSA_SHA512:
                resId = StringIds.RSA_SHA512;
                break;
            case RSA_PSS_SHA1:
                resId = StringIds.RSA_PSS_SHA1;
                break;
            case RSA_PSS_SHA224:
                resId = StringIds.RSA_PSS_SHA224;
                break;
            case RSA_PSS_SHA256:
                resId = StringIds.RSA_PSS_SHA256;
                break;
            case RSA_PSS_SHA384:
                resId = StringIds.RSA_PSS_SHA384;
                break;
            case RSA_PSS_SHA512:
                resId = StringIds.RSA_PSS_SHA512;
                break;
            case ECGDSA_SHA1:
                resId = StringIds.ECGDSA_SHA1;
                break;
            case ECGDSA_SHA224:
                resId = StringIds.ECGDSA_SHA224;
                break;
            case ECGDSA_SHA256:
                resId = StringIds.ECGDSA_SHA256;
                break;
            case ECGDSA_SHA384:
                resId = StringIds.ECGDSA_SHA384;
                break;
            case ECGDSA_SHA512:
                resId = StringIds.ECGDSA_SHA512;
                break;
            case ECDSA_WAPI_SHA256:
                resId = StringIds.ECDSA_WAPI_SHA256;
                break;
            case RSA:
                resId = StringIds.RSA;
                break;
            case DSA:
                resId = StringIds.DSA;
                break;
            case ECDSA:
                resId = StringIds.ECDSA;
                break;
            default:
                break;
        }
        return this.getResources().getString(resId);
    }

    /**
     * Text for the signature status. The four listed results have their own strings, and every
     * other value keeps the unknown text.
     */
    private String getVerifyStatusText(int id) {
        int resId = StringIds.UNKNOWN_VERIFY_RESULT;
        VerifyResult result = VerifyResult.fromValue(id);
        switch(result) {
            case VERIFY_SUCCESS:
                resId = StringIds.VERIFY_SUCCESS;
                break;

            case VERIFY_FAILURE:
                resId = StringIds.VERIFY_FAILURE;
                break;

            case NO_SIGNATURE_FOUND:
                resId = StringIds.NO_SIGNATURE_FOUND;
                break;

            case NO_CERTIFICATE_FOUND:
                resId = StringIds.NO_CERTIFICATE_FOUND;
                break;
            default:
                break;
        }
        return this.getResources().getString(resId);
    }

    /**
     * Only success and failure have their own icons. NO_SIGNATURE_FOUND, NO_CERTIFICATE_FOUND and
     * any other result share the unknown icon, even though getVerifyStatusText gives them separate
     * text.
     */
    private int getVerifyIconRes(int id) {
        int resId = StatusIcons.ICON_VERIFY_UNKNOWN;
        VerifyResult result = VerifyResult.fromValue(id);
        switch(result) {
            case VERIFY_SUCCESS:
                resId = StatusIcons.ICON_VERIFY_SUCCESS;
                break;
            case VERIFY_FAILURE:
                resId = StatusIcons.ICON_VERIFY_FAILURE;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Matches the certificate details status by exact value, not by bit. A combined value such as
     * 3 (1 and 2 both set) therefore gets the default text.
     */
    private String getSignerTypeText(int flags) {
        int resId;
        switch(flags) {
            case 1:
                resId = StringIds.SIGNER_TYPE_1;
                break;
            case 2:
                resId = StringIds.SIGNER_TYPE_2;
                break;
            case 8:
                resId = StringIds.SIGNER_TYPE_8;
                break;
            case 16:
                resId = StringIds.SIGNER_TYPE_16;
                break;
            case 32:
                resId = StringIds.SIGNER_TYPE_32;
                break;
            default:
                resId = StringIds.SIGNER_TYPE_DEFAULT;
                break;
        }
        return this.getResources().getString(resId);
    }

    /**
     * Pairs with getSignerTypeText: 1 and 2 each have their own icon, 8, 16 and 32 share one, and
     * every other value keeps the default icon.
     */
    private int getSignerIconRes(int flags) {
        int resId = StatusIcons.ICON_TYPE_DEFAULT;
        switch(flags) {
            case 1:
                resId = StatusIcons.ICON_TYPE_1;
                break;
            case 2:
                resId = StatusIcons.ICON_TYPE_2;
                break;
            case 8:
            case 16:
            case 32:
                resId = StatusIcons.ICON_TYPE_OTHER;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * The exact values 1 and 128 are checked first. Any other value is tested bit by bit in the
     * order 2, 4, 8, 16, 32, and the first set bit wins. For example, 6 (bits 2 and 4) gives the
     * type-2 text, while 0, 64 and 129 match none of the tested bits and keep the default.
     */
    private String getEncryptionTypeText(int flags) {
        int resId = StringIds.ENCRYPTION_TYPE_DEFAULT;
        switch(flags) {
            case 1:
                resId = StringIds.ENCRYPTION_TYPE_1;
                break;
            case 128:
                resId = StringIds.ENCRYPTION_TYPE_128;
                break;
            default:
                if ((flags & 2) == 2) {
                    resId = StringIds.ENCRYPTION_TYPE_2;
                } else if ((flags & 4) == 4) {
                    resId = StringIds.ENCRYPTION_TYPE_4;
                } else if ((flags & 8) == 8) {
                    resId = StringIds.ENCRYPTION_TYPE_8;
                } else if ((flags & 16) == 16) {
                    resId = StringIds.ENCRYPTION_TYPE_16;
                } else if ((flags & 32) == 32) {
                    resId = StringIds.ENCRYPTION_TYPE_32;
                }
                break;
        }
        return this.getResources().getString(resId);
    }

    /**
     * Only the exact values 1 and 128 get their own icons. A value such as 2 gets its own text
     * from getEncryptionTypeText but the default icon.
     */
    private int getEncryptionIconRes(int flags) {
        int resId = StatusIcons.ICON_TYPE_DEFAULT;
        switch(flags) {
            case 1:
                resId = StatusIcons.ICON_TYPE_1;
                break;
            case 128:
                resId = StatusIcons.ICON_TYPE_OTHER;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Inner class, so it reads the view's current signingCertificate or rawCertificate at launch
     * time rather than when it is built.
     */
    class CertificateClickListener implements OnClickListener {

        private Context context;
        private boolean showImport;

        /**
         * Helper class to process the launch events from the different views
         * an intent is sent with the certificate to be viewed and the look and feel
         * of the application
         * @param showImport flag to decide if the certificate needs to be imported.
         */
        CertificateClickListener(boolean showImport) {
            this.showImport = showImport;
            // The context is captured once and reused for the theme preferences and for
            // startActivity.
            this.context = getContext();
        }

        /**
         * Launch the certificate viewer.
         */
        void launchCertificateViewer() {
            // With showImport true, the signing certificate is sent with the ShowImport extra set
            // to true. Otherwise the raw certificate is sent with that extra set to false.
            byte[] data = showImport ? signingCertificate : rawCertificate;
            // Null or zero-length data only logs an error, and no activity is started.
            if (data != null && data.length > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addCategory("com.garrobex.intent.category.CERTIFICATE_UI");
                // A handler must match the view action, both categories and the certificate MIME
                // type. If none exists, the exception is caught below.
                intent.setType("application/pkix-cert");
                intent.putExtra("com.garrobex.security.certui.CertificateData", data);
                intent.putExtra("com.garrobex.security.certui.ShowImport", showImport);

                // Switch to the proper theme
                ThemeManager manager = ThemeManager.getInstance(context);
                // Before launching, the active light or dark flavour name is written under
                // activeFlavour in the preferences.theme store. Cross-profile access follows
                // ProfileManager.
                PreferenceStore store = new PreferenceStore(context.getContentResolver(), "preferences.theme", "theme", ProfileManager.isCrossProfileEnabled(context));
                boolean isLight = manager.isLightFlavourActive(context);
                String themeSuffix = isLight ? manager.getLightFlavour() : manager.getDarkFlavour();
                store.edit().putString("activeFlavour", themeSuffix).apply();
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error(TAG, "Unable to start cert viewer: " + e);
                }
            } else {
                Logger.error(TAG, "There is no raw certificate data");
            }
        }

        @Override
        public void onClick(View v) {
            launchCertificateViewer();
        }
    }

    /**
     * Update the title of the activity depending on the type of security used
     * to secure the email.
     * @param decodeInfo information used to update the view
     */
    private void updateTitle(SecureEmailDecodeInfo decodeInfo) {
        // The title depends only on the PGP flag of the encoding. Every other encoding is titled
        // as S/MIME.
        PIMToolbarCompat toolbar = findViewById(IdsMain.TOOLBAR);
        int resId = MessageCryptoHelper.hasPgpFlag(decodeInfo.encoding) ?
                StringIds.TITLE_PGP : StringIds.TITLE_SMIME;
        toolbar.setTitle(resId);
    }

    /**
     * Hide or show the message properties, this is needed when the loading is
     * complete and the decoded information is available.
     * @param visibility flag used to hide or show the main message information
     */
    private void setMessagePropertiesVisibility(int visibility) {
        subjectView.setVisibility(visibility);
        senderView.setVisibility(visibility);
        dateView.setVisibility(visibility);
        recipientView.setVisibility(visibility);
    }

    /**
     * Set the message properties the value is used to get the basic information to be shown
     * and it's set into the labels displayed by the view.
     *
     * @param message data used to show the basic information of the email
     */
    @Override
    public void setMessage(MessageValue message) {
        super.setMessage(message);
        // TextUtils.isEmpty treats a null subject and an empty one alike: both show the no-subject
        // text.
        subjectView.setText(TextUtils.isEmpty(message.subject)? getContext().getResources().getString(StringIds.NO_SUBJECT) : message.subject);
        senderView.setText(message.sender);
        // The header fields stay hidden and the loading indicator stays shown until
        // showSecureDetails replaces them.
        setMessagePropertiesVisibility(View.GONE);
        TextView loadingText = (TextView) findViewById(IdsMain.LOADING_TEXT);
        loadingText.setText(StringIds.LOADING_MESSAGE);
        loadingText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Only a signed, unencrypted message can change decryptionFailed. For any other message
        // the flag keeps its earlier value.
        if (!MessageCryptoHelper.hasEncryptBit(message.getState())) {
            if (MessageCryptoHelper.hasSignBit(message.getState())) {
                decryptionFailed = !MessageCryptoHelper.isInviteMessage(message);
            }
        }
    }

    /**
     * Initialize all the references to locate the required views.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        securitySection = findViewById(IdsMain.SECURITY_SECTION);
        // iconView and stateView are inherited from MessageRowView. Here they hold the verify icon
        // and the encryption section.
        iconView = findViewById(IdsMain.VERIFY_ICON);
        verifyStatusView = findViewById(IdsMain.VERIFY_STATUS);
        encryptionIcon = findViewById(IdsMain.ENCRYPTION_ICON);
        encryptionTypeView = findViewById(IdsMain.ENCRYPTION_TYPE);
        signatureIcon = findViewById(IdsMain.SIGNATURE_ICON);
        signatureTypeView = findViewById(IdsMain.SIGNATURE_TYPE);
        certificateLink = findViewById(IdsMain.CERTIFICATE_LINK);
        verifyResultView = findViewById(IdsMain.VERIFY_RESULT);
        signerNameView = findViewById(IdsMain.SIGNER_NAME);
        signerNoteView = findViewById(IdsMain.SIGNER_NOTE);
        validFromView = findViewById(IdsMain.VALID_FROM);
        validUntilView = findViewById(IdsMain.VALID_UNTIL);
        signatureAlgorithmView = findViewById(IdsMain.SIGNATURE_ALGORITHM);
        hashAlgorithmView = findViewById(IdsMain.HASH_ALGORITHM);

        stateView = findViewById(IdsMain.ENCRYPTION_SECTION);
        encryptionAlgorithmView = findViewById(IdsMain.ENCRYPTION_ALGORITHM);
        keyAgreementView = findViewById(IdsMain.KEY_AGREEMENT);

        signatureContainer = findViewById(IdsMain.SIGNATURE_CONTAINER);
        signatureStatusView = findViewById(IdsMain.SIGNATURE_STATUS);

        helpLink = findViewById(IdsMain.HELP_LINK);
        // The help link opens settings. showSecureDetails shows it only for errors that
        // isSecureUnavailable accepts.
        helpLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsLauncher.launchSettings(v.getContext());
            }
        });
        loadingText = findViewById(IdsMain.LOADING_TEXT);
        progressBar = findViewById(IdsMain.PROGRESS_BAR);

        subjectView = findViewById(IdsMain.SUBJECT);
        senderView = findViewById(IdsMain.SENDER);
        dateView = findViewById(IdsMain.DATE);
        recipientView = findViewById(IdsMain.RECIPIENT);
    }

    /**
     * Show the secure details using the processed information received.
     * @param decodeInfo decoded info
     */
    public void showSecureDetails(SecureEmailDecodeInfo decodeInfo) {
        // Computed once and used both for the verify result text and for the encryption section.
        boolean isEncrypted = MessageCryptoHelper.isEncrypted(decodeInfo.encoding);

        updateTitle(decodeInfo);
        // The loading indicator from setMessage is hidden whatever the decode outcome.
        loadingText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // The signature section is filled only for signed encodings. Each of the three status
        // codes drives one text lookup and one icon lookup.
        if (MessageCryptoHelper.hasSignFlag(decodeInfo.encoding)) {
            setMessagePropertiesVisibility(View.VISIBLE);
            securitySection.setVisibility(View.VISIBLE);
            iconView.setImageResource(getVerifyIconRes(decodeInfo.signatureStatus));
            verifyStatusView.setText(getVerifyStatusText(decodeInfo.signatureStatus));
            // The encryption icon and text come from certificateStatus, not from contentCipher.
            encryptionIcon.setImageResource(getEncryptionIconRes(decodeInfo.certificateStatus));
            encryptionTypeView.setText(getEncryptionTypeText(decodeInfo.certificateStatus));

            signatureIcon.setImageResource(getSignerIconRes(decodeInfo.certificateDetailsStatus));
            signatureTypeView.setText(getSignerTypeText(decodeInfo.certificateDetailsStatus));
            // decryptionFailed from setMessage takes priority; otherwise isEncrypted picks between
            // the encrypted and not-encrypted texts.
            verifyResultView.setText(decryptionFailed ? StringIds.DECRYPTION_FAILED : isEncrypted ? StringIds.ENCRYPTED : StringIds.NOT_ENCRYPTED);
            signerNameView.setText(decodeInfo.signedBy);

            // Show a note when the signer differs from the message address.
            if (message.senderAddress.equalsIgnoreCase(decodeInfo.signedBy)) {
                signerNoteView.setVisibility(View.GONE);
            } else {
                // The note text is formatted with the inherited message's sender address.
                signerNoteView.setText(getResources().getString(StringIds.SIGNER_NOTE, message.senderAddress));
                signerNoteView.setVisibility(View.VISIBLE);
            }

            signatureAlgorithmView.setText(getSignatureAlgorithmName(decodeInfo.signatureAlg));
            hashAlgorithmView.setText(getHashAlgorithmName(decodeInfo.hashAlg));

            signingCertificate = decodeInfo.getSigningCertificate();
            // Disabling first and enabling only for a non-empty signing certificate makes the menu
            // item match this result. The activity invalidates the menu only when the value really
            // changes.
            activity.setCertificateMenuEnabled(false);
            if (signingCertificate != null && signingCertificate.length > 0) {
                activity.setCertificateMenuEnabled(true);
            }

            this.rawCertificate = decodeInfo.getCertificates();
            // The link and the validity dates are set only when the bytes parse; otherwise they
            // keep their earlier state.
            if (rawCertificate != null) {
                X509Certificate certificate = SecureMessageDetailsView.parseCertificate(rawCertificate);
                if (certificate != null) {
                    certificateLink.setVisibility(View.VISIBLE);
                    // The underline flag is OR-ed onto the existing paint flags, so the other
                    // flags are kept.
                    certificateLink.setPaintFlags(this.certificateLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    certificateLink.setText(StringIds.CERTIFICATE_LINK);
                    // The in-view link uses the non-import variant, so it opens rawCertificate.
                    certificateLink.setOnClickListener(new CertificateClickListener(false));
                    validFromView.setText(SecureMessageDetailsView.formatDate(certificate.getNotBefore()));
                    validUntilView.setText(SecureMessageDetailsView.formatDate(certificate.getNotAfter()));
                }
            }
        }
        // Runs independently of the signature block, so a signed and encrypted message fills both
        // sections. A message that is neither leaves the header fields hidden.
        if (isEncrypted) {
            setMessagePropertiesVisibility(View.VISIBLE);
            stateView.setVisibility(View.VISIBLE);
            encryptionAlgorithmView.setText(getEncryptionAlgorithmName(decodeInfo.contentCipher));
            keyAgreementView.setText(getKeyAgreementName(decodeInfo.keyExchangeAlg));
        }

        // The error section is shown for any decode error and hidden otherwise. Its text comes
        // from MessageCryptoHelper using the error code and its description.
        if (MessageCryptoHelper.isError(decodeInfo.decodeError)) {
            signatureContainer.setVisibility(View.VISIBLE);
            signatureStatusView.setText(MessageCryptoHelper.getErrorMessage(this.getContext(), decodeInfo.decodeError, decodeInfo.decodeErrorDescription));
            if (MessageCryptoHelper.isSecureUnavailable(decodeInfo.decodeError)) {
                helpLink.setVisibility(View.VISIBLE);
            } else {
                helpLink.setVisibility(View.GONE);
            }
        } else {
            signatureContainer.setVisibility(View.GONE);
            helpLink.setVisibility(View.GONE);
        }
    }

    /**
     * Show the certificate details when selecting the option from
     * the options menu.
     */
    public void showCertificateDetails() {
        CertificateClickListener listener = new CertificateClickListener(true);
        listener.launchCertificateViewer();
    }
}
