package app.notification.actions;

import android.content.Intent;

/**
 * Holder for one notification action's intents, texts, resource ids and flags. Setters are
 * package-private, so only code in this package fills it in. Code elsewhere can only read it.
 * Every field stays null, 0 or false until its setter is called.
 */
public class NotificationAction {
    private Intent launchIntent = null;
    private boolean launchAsService = false;

    private Intent viewIntent = null;
    private String viewLabel = null;
    /**
     * Android never assigns resource id 0 to a real resource, so 0 in the *Res fields means none
     * was set.
     */
    private int viewIconRes = 0;
    private int viewWearIconRes = 0;
    private boolean viewAsService = false;

    private Intent replyIntent = null;
    private String replyLabel = null;
    private int replyIconRes = 0;
    private int replyWearIconRes = 0;
    private boolean replyAsService = false;

    private Intent deleteIntent = null;
    private String deleteLabel = null;
    private int deleteIconRes = 0;
    private int deleteWearIconRes = 0;
    private boolean deleteAsService = false;

    /**
     * Package-private, so instances are created only inside this package.
     */
    NotificationAction() {
    }

    void setReplyAsService(boolean replyAsService) {
        this.replyAsService = replyAsService;
    }

    void setDeleteAsService(boolean deleteAsService) {
        this.deleteAsService = deleteAsService;
    }

    void setViewWearIconRes(int viewWearIconRes) {
        this.viewWearIconRes = viewWearIconRes;
    }

    void setReplyWearIconRes(int replyWearIconRes) {
        this.replyWearIconRes = replyWearIconRes;
    }

    void setDeleteWearIconRes(int deleteWearIconRes) {
        this.deleteWearIconRes = deleteWearIconRes;
    }

    public int getViewIconRes() {
        return this.viewIconRes;
    }

    public int getReplyIconRes() {
        return this.replyIconRes;
    }

    public int getDeleteIconRes() {
        return this.deleteIconRes;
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

    public String getViewLabel() {
        return this.viewLabel;
    }

    public String getReplyLabel() {
        return this.replyLabel;
    }

    public String getDeleteLabel() {
        return this.deleteLabel;
    }

    public Intent getLaunchIntent() {
        return this.launchIntent;
    }

    public boolean isLaunchAsService() {
        return this.launchAsService;
    }

    public boolean isViewAsService() {
        return this.viewAsService;
    }

    public boolean isReplyAsService() {
        return this.replyAsService;
    }

    public boolean isDeleteAsService() {
        return this.deleteAsService;
    }

    void setViewIconRes(int viewIconRes) {
        this.viewIconRes = viewIconRes;
    }

    void setReplyIconRes(int replyIconRes) {
        this.replyIconRes = replyIconRes;
    }

    void setDeleteIconRes(int deleteIconRes) {
        this.deleteIconRes = deleteIconRes;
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

    void setViewLabel(String viewLabel) {
        this.viewLabel = viewLabel;
    }

    void setReplyLabel(String replyLabel) {
        this.replyLabel = replyLabel;
    }

    void setDeleteLabel(String deleteLabel) {
        this.deleteLabel = deleteLabel;
    }

    void setLaunchIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    void setLaunchAsService(boolean launchAsService) {
        this.launchAsService = launchAsService;
    }

    void setViewAsService(boolean viewAsService) {
        this.viewAsService = viewAsService;
    }
}
