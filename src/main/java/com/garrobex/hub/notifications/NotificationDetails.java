/*
 * Holds everything needed to post one hub notification: message fields (sender, subject, body,
 * URIs, times), presentation (icons, colour, intents, action labels, group key, channel) and alert
 * behaviour (LED, sound, vibration, heads-up, urgency). The main constructors fill in the message
 * fields and choose an account-based channel and group. When given an alert URI under the
 * custom-notification provider, checkAlertUri looks up that rule, and applyCustomAlert overrides
 * the channel, level-1 grouping, urgency, LED, vibration and sound. loadAvatar builds the sender's
 * circular and square icons from a contact photo or a letter tile, and saveTo writes a subset of
 * the fields to a NotificationDataStore. Several methods read resources or providers through
 * NotificationService's application context.
 */
package com.garrobex.hub.notifications;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.bootstrap.CursorItemClassifier;
import app.log.Logger;
import app.provider.CustomNotificationContract;
import com.garrobex.analytics.provider.NotificationValue;
import com.garrobex.emailviews.ui.Dimens;
import com.garrobex.hub.R;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import app.avatar.LetterTileProvider;

import java.io.InputStream;

public class NotificationDetails {
    /**
     * -1 marks an id that no constructor has assigned; saveTo stores whatever value is present.
     */
    private int notificationId = -1;
    private boolean repost = false;

    private   boolean summary;
    private long postTime;

    private long   accountId    = 0L;
    private String title        = "";
    private long   receivedTime;

    /**
     * -1 means no separate entity account, and getEffectiveEntityAccountId then falls back to
     * accountId.
     */
    private long   entityAccountId     = -1L;
    private String messageUri          = "";
    private long     serverTime          = 0L;
    private String   senderUri;
    private String   sender             = "";
    private String   senderEmail        = "";
    private String   subject            = "";
    private String   body               = "";
    private long     messageState       = 0L;
    /**
     * Defaults for constructors that take no types; the private constructor keeps the notification
     * default when passed null but always overwrites mimeType.
     */
    private String   mimeType           = "vnd.android.cursor.item/vnd.bb.email-message";
    private String   notificationMimeType = "vnd.android.cursor.item/vnd.bb.notification-email-message";
    private String   groupKey;
    private boolean  tapAsService;
    private boolean  secondaryAsService;
    private int      deleteIconRes;
    private int      secondaryIconRes;
    private boolean  actionAsService;
    private boolean  deleteAsService;
    private boolean  level1;
    /**
     * defaultAlert decides whether to alert unless customAlertShown is set, in which case
     * customAlert decides (see shouldAlert).
     */
    private boolean  defaultAlert        = true;
    private boolean  customAlert;
    private String   channelName;
    private boolean  customAlertShown    = false;
    /**
     * Opaque grey in ARGB, used until setColor replaces it.
     */
    private int      color               = 0xff888888;
    private Intent   tapIntent;
    private Intent   actionIntent;
    private String   actionLabel;
    private Intent   secondaryIntent;
    private String   secondaryLabel;
    private String  ticker;
    private boolean headsUp      = false;
    private boolean urgent       = false;
    private boolean hubOwned     = true;
    private boolean shown        = false;

    private Bitmap circleIcon;
    private Bitmap sourceIcon;

    private int actionIconRes;

    private Intent  deleteIntent;
    private boolean hasCustomLed = false;
    /**
     * Stays -1 until a custom rule or setLedColor supplies a colour; hasCustomLed tells whether it
     * applies.
     */
    private int     ledColor     = -1;

    private boolean hasCustomSound;
    private Uri     sound;

    private boolean vibrate;
    /**
     * With these defaults a vibrating notification gives 2 pulses of 1000 ms on and 500 ms off.
     */
    private int     vibrationCount  = 2;
    private long    vibrateOnMs     = 1000;
    private long    vibrateOffMs    = 500;

    NotificationDetails() {}

    // Single unread list
    public NotificationDetails(int notificationId, long accountId, String messageUri) {
        this.notificationId = notificationId;
        this.accountId = accountId;
        this.messageUri = messageUri;
        // Only this constructor clears hubOwned; every other path keeps true, and saveTo stores it
        // as is_hub_owned.
        hubOwned = false;
    }

    /**
     * Sets only subject and sender, so channelName and groupKey stay null and notificationId stays
     * -1.
     */
    public NotificationDetails(String subject, String sender) {
        this.subject = subject;
        this.sender = sender;
    }

    private NotificationDetails( int notificationId, long accountId, long entityAccountId,
            String messageUri, long serverTime, String senderUri, String sender,
            String senderEmail, String subject,
            String body, String mimeType, String notificationMimeType, long messageState) {

        this.notificationId = notificationId;
        this.accountId = accountId;
        // Reads accountId, so that field must be assigned first; applyCustomAlert may later
        // replace this channel.
        this.channelName = NotificationChannelHelper.getChannelId(NotificationService.getAppContext(),
                this.accountId, 2);
        this.entityAccountId = entityAccountId;

        groupKey = String.valueOf(accountId); // Defaults to account grouping

        this.messageUri = messageUri;
        this.serverTime = serverTime;
        this.messageState = messageState;
        this.senderUri = senderUri;
        this.sender = sender;
        this.senderEmail = senderEmail;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
        // A null notification MIME type keeps the email-message default, while mimeType is stored
        // as given, even if null.
        if (notificationMimeType != null) {
            this.notificationMimeType = notificationMimeType;
        }
    }

    public NotificationDetails(int notificationId, long accountId, long entityAccountId, String messageUri,
                               long serverTime, String senderUri, String sender, String senderEmail,
                               String subject, String body, String mimeType,
                               String notificationMimeType, String alertUri, long messageState) {
        this(notificationId, accountId, entityAccountId, messageUri, serverTime, senderUri, sender,
                senderEmail, subject, body, mimeType, notificationMimeType, messageState);
        // Runs after all fields are set because a matching rule overwrites channelName, groupKey
        // and the alert fields.
        checkAlertUri(alertUri);
    }

    public NotificationDetails( int notificationId, long accountId, long entityAccountId,
                               boolean level1, String messageUri, long serverTime, String senderUri,
                               String sender, String senderEmail, String subject,
                               String body, String mimeType,
                               String notificationMimeType, long messageState) {
        this(notificationId, accountId, entityAccountId, messageUri, serverTime, senderUri, sender,
                senderEmail, subject, body, mimeType, notificationMimeType, messageState);
        this.level1 = level1;
    }

    public NotificationDetails( int notificationId, long accountId, long entityAccountId,
                                boolean level1, String messageUri, long serverTime, String senderUri,
                                String sender, String subject, String body, String mimeType,
                                String notificationMimeType, long messageState) {
        // Passes a null sender email, so loadAvatar skips the contact lookup and draws a letter
        // tile with an empty email.
        this(notificationId, accountId, entityAccountId, level1, messageUri, serverTime,
                senderUri, sender, null, subject, body, mimeType, notificationMimeType, messageState);
    }

    void checkAlertUri(String alertUri) {
        // Only URIs that start with the custom-notification content URI are looked up; null or any
        // other URI leaves customAlertShown false and the default alert in effect.
        if (alertUri != null && alertUri.startsWith(CustomNotificationContract.customNotificationUri.toString())) {
            Logger.info("NOTIF", "Got alert URI: " + alertUri);
            // The id is everything after the base URI plus one separator character; for example,
            // base URI B and alert URI B + "/42" give "42".
            String notificationId = alertUri.substring(
                    alertUri.lastIndexOf(CustomNotificationContract.customNotificationUri.toString()) +
                            CustomNotificationContract.customNotificationUri.toString().length() + 1);
            NotificationValue notification = queryNotification(notificationId);
            if (notification != null) {
                applyCustomAlert(notification);
            } else {
                customAlertShown = false;
            }
        } else {
            customAlertShown = false;
        }
    }

    private NotificationValue queryNotification(String notificationId) {
        Context context = NotificationService.getAppContext();

        ContentResolver contentResolver = context.getContentResolver();
        // Selects the row whose _id equals the parsed id and uses only the first row returned.
        Cursor c = contentResolver.query(
                CustomNotificationContract.customNotificationUri,
                CustomNotificationContract.columns,
                String.format("%s = ?", BaseColumns._ID),
                new String[]{notificationId},
                null);

        NotificationValue notification = null;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    notification = new NotificationValue(c);
                }
            } finally {
                // The cursor is closed in finally, even when building NotificationValue throws.
                c.close();
            }
        } else {
            Logger.info("NOTIF", "failed to retrieve notification details");
        }

        return notification;
    }

    /**
     * Asks the contacts email filter for the first matching photo_uri; an empty email, a null
     * cursor or no match all return null.
     */
    private String queryPhotoUri(String senderEmail) {
        String photoUri = null;

        if (!TextUtils.isEmpty(senderEmail)) {
            ContentResolver contentResolver = NotificationService.getAppContext().getContentResolver();
            final String str = "photo_uri";
            try (Cursor cursor = contentResolver.query(Uri.withAppendedPath(
                    ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(senderEmail)),
                    new String[]{str}, "photo_uri IS NOT NULL", null, null)
            ) {
                if (cursor != null && cursor.moveToNext()) {
                    photoUri = cursor.getString(cursor.getColumnIndex(str));
                }
            }
        }
        return photoUri;
    }

    /**
     * Sets customAlertShown even for a disabled rule, so shouldAlert then returns value.enabled
     * and a disabled rule suppresses the alert. The channel switches to the rule's channel and is
     * refreshed from the rule before the enabled check.
     */
    private void applyCustomAlert(NotificationValue value) {
        Logger.info("NOTIF", "Got a custom alert");
        customAlertShown = true;

        Context context = NotificationService.getAppContext();

        channelName = NotificationChannelHelper.getCustomAlertChannelId(context, value.ruleId, 2);
        NotificationChannelHelper.updateCustomAlertChannel(context, channelName, value);

        customAlert = value.enabled;

        if (customAlert) {

            // With the classifier enabled, only level-one rules set level1 and the "LEVEL-1"
            // group, and they become urgent only if also intrusive. Otherwise an intrusive rule
            // makes the notification urgent and clears level1.
            if (CursorItemClassifier.isEnabled()) {
                if (value.isLevelOne) {
                    level1 = true;
                    groupKey = "LEVEL-1";
                    if(value.intrusive) {
                        urgent = true;
                    }
                }
            } else if (value.intrusive) {
                urgent = true;
                level1 = false;
            }

            // headsUp is always overwritten, false when the rule's value is 0. LED, vibration and
            // sound change only when the rule sets them.
            headsUp = value.headsUp != 0;

            if (value.ledColor != 0) {
                ledColor = value.ledColor;
                hasCustomLed = true;
            }

            if(value.vibrate > 0) {
                // For example, a rule vibrate value of 3 makes getVibratePattern produce three
                // on/off pairs.
                vibrationCount = value.vibrate;
                vibrate = true;
            }
            if (value.notificationUri != null && !value.notificationUri.isEmpty()) {
                sound = Uri.parse(value.notificationUri);
                hasCustomSound= true;
            }
        }
    }

    /**
     * Returns the stored next id and saves one more; for example, "7" returns 7 and stores "8",
     * and a null or empty store starts at 1. A non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    static int nextCounter(NotificationDataStore dataStore) {
        String next = dataStore.getNextId();
        if (next == null || "".equals(next)) {
            next = "1";
        }

        int n = Integer.valueOf(next);
        dataStore.saveNextId(String.valueOf(n + 1));
        return n;
    }

    int getMaxDisplayMs() {
        return 2750;
    }

    int getMinDisplayMs() {
        return 250;
    }

    /**
     * Output is a square whose side is the shorter source dimension; for example, 400x300 gives a
     * 300x300 bitmap with x = 50. A black circle is drawn first, then the source is drawn with
     * SRC_IN, so only pixels inside the circle keep the source's colour. Null input returns null.
     */
    private static Bitmap toCircle(Bitmap source) {
        if (null == source) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int x = 0;
        int y = 0;

        if (w >= h) {
            x = (w / 2) - (h / 2);
            w = h;
        } else {
            y = (h / 2) - (w / 2);
        }
        Bitmap output = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        canvas.drawCircle(w / 2, w / 2, w / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, x, y, paint);

        return output;
    }

    private void setSourceIcon(Bitmap icon) {
        sourceIcon = icon;
    }

    Bitmap getCircleIcon() {
        return circleIcon;
    }

    int getLedColor() {
        return ledColor;
    }

    String getMessageUri() {
        return messageUri;
    }

    public long getMessageState() {
        return messageState;
    }

    /**
     * Only an expired-snooze summary reports its notification MIME type; every other case reports
     * the message mimeType.
     */
    String getEffectiveMimeType() {
        String mime = getNotificationMimeType();
        if (isSummary() && "vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(mime)) {
            return mime;
        }
        return getMimeType();
    }

    void setRepost(boolean r) {
        repost = r;
    }

    void setReceivedTime(long l) {
        receivedTime = l;
    }

    void setPostTime(long l) {
        postTime = l;
    }

    void setLedColor(int c) {
        ledColor = c;
    }

    void setSummary(boolean s) {
        summary = s;
    }

    void setGroupKey(String key) {
        groupKey = key;
    }

    void setActionIconRes(int p) {
        actionIconRes = p;
    }

    void setSecondaryIconRes(int p) {
        secondaryIconRes = p;
    }

    void setDeleteIconRes(int p) {
        deleteIconRes = p;
    }

    void setHeadsUp(boolean h) {
        headsUp = h;
    }

    void setCircleIcon(Bitmap b) {
        circleIcon = b;
    }

    void setLevel1(boolean l) {
        level1 = l;
    }

    void setTapAsService(boolean o) {
        tapAsService = o;
    }

    void setSecondaryAsService(boolean o) {
        secondaryAsService = o;
    }

    void setDeleteAsService(boolean o) {
        deleteAsService = o;
    }

    void setActionAsService(boolean o) {
        actionAsService = o;
    }

    void setTapIntent(Intent intent) {
        tapIntent = intent;
    }

    void setActionIntent(Intent intent) {
        actionIntent = intent;
    }

    void setActionLabel(String label) {
        actionLabel = label;
    }

    void setSecondaryIntent(Intent intent) {
        secondaryIntent = intent;
    }

    void setSecondaryLabel(String label) {
        secondaryLabel = label;
    }

    void setTicker(String label) {
        ticker = label;
    }

    void setDeleteIntent(Intent i) {
        deleteIntent = i;
    }

    void setHasCustomLed(boolean b) {
        hasCustomLed = b;
    }

    void setSound(Uri u) {
        sound = u;
    }

    void setHasCustomSound(boolean b) {
        hasCustomSound = b;
    }

    void setVibrate(boolean v) {
        vibrate = v;
    }

    void setVibrationCount(int c) {
        vibrationCount = c;
    }

    void setDefaultAlert(boolean a) {
        defaultAlert = a;
    }

    String getNotificationMimeType() {
        return notificationMimeType;
    }

    String getMimeType() {
        return mimeType;
    }

    long getServerTime() {
        return serverTime;
    }

    int getIconResource() {
        int icon;
        // Precedence is expired snooze, then summary, then level 1, then the plain mail icon.
        if ("vnd.bb.notification/vnd.bb.notification-expired-snooze".equals(notificationMimeType)) {
            icon =  R.drawable.ic_snooze_white_24dp;
        } else if(isSummary()) {
            icon = R.drawable.ic_notification_multimessage_white_24dp;
        } else if (level1) {
            icon = R.drawable.ic_level1_notifications_white_24dp;
        } else {
            icon = R.drawable.ic_mail_white_24dp;
        }
        return icon;
    }

    Intent getDeleteIntent() {
        return deleteIntent;
    }

    Uri getSound() {
        return sound;
    }

    // Leading pause, then on/off pairs repeated vibrationCount times
    long[] getVibratePattern() {
        if (vibrate && vibrationCount > 0) {
            // Length is count * 2 + 1. With the defaults and vibrate on, the pattern is [500,
            // 1000, 500, 1000, 500]; each loop pass fills two slots and ends exactly at the last
            // index. When vibrate is off or the count is 0 or less, {0, 0} is returned.
            long[] pattern = new long[getVibrationCount() * 2 + 1];
            pattern[0] = getVibrateOffMs();
            int i = 1;
            while (i <= getVibrationCount() * 2) {
                pattern[i++] = getVibrateOnMs();
                pattern[i++] = getVibrateOffMs();
            }
            return pattern;
        }
        return new long[]{0, 0};
    }

    boolean isHubOwned() {
        return hubOwned;
    }

    int getColor() {
        return color;
    }

    boolean isCustomLed() {
        return hasCustomLed;
    }

    public long getAccountId() {
        return accountId;
    }

    int getDeleteIconRes() {
        return deleteIconRes;
    }
    boolean isDeleteAsService() {
        return deleteAsService;
    }

    boolean isActionAsService() {
        return actionAsService;
    }

    boolean isSecondaryAsService() {
        return secondaryAsService;
    }

    Intent getActionIntent() {
        return actionIntent;
    }

    String getActionLabel() {
        return actionLabel;
    }

    Intent getSecondaryIntent() {
        return secondaryIntent;
    }

    String getSecondaryLabel() {
        return secondaryLabel;
    }

    String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // The snooze marker title is replaced by a localized string resource; any other value,
        // including null, is stored as given.
        if ("com.garrobex.notification.snooze".equals(title)) {
            Context c = NotificationService.getAppContext();
            this.title = c.getResources().getString(R.string.blackberry_hub);
        } else {
            this.title = title;
        }
    }

    int getActionIconRes() {
        return actionIconRes;
    }

    int getSecondaryIconRes() {
        return secondaryIconRes;
    }

    Intent getTapIntent() {
        return tapIntent;
    }

    String getGroupKey() {
        return groupKey;
    }

    boolean isTapAsService() {
        return tapAsService;
    }

    String getSender() {
        return sender;
    }

    void setBody(String body) {
        this.body = body;
    }

    String getSubject() {
        return subject;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    String getBody() {
        return body;
    }

    String getChannelName() {
        return channelName;
    }

    long getEffectiveEntityAccountId() {
        // -1 is the "unset" marker from the field default, so the plain account id is used
        // instead.
        return entityAccountId == -1L ? accountId : entityAccountId;
    }

    boolean isShown() {
        return shown;
    }

    boolean isHeadsUp() {
        return headsUp;
    }

    boolean isUrgent() {
        return urgent;
    }

    public int getNotificationId() {
        return notificationId;
    }

    boolean isLevel1() {
        return level1;
    }

    boolean isSummary() {
        return summary;
    }

    boolean isCustomSoundSet() {
        return hasCustomSound;
    }

    boolean isVibrate() {
        return vibrate;
    }

    int getVibrationCount() {
        return vibrationCount;
    }

    long getVibrateOnMs() {
        return vibrateOnMs;
    }

    /**
     * The int argument is widened into the long field; the same applies to setVibrateOffMs.
     */
    void setVibrateOnMs(int vibrateOnMs) {
        this.vibrateOnMs = vibrateOnMs;
    }

    long getVibrateOffMs() {
        return vibrateOffMs;
    }

    void setVibrateOffMs(int vibrateOffMs) {
        this.vibrateOffMs = vibrateOffMs;
    }

    public void setColor(int color) {
        this.color = color;
    }

    boolean shouldAlert() {
        // A matched custom rule decides through customAlert; otherwise defaultAlert, which starts
        // true, decides.
        return customAlertShown ? customAlert : defaultAlert;
    }

    boolean isCustomAlertShown() {
        return customAlertShown;
    }

    void markShown() {
        shown = true;
    }

    boolean isRepost() {
        return repost;
    }

    Bitmap getSourceIcon() {
        return sourceIcon;
    }

    String getSenderEmail() {
        return senderEmail;
    }

    /**
     * A contact photo is tried first, scaled to 400x400 without filtering. A null stream or any
     * exception while opening or decoding, such as a null decoded bitmap, clears photoUri so the
     * letter tile is used instead.
     */
    void loadAvatar() {
        Bitmap img = null;
        String sender = getSender();
        String photoUri = null;
        String senderEmail = getSenderEmail();

        Context context = NotificationService.getAppContext();

        if(!TextUtils.isEmpty(senderEmail)) {
            photoUri = queryPhotoUri(senderEmail);
        }

        if(null != photoUri) {
            try (InputStream stream = context.getContentResolver().openInputStream(
                    Uri.parse(photoUri))) {
                if (stream == null) {
                    photoUri = null;
                    img = null;
                } else {
                    img = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(stream), 400, 400, false);
                }
            } catch (Exception e) {
                photoUri = null;
                img = null;
            }
        }

        if (photoUri == null) {
            // The tile is drawn from the sender name, with a null email replaced by "".
            img = new LetterTileProvider(context).createLetterBitmap(
                    new Dimens(400, 400, 1f), sender, senderEmail == null ? "" : senderEmail);
        }

        // circleIcon gets the circular crop and sourceIcon keeps the square 400x400 image; if no
        // image was produced, both keep their previous values.
        if(null != img) {
            setCircleIcon(toCircle(img));
            setSourceIcon(img);
        }
    }

    void saveTo(NotificationDataStore dataStore) {
        // A null store is logged and nothing is written.
        if (dataStore == null) {
            Logger.error("NOTIF", "NULL dataStore, cannot save Notification.");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("notification_id", notificationId);
        // The tag is always stored as empty. This method writes no intents, icons, title, channel
        // or alert settings, so those are not written back to the store.
        cv.put("notification_tag", "");
        cv.put("repost_flag", repost);
        cv.put("level1_flag", level1);
        cv.put("headsup_flag", headsUp);
        cv.put("summary_flag", summary);
        cv.put("group_key", groupKey);
        cv.put("account_id", accountId);
        cv.put("message_uri", messageUri);
        cv.put("mime_type", mimeType);
        cv.put("server_time", serverTime);
        cv.put("received_time", receivedTime);
        cv.put("post_time", postTime);
        cv.put("message_state", messageState);
        cv.put("sender_uri", senderUri);
        cv.put("sender",sender);
        cv.put("sender_email", senderEmail);
        cv.put("subject", subject);
        cv.put("body", body);
        cv.put("notification_mime_type", notificationMimeType);
        cv.put("entity_account_id", entityAccountId);
        cv.put("is_hub_owned", hubOwned);

        dataStore.saveNotification(cv, notificationId);
    }
}
