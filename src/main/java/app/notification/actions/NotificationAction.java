package app.notification.actions;

import android.content.Intent;

/**
 * Holder for one notification action's intents, texts, resource ids and flags. Setters are
 * package-private, so only code in this package fills it in. Code elsewhere can only read it.
 * Every field stays null, 0 or false until its setter is called.
 */
public class NotificationAction {
    private Intent launchIntent = null;
    private boolean enabled = false;

    private Intent viewIntent = null;
    private String label = null;
    /**
     * Android never assigns resource id 0 to a real resource, so 0 in the *Res fields means none
     * was set.
     */
    private int iconRes = 0;
    private int order = 0;
    private boolean sticky = false;

    private Intent replyIntent = null;
    private String description = null;
    private int textRes = 0;
    private int flags = 0;
    private boolean important = false;

    private Intent deleteIntent = null;
    private String subtitle = null;
    private int titleRes = 0;
    private int count = 0;
    private boolean silent = false;

    /**
     * Package-private, so instances are created only inside this package.
     */
    NotificationAction() {
    }

    void setImportant(boolean important) {
        this.important = important;
    }

    void setSilent(boolean silent) {
        this.silent = silent;
    }

    void setOrder(int order) {
        this.order = order;
    }

    void setFlags(int flags) {
        this.flags = flags;
    }

    void setCount(int count) {
        this.count = count;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getTextRes() {
        return this.textRes;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    public Intent getViewIntent() {
        return this.viewIntent;
    }

    public Intent getReplyIntent() {
        return this.replyIntent;
    }

    public Intent getDeleteIntent() {
        return this.deleteIntent;
    }

    public String getLabel() {
        return this.label;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public Intent getLaunchIntent() {
        return this.launchIntent;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSticky() {
        return this.sticky;
    }

    public boolean isImportant() {
        return this.important;
    }

    public boolean isSilent() {
        return this.silent;
    }

    void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    void setTextRes(int textRes) {
        this.textRes = textRes;
    }

    void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    void setViewIntent(Intent viewIntent) {
        this.viewIntent = viewIntent;
    }

    void setReplyIntent(Intent replyIntent) {
        this.replyIntent = replyIntent;
    }

    void setDeleteIntent(Intent deleteIntent) {
        this.deleteIntent = deleteIntent;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setSticky(boolean sticky) {
        this.sticky = sticky;
    }
}
