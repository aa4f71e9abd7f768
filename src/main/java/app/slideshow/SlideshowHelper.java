/*
 * Static helpers that classify the device configuration: tablet by smallest width, landscape, and
 * desk mode. The layout code uses them for sizing decisions, with a tablet minimum-height rule and
 * a drawable-to-bitmap conversion. The instance overrides give ImmersiveHelper its background
 * color and inset rectangle from resources.
 */
package app.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

import immersive.ImmersiveHelper;

public class SlideshowHelper extends ImmersiveHelper {

  public SlideshowHelper(Activity activity) {
    super(activity);
  }

  /**
   * On tablets that are not in landscape mobile mode, ensure the image height is at least 33% of the layout height.
   */
  public static void adjustTabletHeight(View view) {
    Context context  = view.getContext();
    View   imageView = view.findViewById(ResourceIds.imageId);

    if (isTablet(context) && !isLandscapeMobile(context) && imageView != null) {
      // A layout 900 pixels tall gives a minimum of 297.
      int minimumHeight = (int) (.33f * view.getMeasuredHeight());
      imageView.setMinimumHeight(minimumHeight);

      // The image is remeasured only when shorter, keeping its width. Both views must already be
      // measured.
      if (imageView.getMeasuredHeight() < minimumHeight) {
        imageView.measure(
          View.MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(minimumHeight, View.MeasureSpec.EXACTLY)
        );
      }
    }
  }

  public static Bitmap drawableToBitmap(Drawable drawable) {
    // createBitmap throws IllegalArgumentException when an intrinsic size is not positive, as with
    // drawables that report -1.
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // Bounds cover the whole bitmap, so the drawable scales to fill it.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  public static boolean isDeskMode(Context context) {
    int uiMode = context.getResources().getConfiguration().uiMode;
    // The mask isolates the UI mode type from the night-mode bits.
    return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK;
  }

  public static boolean isLandscapeMobile(Context context) {
    // Landscape counts as mobile unless the device is in desk mode.
    return isLandscape(context) && !isDeskMode(context);
  }

  public static boolean isLandscape(Context context) {
    return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
  }

  public static boolean isTablet(Context context) {
    // 600dp smallest width is the tablet threshold.
    return (context.getResources().getConfiguration().smallestScreenWidthDp >= 600);
  }

  @Override
  public int getBackgroundColor() {
    return ContextCompat.getColor(activity, app.slideshow.SlideshowColors.colorTint);
  }

  @Override
  public Rect getPadding() {
    Resources resources = activity.getResources();
    int paddingLeftRight   = (int) resources.getDimension(ModelTarget.insetHorizontalRes);
    int paddingTopBottom = (int) resources.getDimension(ModelTarget.insetVerticalRes);
    // Left and right share the horizontal inset, and top and bottom share the vertical one.
    return new Rect(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
  }

}
