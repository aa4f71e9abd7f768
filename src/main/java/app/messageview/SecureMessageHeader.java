/*
 * Shows the security status of one message: a signature icon, an encryption state view, an error
 * text and a learn-more link. Status arrives either through bind with decoded info or through two
 * cursor loaders. Both paths feed updateIcon and updateLabels, which read the shared fields
 * messageType, securityState and fromOther. setMessage must run before bind, because bind reads
 * the stored message's sender address.
 */
package app.messageview;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrobex.emailviews.secureemail.activity.ViewSecureEmailDetailsActivity;
import com.garrobex.emailviews.ui.browse.TopMessageHeader;
import com.garrobex.message.service.CategoryValue;
import com.garrobex.message.service.MessageValue;

import java.util.List;

import app.certificate.CertificateStatusMapper;
import app.intent2.IntentUtils;
import app.messageutil.MessageCryptoHelper;
import app.provider2.DecodedInfoContract;
import app.provider2.ReceivedMessagesContract;
import app.provider2.SmimeType;
import app.resources.IdsMain;
import app.resources.StatusIcons;
import app.resources.StringIds;
import app.security.ErrorCode;
import launch.SettingsLauncher;
import app.signing.MessageSecurity;
import app.signing.Operation;
import app.signing.VerifyResult;
import app.viewmodel.SecureEmailDecodeInfo;

public class SecureMessageHeader extends MessageRowView implements
        LoaderManager.LoaderCallbacks<Cursor> {
    private final TextView statusText;
    private final TextView learnMoreText;
    /**
     * -1 means no type has been loaded yet; onLoadFinished stores only the first type it receives
     * and ignores later ones.
     */
    private int messageType = -1;
    /**
     * Replaced by info.decodeError in bind; updateLabels reads it to decide whether the status and
     * learn-more texts are shown.
     */
    private int securityState = ErrorCode.SUCCESS.getCode();

    /**
     * Set only in bind; on the loader path chooseIcon uses the value from the last bind, or false
     * if bind has not run.
     */
    private boolean fromOther = false;
    private TopMessageHeader header;

    /**
     * Passes a null AttributeSet and looks up views under root rather than inflating its own; the
     * icon and state views must sit inside the top header.
     */
    public SecureMessageHeader(Context context, View root) {
        super(context, null);
        header = (TopMessageHeader) root.findViewById(IdsMain.topMessageHeader);
        iconView = (ImageView) header
                .findViewById(IdsMain.securityIcon);
        stateView = header.findViewById(IdsMain.encryptionIcon);
        statusText = (TextView) root.findViewById(IdsMain.statusText);
        learnMoreText = (TextView) root.findViewById(IdsMain.learnMoreText);
    }

    private Loader<Cursor> createSignatureLoader(Bundle args) {
        String messageId = args.getString("message_id");
        String[] projection = {"signature_status",
            "chain_status",
            "certificate_status",
            "encoding"};
        return new CursorLoader(getContext(), DecodedInfoContract.CONTENT_URI,
                projection, "message_id=?",
                new String[] {messageId}, null);
    }

    private Loader<Cursor> createTypeLoader(Bundle args) {
        String messageId = args.getString("message_id");
        String[] projection = {"message_type"};
        return new CursorLoader(getContext(),
                ReceivedMessagesContract.CONTENT_URI, projection,
                "message_id=?",
                new String[] {messageId}, null);
    }

    /**
     * A pending certificate gets its own icon; every status other than good or pending maps to the
     * bad icon.
     */
    private int iconForCertificate(int certStatus) {
        switch (CertificateStatusMapper.fromValue(certStatus)) {
        case CERTIFICATE_STATUS_GOOD:
            return StatusIcons.statusGood;
        case CERTIFICATE_STATUS_PENDING:
            return StatusIcons.statusPending;
        default:
            return StatusIcons.statusBad;
        }
    }

    /**
     * Only a chain status of exactly 1 gives the good icon; every other value gives bad.
     */
    private int iconForSignature(int chainStatus) {
        return chainStatus == 1 ? StatusIcons.statusGood : StatusIcons.statusBad;

    }

    private static boolean isSmimeType(int messageType) {
        return messageType == SmimeType.SMIME_ENCRYPTED.getCode()
                || messageType == SmimeType.SMIME_OPAQUE_SIGNED.getCode()
                || messageType == SmimeType.SMIME_RECEIPT.getCode();
    }

    private static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }

    private static int getIntColumn(Cursor c, String column) {
        return c.getInt(c.getColumnIndex(column));
    }

    /**
     * Each check runs only while the icon is still good, so the first failure sticks. Example:
     * certificate good and chain status 0 gives bad, and the signature status is never read.
     */
    private int chooseIcon(int signatureStatus, int chainStatus,
            int certificateStatus) {
        int icon = fromOther ? StatusIcons.statusBad : iconForCertificate(certificateStatus);
        int good = StatusIcons.statusGood;

        if (icon == good) {
            icon = iconForSignature(chainStatus);
            if (icon == good) {
                switch (VerifyResult.fromValue(signatureStatus)) {
                case VERIFY_SUCCESS:
                    break;
                default:
                    icon = StatusIcons.statusBad;
                    break;
                }
            }
        }

        return icon;
    }

    private void updateDescriptions(SecureEmailDecodeInfo info) {
        // Content descriptions change only for PGP encodings; for any other encoding the earlier
        // descriptions stay.
        if (MessageCryptoHelper.hasPgpFlag(info.encoding)) {
            String content = getContext().getResources().getString(StringIds.pgpSecurityDescription);
            iconView.setContentDescription(content);
            stateView.setContentDescription(content);
        }
    }

    private void updateLabels() {
        // Both texts need an S/MIME message type, so they stay hidden until loader 12 has supplied
        // one. They are re-evaluated whenever the type or securityState changes.
        setVisible(statusText, MessageCryptoHelper.isError(securityState) && isSmimeType(messageType));
        setVisible(learnMoreText, MessageCryptoHelper.isSecureUnavailable(securityState) && isSmimeType(messageType));
    }

    private void updateIcon(int signatureStatus, int chainStatus, int certificateStatus, int encoding) {
        iconView.setImageResource(chooseIcon(signatureStatus, chainStatus, certificateStatus));
        Operation primaryOp = MessageSecurity.fromCode(encoding).getOperation();
        // The image is always set, but the view is shown only when the encoding's primary
        // operation signs.
        setVisible(iconView, primaryOp == Operation.SIGN || primaryOp == Operation.SIGN_ENCRYPT);
    }

    @Override
    public void setMessage(final MessageValue message) {
        super.setMessage(message);

        // First guess from the message state's encrypt bit; bind later overrides it from the
        // decoded encoding.
        setVisible(stateView, MessageCryptoHelper.hasEncryptBit(message.getState()));

        // The listener captures this message, and each call replaces the listeners on the icon and
        // state views.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = view.getContext();
                final Intent intent = new Intent(context, ViewSecureEmailDetailsActivity.class);
                intent.putExtra("message", message);
                intent.putExtra("state", message.getState());
                context.startActivity(IntentUtils.addNewTaskFlag(context, intent));
            }
        };
        iconView.setOnClickListener(clickListener);
        stateView.setOnClickListener(clickListener);
        learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsLauncher.launchSettings(v.getContext());
            }
        });
    }

    /**
     * Requires setMessage first. The icon is updated only when the encoding carries the sign flag;
     * otherwise the previous icon stays.
     */
    public void bind(SecureEmailDecodeInfo info) {
        updateDescriptions(info);
        securityState = info.decodeError;

        if (MessageCryptoHelper.hasSignFlag(info.encoding)) {
            // A case-insensitive mismatch between sender and signer forces the bad icon in
            // chooseIcon; a null signedBy also counts as a mismatch.
            fromOther = !message.senderAddress.equalsIgnoreCase(info.signedBy);
            updateIcon(info.signatureStatus, info.chainStatus,
                    info.certificateStatus, info.encoding);

        }

        setVisible(stateView, MessageCryptoHelper.isEncrypted(info.encoding));
        // The text is only replaced on error; updateLabels hides statusText in the other cases.
        if (MessageCryptoHelper.isError(info.decodeError)) {
            String message = MessageCryptoHelper.getErrorMessage(getContext(), info.decodeError, info.decodeErrorDescription);
            statusText.setText(message);
        }
        updateLabels();
    }

    // Loader 11 reads the signature info, loader 12 reads the message type.
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int type = loader.getId();
        switch (type) {
        case 11: {
            // An empty cursor leaves everything unchanged, and only the first row is read.
            if (data != null && data.moveToFirst()) {
                updateIcon(getIntColumn(data, "signature_status"),
                        getIntColumn(data, "chain_status"),
                        getIntColumn(data, "certificate_status"),
                        getIntColumn(data, "encoding"));
            }
            break;
        }
        case 12: {
            if (data != null && data.moveToFirst() && messageType == -1) {
                messageType = getIntColumn(data, "message_type");
                updateLabels();
            }
            break;
        }
        default:
        }
    }

    /**
     * Nothing needs releasing here, because onLoadFinished copies the values out and keeps no
     * reference to the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle args) {
        // Both loaders need a "message_id" string in args, which is used as the selection
        // argument.
        switch (type) {
        case 11: {
            return createSignatureLoader(args);
        }
        case 12: {
            return createTypeLoader(args);
        }
        default:
            return null;
        }
    }

    public void setCategories(List<CategoryValue> categories) {
        header.setCategories(categories);
    }
}
