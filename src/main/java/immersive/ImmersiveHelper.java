package immersive;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Factorize of overlay functionality
 */
public class ImmersiveHelper {

    public static final int PADDING_SIZE_RES = DimenRes.dimenRes;

    public static final int BACKGROUND_COLOR_RES = ColorRes.colorRes;

    protected final Activity activity;

    public ImmersiveHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * This needs the window's content view, so call it only once the activity window has its
     * content.
     */
    public static void enableImmersive(Activity activity) {
        // Overlay project content despite status and navigation bars
        // noinspection deprecation
        activity.findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Gets the overlay background view color
     *
     * @return background color
     */
    public int getBackgroundColor() {
        return androidx.core.content.ContextCompat.getColor(this.activity, BACKGROUND_COLOR_RES);
    }

    public Rect getPadding() {
        // getDimension returns pixels as a float and the cast truncates, so 16.8 becomes 16.
        final int paddingSize = (int)this.activity.getResources().getDimension(PADDING_SIZE_RES);
        // The same padding is used on all four sides.
        return new Rect(paddingSize, paddingSize, paddingSize, paddingSize);
    }

    public void applyImmersive() {
        // Overlay project content despite status and navigation bars
        enableImmersive(this.activity);
    }

    public void installBackgroundView() {
        final Rect rect = this.getPadding();
        // Padded, colored container that will host the content
        final ViewGroup view = new FrameLayout(this.activity);
        // ImmersiveActivity adds its fragment under this id, so the two must stay equal.
        view.setId(IdRes.idRes);

        view.setBackgroundColor(getBackgroundColor());
        view.setPadding(rect.left, rect.top, rect.right, rect.bottom);

        // This replaces the whole activity content with a container that fills the window.
        this.activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
