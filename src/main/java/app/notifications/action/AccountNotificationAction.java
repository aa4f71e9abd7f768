/*
 * Holds the message fields shared by notification actions tied to one account and one message, and
 * answers the NotificationAction getters from them. Building the notification is left to each
 * subclass. Every field is final and set once in the constructor. The constructors are
 * package-private, so only classes in this package can extend it.
 */
package app.notifications.action;

public abstract class AccountNotificationAction extends BaseNotificationAction implements NotificationAction {

    private final String messageUri;
    private final String fromText;
    private final String subjectText;
    private final String bodyText;
    private final long serverTime;
    /**
     * Returned by getAccountId, which also fulfils NotificationAction.getAccountId.
     */
    private final long accountId;
    private final String mimeType;
    private final boolean flag;

    /**
     * Chains to the full constructor with flag set to true; PostNotification and PostSnooze use
     * this form.
     */
    AccountNotificationAction(final String tag, final long accountId, final String messageUri,
                              final String fromText, final String subjectText,
                              final String bodyText, final String mimeType, final long serverTime) {
        this(tag, accountId, messageUri, fromText, subjectText, bodyText, mimeType, serverTime, true);
    }

    AccountNotificationAction(final String tag, final long accountId, final String messageUri,
                              final String fromText, final String subjectText,
                              final String bodyText, final String mimeType, final long serverTime,
                              final boolean flag) {
        super(tag);
        this.accountId = accountId;
        this.messageUri = messageUri;
        this.fromText = fromText;
        this.subjectText = subjectText;
        this.bodyText = bodyText;
        this.mimeType = mimeType;
        this.serverTime = serverTime;
        this.flag = flag;
    }

    @Override
    public String getMessageUri() {
        return messageUri;
    }

    @Override
    public long getServerTime() {
        return serverTime;
    }

    /**
     * By default this is the account id, but subclasses may override it; PostSnooze returns the
     * entity account id it was given instead.
     */
    @Override
    public long getEntityAccountId() {
        // Delegates to getAccountId, so an override of getAccountId also changes this default.
        return getAccountId();
    }

    public long getAccountId() {
        return accountId;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public String getFromText() {
        return fromText;
    }

    public String getSubjectText() {
        return subjectText;
    }

    public String getBodyText() {
        return bodyText;
    }

}
