package app.format;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;

import com.garrobex.hub.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Text helpers for message fields.
 */
public final class MessageFormatter {

    private MessageFormatter() {
    }

    /**
     * Removes the reply and forward prefixes ("Re:", "Fwd:", ...) from the start of a subject, as
     * often as they repeat ("Re: Fwd: hello" gives "hello"), ignoring case and surrounding spaces.
     */
    public static String removeSubjectPrefixes(String subject, String... prefixes) {
        String result = subject.trim();
        boolean removed = true;
        while (removed) {
            removed = false;
            for (String prefix : prefixes) {
                if (!prefix.isEmpty() && result.regionMatches(true, 0, prefix, 0, prefix.length())) {
                    result = result.substring(prefix.length()).trim();
                    removed = true;
                }
            }
        }
        return result;
    }

    /**
     * The subject of a response: "RE: " before it for a reply (0) or reply all (1), "FW: " for a
     * forward (2), unless it already starts with that prefix; other types keep it as it is.
     */
    public static String formatSubject(Resources resources, String subject, int type) {
        String prefix;
        if (type == 0 || type == 1) {
            prefix = resources.getString(R.string.reply_subject_label);
        } else if (type == 2) {
            prefix = resources.getString(R.string.forward_subject_label);
        } else {
            return subject;
        }
        String original = subject == null ? "" : subject.trim();
        return original.regionMatches(true, 0, prefix, 0, prefix.length()) ? original : prefix + " " + original;
    }

    public static boolean isWebAddress(String text) {
        return !TextUtils.isEmpty(text) && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    public static String htmlEncode(String text) {
        return TextUtils.htmlEncode(text);
    }

    /**
     * The link fields (cl_text, cl_web_address) of the JSON object a body script returns.
     */
    public static Bundle parseLinkBundle(String json) {
        Bundle bundle = new Bundle();
        try {
            JSONObject object = new JSONObject(json);
            bundle.putString("cl_text", object.optString("cl_text", null));
            bundle.putString("cl_web_address", object.isNull("cl_web_address") ? null : object.optString("cl_web_address"));
        } catch (JSONException | NullPointerException e) {
            bundle.putString("cl_text", null);
        }
        return bundle;
    }

    /**
     * The order after the last item of the menu.
     */
    public static int nextMenuOrder(Menu menu) {
        int order = 0;
        for (int i = 0; i < menu.size(); i++) {
            order = Math.max(order, menu.getItem(i).getOrder() + 1);
        }
        return order;
    }
}
