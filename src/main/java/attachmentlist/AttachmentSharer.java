/*
 * Builds share intents for message attachments or raw URIs and launches every one through the
 * given profile. The public entry points fill three shared fields: the URI list, the set of
 * distinct MIME types, and a single type derived from that set. A path is then picked: a plain
 * intent to one activity of this package, the system chooser over a plain intent, or a chooser
 * built from explicit intents for each activity that accepts every MIME type. Each share call
 * overwrites the fields left by the one before, and every launch casts the Context to an Activity.
 */
package attachmentlist;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.hub.R;
import com.garrobex.hub.ui.hubattachment.HubAttachmentShareActivity;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.google.common.collect.Sets;

import app.attachment.AttachmentValue;
import app.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class AttachmentSharer {
    private final String logTag = "HubAttachmentSharer";

    private Context context;
    private ProfileValue profile;
    /**
     * Decides two things: whether a share with one MIME type may use the plain system chooser, and
     * whether this package's activities stay in the filtered target list.
     */
    private boolean allowOwnPackage;

    /**
     * Class name of the system activity that forwards a shared intent to the other profile.
     */
    private final String forwardClassName = "com.android.internal.app" +
            ".ForwardIntentToManagedProfile";

    /**
     * Wildcard type used when the items have more than one MIME type, or when no types were given.
     */
    private final String anyMimeType = "*/*";

    /**
     * Shared state filled by setAttachments or shareUris and read by every share path; all three
     * are null until the first share call.
     */
    Set<String> mimeTypes = null;
    ArrayList<Uri> uris = null;
    String mimeType;


    public AttachmentSharer(Context c, ProfileValue p, boolean includeOwnPackage) {
        context = c;
        profile = p;
        allowOwnPackage = includeOwnPackage;
    }

    /**
     * ACTION_SEND for exactly one URI and ACTION_SEND_MULTIPLE for any other count; null while no
     * URI list has been set.
     */
    private String getShareAction() {
        String action = null;

        if (uris != null) {
            action = uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;
        }

        return action;
    }

    private void setAttachments(ArrayList<MessageAttachmentValue> intentAttachments) {
        // On null input it logs and keeps the fields from any earlier call; on a first call they
        // stay null, so validateAndShare then stops the share.
        if (intentAttachments == null) {
            Logger.error(logTag, "Unexpected NULL in setIntentDetails");
            return;
        }

        mimeTypes = new HashSet<String>();
        uris = new ArrayList<Uri>();

        // Both branches give the same result: one URI per attachment, and each MIME type once
        // because the set drops duplicates.
        if (intentAttachments.size() == 1) {
            AttachmentValue firstAttachment = intentAttachments.get(0);
            mimeTypes.add(firstAttachment.mimeType);
            uris.add(Uri.parse(firstAttachment.uri));
        } else {
            for (AttachmentValue attachmentValue : intentAttachments) {
                mimeTypes.add(attachmentValue.mimeType);
                uris.add(Uri.parse(attachmentValue.uri));
            }
        }

        updateMimeType();
    }

    private void updateMimeType() {
        if (mimeTypes.size() == 1) {
            mimeType = (String)mimeTypes.toArray()[0];
        } else {
            mimeType = anyMimeType;
        }
    }

    /** Validate input parameters, then share. */
    private void validateAndShare() {

        // Rejects missing or empty state before anything is launched.
        if ((mimeType == null) || (mimeTypes == null) || (uris == null)) {
            Logger.error(logTag, "share: incorrect EXTRAS parameters found %s %s %s", mimeType, mimeTypes, uris);
            return;
        } else {
            if ((mimeTypes.size() == 0) || (uris.size() == 0)) {
                Logger.error(logTag, "share: incorrect EXTRAS parameters found %s %s %s", mimeType, mimeTypes, uris);
                return;
            }
        }

        // With allowOwnPackage and at most one MIME type, the system chooser over a plain intent
        // is used; otherwise, for example with two image types or with allowOwnPackage false, a
        // chooser is built from explicit intents so the target list can be filtered.
        if (allowOwnPackage && (mimeTypes.size() <= 1)) {
            shareBasic(null);
        } else {
            shareWithChooser();
        }
    }

    private void shareWithChooser() {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<ResolveInfo> activityList = queryShareTargets();

        // One explicit intent per accepted activity, each carrying the same type, URIs and read
        // grant as the plain intent.
        for (ResolveInfo resolveInfo : activityList) {
            String targetActivityPackageName = resolveInfo.activityInfo.packageName;

            final Intent targetedShareIntent = new Intent(getShareAction());
            targetedShareIntent.setPackage(targetActivityPackageName);
            targetedShareIntent.setComponent(new ComponentName(targetActivityPackageName, resolveInfo.activityInfo.name));
            targetedShareIntent.setType(mimeType);

            // Grant the receiver read access to the shared URIs
            targetedShareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (uris.size() == 1) {
                targetedShareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                targetedShareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            targetedShareIntents.add(targetedShareIntent);
        }

        Intent shareChooserIntent = null;

        // No activity accepts all of the types, so nothing is launched.
        if (targetedShareIntents.isEmpty()) {
            Logger.error(logTag, "share: no share target found for %s", mimeTypes);
            return;
        }

        // The first target becomes the chooser's base intent and the rest go in
        // EXTRA_INITIAL_INTENTS; with the order set by queryShareTargets, the base is the entry
        // moved to the front there.
        Intent lastIntent = targetedShareIntents.remove(0);
        shareChooserIntent = Intent.createChooser(lastIntent, context.getString(R.string.hubattachment_share));

        shareChooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents
                .toArray(new Parcelable[] {}));

        // The request code is passed on to startActivityForResult; the cast needs an Activity
        // context.
        startActivityForProfile((Activity)context, profile, shareChooserIntent, 5001, null);
    }

    private void shareBasic(final String componentClassName) {
        // These checks repeat validateAndShare's because shareToComponent reaches this method
        // without going through it.
        if ((mimeType == null) || (mimeTypes == null) || (uris == null)) {
            Logger.error(logTag, "getBasicShareIntent: incorrect EXTRAS parameters found %s %s %s", mimeType, mimeTypes, uris);
            return;
        } else {
            if ((mimeTypes.size() == 0) || (uris.size() == 0)) {
                Logger.error(logTag, "getBasicShareIntent: incorrect EXTRAS parameters found %s %s %s", mimeType, mimeTypes, uris);
                return;
            }
        }

        Intent shareIntent = new Intent();

        shareIntent.setAction(getShareAction());
        shareIntent.setType(mimeType);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (uris.size() == 1) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // If the component class name is defined, add the component to the share Intent.
        // This means the Intent is passed directly to the component.
        if (componentClassName != null) {

            // The target activity also gets the distinct MIME types as a serializable list under
            // mimeTypeList and is started directly, with no chooser.
            ArrayList<String> mimetypeList = new ArrayList<String>(mimeTypes);
            Bundle bundle = new Bundle();
            bundle.putSerializable("mimeTypeList", mimetypeList);
            shareIntent.putExtras(bundle);

            shareIntent.setComponent(new ComponentName(context.getPackageName(), componentClassName));
            startActivityForProfile((Activity)context, profile, shareIntent, 5001, null);
        } else {
            Intent shareChooserIntent = Intent.createChooser(shareIntent, context.getText(R.string.hubattachment_share));
            startActivityForProfile((Activity)context, profile, shareChooserIntent, 5001, null);
        }
    }

    private void startActivityForProfile(Activity context, ProfileValue profile, Intent intent, int requestCode, Bundle optionsAsUser) {
        // An explicit target of HubAttachmentShareActivity is started without a result; every
        // other intent, choosers included, is started for a result. All shown callers pass null
        // options.
        if ((intent.getComponent() != null) &&
            (intent.getComponent().getClassName().equals(HubAttachmentShareActivity.class.getName()))) {
            ProfileManager.startActivity(context, profile, intent);
        } else {
            ProfileManager.startActivityForResult(context, profile, intent, requestCode,
                    optionsAsUser);
        }
    }

    /**
     * Returns the activities that accept every one of the current mime types.
     */
    List<ResolveInfo> queryShareTargets() {
        List<ResolveInfo> activityList = new ArrayList<>();

        final Intent intent = new Intent(getShareAction());

        TreeMap<String, ResolveInfo> modifiedActivityList = null;

        // Keeps the intersection across types: the first query seeds a map keyed by activity class
        // name, and each later query keeps only names already present. Example: queries returning
        // {X, Y} then {Y, Z} leave {Y}. Activities with the same class name from different
        // packages share one key, so only one of them is kept.
        for (final String mimeType: mimeTypes) {
            intent.setType(mimeType);
            activityList = context.getPackageManager().queryIntentActivities(intent, 0);

            if (modifiedActivityList == null) {
                modifiedActivityList = new TreeMap<>();
                for (final ResolveInfo resolveInfo : activityList) {
                    String targetActivityPackageName = resolveInfo.activityInfo.packageName;
                    // If allowOwnPackage = false only allow target components outside of the calling package
                    if (allowOwnPackage || !targetActivityPackageName.startsWith(context.getPackageName())) {
                        modifiedActivityList.put(resolveInfo.activityInfo.name, resolveInfo);
                    }
                }
            } else {
                TreeMap<String, ResolveInfo> matchedActivityList = new TreeMap<>();
                for (final ResolveInfo resolveInfo : activityList) {
                    if (modifiedActivityList.containsKey(resolveInfo.activityInfo.name)) {
                        matchedActivityList.put(resolveInfo.activityInfo.name, resolveInfo);
                    }
                }
                modifiedActivityList = matchedActivityList;
            }
        }
        // Convert the Map of activities into a List
        activityList.clear();

        ResolveInfo compose = null, personal = null;

        // If mimeTypes was empty the map stays null and an empty list is returned.
        if (modifiedActivityList != null) {
            // Keys iterate in TreeMap order, so the remaining targets are sorted by activity class
            // name.
            for (String s : modifiedActivityList.keySet()) {
                if (TextUtils.equals(s, ComposeActivity.class.getName())) {
                    compose = modifiedActivityList.get(s);
                } else if (TextUtils.equals(s, forwardClassName)) {
                    personal = modifiedActivityList.get(s);
                } else {
                    activityList.add(modifiedActivityList.get(s));
                }
                Logger.info(logTag, "NAME: %s", s);
            }

            // Put the profile forwarding entry first, followed by the compose entry
            if (compose != null) {
                activityList.add(0, compose);
            }
            if (personal != null) {
                activityList.add(0, personal);
            }
            // Move the last entry to the front.
            if (!activityList.isEmpty()) {
                // Example: other targets [A, B, C] plus both special entries give [personal,
                // compose, A, B, C], then [C, personal, compose, A, B]; with only the two special
                // entries the result is [compose, personal].
                activityList.add(0, activityList.remove(activityList.size() - 1));
            }
        }

        return activityList;
    }

    /**
     * Attachment entry point; validateAndShare picks the plain or the filtered chooser.
     */
    public void share (ArrayList<MessageAttachmentValue> intentAttachments) {
        setAttachments(intentAttachments);
        validateAndShare();
    }

    /**
     * Skips validateAndShare and sends straight to the named activity of this package, or to the
     * system chooser when componentClassName is null.
     */
    public void shareToComponent (ArrayList<MessageAttachmentValue> intentAttachments, String componentClassName) {
        setAttachments(intentAttachments);
        shareBasic(componentClassName);
    }

    public void shareUris(ArrayList<Uri> intentUris, ArrayList<String> intentMimeTypes) {
        // The caller's list is kept by reference and later placed in the intent itself.
        uris = intentUris;

        if (intentMimeTypes == null) {
            mimeTypes = Sets.newHashSet(anyMimeType);
        } else {
            mimeTypes = new HashSet<>(intentMimeTypes);
        }

        updateMimeType();
        validateAndShare();
    }
}
