package nativead;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ads.MediaContent;

@Deprecated
public class NativeMediaView extends FrameLayout {
    /**
     * Both fields hold whatever the setters were given and stay null until they are called.
     */
    private ImageView.ScaleType imageScaleType;
    private MediaContent mediaContent;

    public NativeMediaView(Context context) {
        super(context);
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
    }

    public void setMediaContent(MediaContent mediaContent) {
        this.mediaContent = mediaContent;
    }
}
