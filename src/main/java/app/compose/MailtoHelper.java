package app.compose;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.message.service.AccountValue;

import java.util.Locale;

import timing.LoadTimer;

/**
 * This utility class provides methods to open a Mailto uri and a method to measure the height of a View
 */
public class MailtoHelper {

    /**
     * Shared load timer named "ConvLoadTimer".
     */
    public static final LoadTimer loadTimer = new LoadTimer(false).withName("ConvLoadTimer");

    /**
     * Open the mail client with a new email created based on the contents of the mailto address. If the Uri is not mailto no action will be taken.
     *
     * @param uri the URI to attempt to parse out contents from a compose new mail action
     * @param fromAddress the account to compose from
     * @return true if the uri was a mailto uri and compose was started
     */
    public static boolean openMailto(final Context context, final Uri uri, AccountValue fromAddress) {
        // The scheme is lowercased only for this comparison, so "MAILTO:" also matches; compose
        // still receives the uri exactly as passed in.
        final Uri normalizedUri = normalizeScheme(uri);
        final String scheme = normalizedUri.getScheme();
        if (TextUtils.equals("mailto", scheme)) {
            ComposeActivity.startNewCompose(context, fromAddress, uri);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the same instance when the scheme is null or already lower case. Locale.US keeps the
     * lowercasing independent of the device locale, such as Turkish dotted and dotless i.
     */
    public static Uri normalizeScheme(final Uri uri) {
        final String scheme = uri.getScheme();
        if (scheme == null) {
            return uri;
        }
        final String lower = scheme.toLowerCase(Locale.US);
        // Only change the scheme if it's not already all lower case.
        if (scheme.equals(lower)) {
            return uri;
        }
        return uri.buildUpon().scheme(lower).build();
    }

    /**
     * Helper to measure the height of a view when it is assigned to a particular parent.
     *
     * @param v the view to measure
     * @param parent the parent view for the view
     * @return the measured height of the view
     */
    public static int measureHeight(final View v, final ViewGroup parent) {
        int width_pad = 0;
        final ViewGroup.LayoutParams params = v.getLayoutParams();
        // Margins only count when the layout params carry them; otherwise the view is measured as
        // if it had no margins.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            width_pad = margins.leftMargin + margins.rightMargin;
        }
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // The child is forced to the parent's width minus the parent's padding and its own
        // margins. For example, width 1080 with padding 16+16 and margins 8+8 gives exactly 1032.
        // Before layout the parent width is 0, so the result is clamped to 0.
        final int childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec, parent.getPaddingLeft() + parent.getPaddingRight() + width_pad, ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is unspecified, so the view reports the full height it wants at that width.
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        v.measure(childWidthMeasureSpec, heightMeasureSpec);
        return v.getMeasuredHeight();
    }
}
