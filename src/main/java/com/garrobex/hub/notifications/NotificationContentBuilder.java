/*
 * Builds a notification's title, main text, expanded big-text style and sub-text from a
 * NotificationDetails, all inside the constructor. chooseTitle runs first and reports whether the
 * sender is empty, and that flag steers the other steps. chooseText must run before buildStyle and
 * chooseSubText because both read the text field it sets. Expired-snooze notifications take their
 * own branches: they get no style and may show the body as sub-text.
 */
package com.garrobex.hub.notifications;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.garrobex.hub.R;

class NotificationContentBuilder {
    /**
     * The string fields start empty, so a branch that assigns nothing leaves "" rather than null.
     */
    String title = "";
    String text = "";
    /**
     * Stays null for expired-snooze notifications, because buildStyle builds nothing for them.
     */
    androidx.core.app.NotificationCompat.Style style = null;
    String subText = "";

    NotificationContentBuilder(NotificationDetails details) {
        String sender = details.getSender();
        String subject = details.getSubject();
        String body = details.getBody();
        // The localized fallback shown when there is no subject; reading it needs
        // NotificationService's application context.
        String noSubject = NotificationService.getAppContext().getResources().getString(R.string.no_subject);

        boolean senderEmpty = chooseTitle(sender, subject, noSubject);
        chooseText(details, subject, body, noSubject, senderEmpty);
        buildStyle(details, body, senderEmpty);
        chooseSubText(details, body);
    }

    private void chooseText(NotificationDetails details, String subject, String body, String noSubject, boolean senderEmpty) {
        // With an empty sender the title already holds the subject or the fallback, so the text
        // shows the body instead; an empty body leaves text as "".
        if(senderEmpty) {
            if(!TextUtils.isEmpty(body)) {
                text = body;
            }
        } else {
            if(!TextUtils.isEmpty(subject)) {
                text = subject;
            } else if(!"vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(details.getNotificationMimeType())) {
                text = noSubject;
            } else {
                if (!TextUtils.isEmpty(body)) {
                    text = body;
                }
            }
        }

    }

    private void buildStyle(NotificationDetails details, String body, boolean senderEmpty) {
        if(!"vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(details.getNotificationMimeType())) {
            if(senderEmpty) {
                style = new androidx.core.app.NotificationCompat.BigTextStyle()
                        .bigText(text);
            } else {

                // Example: text "Lunch" and body "See you" give "Lunch\nSee you" with the first 5
                // characters bold; with an empty body the "%s" format ignores the extra argument
                // and the content is just "Lunch".
                String formatable = !TextUtils.isEmpty(body)
                        ? "%s\n%s"
                        : "%s";
                SpannableString content = new SpannableString(String.format(formatable, text, body));
                content.setSpan(new StyleSpan(Typeface.BOLD),
                        0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                style = new androidx.core.app.NotificationCompat.BigTextStyle().bigText(content);
            }
        }

    }

    private boolean chooseTitle(String sender, String subject, String noSubject) {
        boolean senderEmpty = TextUtils.isEmpty(sender);

        if(!senderEmpty) {
            title = sender;
        } else if(!TextUtils.isEmpty(subject)) {
            title = subject;
        } else {
            title = noSubject;
        }

        return senderEmpty;
    }

    private void chooseSubText(NotificationDetails details, String body) {

        String notifTitle = details.getTitle();
        if("vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(details.getNotificationMimeType())) {
            // The body becomes sub-text only if it differs from the main text, so it is not shown
            // twice; other notifications use the details' title when it is set.
            if(!TextUtils.isEmpty(body) && !text.equals(body)) {
                subText = body;
            }
        } else if(!TextUtils.isEmpty(notifTitle)) {
            subText = notifTitle;
        }
    }
}
