/*
 * Holds the settings of one runtime permission request and carries them across processes as a
 * Parcelable. A PermissionRequestBuilder checks the context and listener, starts from defaults and
 * is filled through chained setters. build hands the builder's fields to the private constructor,
 * and a second builder constructor starts from an existing request so it can be changed and
 * rebuilt. writeToParcel and the Parcel constructor move every field except context and listener,
 * so an unparcelled request has both null until a builder supplies them again through the
 * package-private setters. Fields other than context and listener are final, so any change means
 * building a new request.
 */
package com.garrobex.runtimepermissions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import permissions.PermissionCallback;

/**
 * A request for runtime permissions.
 *
 * <p>
 * Use a {@link PermissionRequestBuilder} to create a PermissionRequest instance,
 * and the instance is container of parameters in the request. The container include following:
 * </p>
 * <ul>
 *     <li>Whether to display a rationale</li>
 *     <li>a list of {@link RuntimePermission} instances</li>
 *     <li>a {@link PendingIntent} and an {@link Intent}</li>
 *     <li>a {@link PermissionCallback} listener</li>
 * </ul>
 *
 * @see PermissionRequestBuilder
 */

public class PermissionRequest implements Parcelable {
    /**
     * Not written to the parcel; a request rebuilt from a Parcel has null here.
     */
    private Context context;
    private final List<RuntimePermission> permissions;
    private final PendingIntent pendingIntent;

    private final boolean dontAskAgain;
    private final String rationale;
    private final boolean showRationale;
    private final int requestCode;
    private final int titleResId;
    private final int descriptionResId;
    private final boolean showLearnMore;

    private final boolean dismissible;
    private final Intent intent;
    /**
     * Like context, this is not parcelled and is null after unparcelling; the builder's main
     * constructor refuses null, but setListener does not check.
     */
    private PermissionCallback listener;

    /**
     * Builder Pattern for the PermissionRequest.
     */
    public static class PermissionRequestBuilder {
        private PermissionCallback listener;
        private Context context;

        private int requestCode;
        private List<RuntimePermission> permissions;

        private boolean dontAskAgain;
        private String rationale;
        private boolean showRationale;
        private Intent intent;
        private PendingIntent pendingIntent;

        private int titleResId;
        private int descriptionResId;
        private boolean showLearnMore;
        /**
         * Defaults to true, so isShowSkullAndCrossbones returns false unless setDismissible(false)
         * is called.
         */
        private boolean dismissible = true;

        /**
         * Creating a PermissionRequestBuilder.
         *
         * @param context The context on which asking permissions from user
         * @param permissions The set of permissions
         * @param listener The callback to listen the asyc grant result
         */
        public PermissionRequestBuilder(Context context, List<RuntimePermission> permissions, PermissionCallback listener) {
            // Both checks run before anything is stored; a null permissions list is not checked
            // here and makes the ArrayList copy throw NullPointerException.
            if (context == null) {
                throw new IllegalArgumentException("Expect non-null context");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Expect a valid listener");
            }
            this.context = context;
            this.listener = listener;
            // Defaults are no "don't ask again", no rationale, and request code and resource ids
            // of 0; showLearnMore and the two intents stay false and null from field
            // initialisation.
            this.dontAskAgain = false;
            this.showRationale = false;
            this.rationale = "";
            // Make a copy of the permission list.
            this.permissions = new ArrayList<>(permissions);
            this.requestCode = 0;
            this.descriptionResId = 0;
            this.titleResId = 0;
        }

        /**
         * Create a builder instance according to an existing request.
         *
         * @param request The initialized request
         */
        public PermissionRequestBuilder(PermissionRequest request) {
            // This copies the fields listed here and shares the request's permission list rather
            // than copying it.
            this.context = request.context;
            this.listener = request.listener;
            this.dontAskAgain = request.dontAskAgain;
            this.rationale = request.rationale;
            this.permissions = request.permissions;
            this.pendingIntent = request.pendingIntent;
            this.requestCode = request.requestCode;
            this.titleResId = request.titleResId;
            this.descriptionResId = request.descriptionResId;
            this.showLearnMore = request.showLearnMore;
            this.showRationale = request.showRationale;
            this.intent = request.intent;
            this.dismissible = request.dismissible;
        }

        /**
         * Package-private, like setListener: these two let code in this package give a rebuilt
         * request back the context and listener that parcelling drops.
         */
        PermissionRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public PermissionRequestBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public PermissionRequestBuilder setDontAskAgain(boolean dontAskAgain) {
            this.dontAskAgain = dontAskAgain;
            return this;
        }

        public PermissionRequestBuilder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        PermissionRequestBuilder setListener(PermissionCallback listener) {
            this.listener = listener;
            return this;
        }

        public PermissionRequestBuilder setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public PermissionRequestBuilder setShowLearnMore(boolean showLearnMore) {
            this.showLearnMore = showLearnMore;
            return this;
        }

        public PermissionRequestBuilder setDescriptionResId(int descriptionResId) {
            this.descriptionResId = descriptionResId;
            return this;
        }

        public PermissionRequestBuilder setTitleResId(int titleResId) {
            this.titleResId = titleResId;
            return this;
        }


        public PermissionRequestBuilder setDismissible(boolean dismissible) {
            this.dismissible = dismissible;
            return this;
        }

        /**
         * Creating a PermissionRequest instance with current status of builder
         */
        public PermissionRequest build() {
            return new PermissionRequest(this);
        }
    }

    public int getTitleResId() {
        return titleResId;
    }

    public boolean isDontAskAgain() {
        return dontAskAgain;
    }

    /**
     * Package-private; it is set only from the builder or the parcel, and a failed read leaves it
     * false.
     */
    boolean isShowRationale() {
        return showRationale;
    }

    public boolean isShowLearnMore() {
        return showLearnMore;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    /**
     * A request the user may not dismiss ends in the skull-and-crossbones dialog when critical
     * permissions stay denied.
     */
    public boolean isShowSkullAndCrossbones() {
        return !dismissible;
    }

    Context getContext() {
        return context;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Intent getIntent() {
        return intent;
    }

    public PermissionCallback getListener() {
        return listener;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors that need special handling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in PermissionRequest(Parcel) field for field.
        // A new field has to go at the same position in both, or every later value is read from
        // the wrong place. Booleans are written as ints, except showRationale, which is the last
        // value and a byte.
        parcel.writeInt(this.dontAskAgain ? 1 : 0);
        parcel.writeString(this.rationale);
        parcel.writeParcelable(this.pendingIntent, 0);
        parcel.writeParcelable(this.intent, 0);
        // Written as a typed list, so the reader must use RuntimePermission.CREATOR to rebuild the
        // elements.
        parcel.writeTypedList(this.permissions);
        parcel.writeInt(this.requestCode);
        parcel.writeInt(this.titleResId);
        parcel.writeInt(this.descriptionResId);
        parcel.writeInt(this.dismissible ? 1 : 0);
        parcel.writeInt(this.showLearnMore ? 1 : 0);
        parcel.writeByte((byte) (this.showRationale ? 1 : 0));
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the class; newArray serves
     * typed arrays of requests.
     */
    public static final Parcelable.Creator<PermissionRequest> CREATOR =
            new Parcelable.Creator<PermissionRequest>() {
                public PermissionRequest createFromParcel(Parcel in) {
                    return new PermissionRequest(in);
                }

                public PermissionRequest[] newArray(int size) {
                    return new PermissionRequest[size];
                }
            };

    public List<RuntimePermission> getPermissions() {
        return permissions;
    }

    public int getDescriptionResId() {
        return descriptionResId;
    }

    /**
     * The permissions list is taken by reference from the builder, so a builder reused after
     * build, or one made from this request, shares the same list object.
     */
    private PermissionRequest(PermissionRequestBuilder builder) {
        this.rationale = builder.rationale;
        this.context = builder.context;
        this.dontAskAgain = builder.dontAskAgain;
        this.showRationale = builder.showRationale;
        this.permissions = builder.permissions;
        this.listener = builder.listener;
        this.pendingIntent = builder.pendingIntent;
        this.intent = builder.intent;
        this.requestCode = builder.requestCode;
        this.titleResId = builder.titleResId;
        this.descriptionResId = builder.descriptionResId;
        this.dismissible = builder.dismissible;
        this. showLearnMore = builder.showLearnMore;
    }

    /**
     * A Parcel carries no Context or callback, so both start null.
     */
    private PermissionRequest(Parcel in) {
        this.context = null;
        this.listener = null;
        this.dontAskAgain = (in.readInt() == 1);
        this.rationale = in.readString();
        // This class's class loader is passed so the nested PendingIntent and Intent can be
        // instantiated while reading.
        this.pendingIntent = in.readParcelable(PermissionRequest.class.getClassLoader());
        this.intent = in.readParcelable(PermissionRequest.class.getClassLoader());
        this.permissions = new ArrayList<>();
        in.readTypedList(this.permissions, RuntimePermission.CREATOR);
        this.requestCode = in.readInt();
        this.titleResId = in.readInt();
        this.descriptionResId = in.readInt();
        this.dismissible = (in.readInt() == 1);
        this.showLearnMore = (in.readInt() == 1);
        // showRationale is read last; if that read throws, the flag stays false, and the finally
        // block assigns the final field exactly once on either path.
        boolean showRationale = false;
        try {
            showRationale = (in.readByte() != 0);
        }
        catch (Exception e) {
            // keep false if the flag cannot be read
        }
        finally {
            this.showRationale = showRationale;
        }
    }
}
