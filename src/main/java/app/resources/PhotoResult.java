/*
 * Immutable result of a photo lookup that carries the uri, a status and either raw bytes or a
 * decoded Bitmap.
 */
package app.resources;

import android.graphics.Bitmap;
import android.net.Uri;

public class PhotoResult {

    public final Uri      uri;
    public final Integer  status;
    public final byte[]   data;
    public final Bitmap   photo;

    public PhotoResult(Uri uri_, Integer status_) {
        this(uri_, status_, null, null);
    }

    public PhotoResult(Uri uri_, Integer status_, byte[] data_) {
        this(uri_, status_, data_, null);
    }

    public PhotoResult(Uri uri_, Integer status_, Bitmap photo_) {
        this(uri_, status_, null, photo_);
    }

    /**
     * The public constructors set at most one of data and photo, and the other stays null.
     */
    private PhotoResult(Uri uri_, Integer status_, byte[] data_, Bitmap photo_) {
        uri = uri_;
        status = status_;
        data = data_;
        photo = photo_;
    }

    @Override
    public String toString() {
        // Leaves out uri and data, printing only status and photo.
        return "{status=" + status + " photo=" + photo + '}';
    }
    
}
