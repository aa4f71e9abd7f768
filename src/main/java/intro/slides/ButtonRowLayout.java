package intro.slides;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.slideshow.SlideshowDimens;
import app.slideshow.SlideshowStyles;

/**
 * Base layout that creates click-reporting buttons and their layout parameters.
 */
public class ButtonRowLayout extends FrameLayout implements View.OnClickListener
{
    /**
     * Create a new ButtonRowLayout instance.
     *
     * @param context  Context used to inflate this layout.
     * @param attrs    Attributes to apply to this view.
     * @param defStyle The style defined in our theme on which to base styling.
     * @param fallback The fallback style definition if defStyleAttr is set to 0.
     */
    public ButtonRowLayout(Context context, AttributeSet attrs, int defStyle, int fallback)
    {
        super(context, attrs, defStyle, fallback);
    }

    /**
     * Creates a styled text view that reports its clicks to this layout.
     */
    protected TextView createButton()
    {
        // The themed wrapper gives each button the dialog style. All clicks go to this layout's
        // onClick, which subclasses override.
        AppCompatTextView button = new AppCompatTextView(new ContextThemeWrapper(getContext(), SlideshowStyles.styleDialog));
        button.setOnClickListener(this);
        return button;
    }

    /**
     * Generate default layout parameters for any TextView this layout contains.
     */
    protected LinearLayout.LayoutParams createButtonLayoutParams()
    {
        Resources resources = getContext().getResources();
        // getDimension returns pixels as a float, and the cast truncates, e.g. 16.7 becomes 16.
        int horizontal_margin = (int) resources.getDimension(SlideshowDimens.horizontalMargin);
        // Buttons fill the row width, wrap their height, and share the same side and bottom
        // margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = horizontal_margin;
        params.rightMargin = horizontal_margin;
        params.bottomMargin = (int) resources.getDimension(SlideshowDimens.buttonBottomMargin);
        return params;
    }

    /**
     * Does nothing here. Subclasses compare the clicked view against their own buttons.
     */
    @Override
    public void onClick(View view)
    {
    }
}
