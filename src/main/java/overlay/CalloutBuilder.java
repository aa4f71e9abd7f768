/*
 * Collects the text, anchor and display options for a Tooltip callout. It builds the bubble lazily
 * on the first createBubble call and caches it until dismiss clears the cache. Most setters store
 * their value and also push it to a bubble that already exists, so changes made before or after
 * creation both reach the bubble. CalloutContainer calls createBubble both to create the bubble
 * and later to fetch that same instance, and it relies on this caching.
 */
package overlay;

import com.garrobex.hub.R;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class CalloutBuilder
{
    /**
     * Screen coordinates used only when anchorView is null, in which case createBubble picks the
     * coordinate-based Tooltip constructor.
     */
    private int anchorX, anchorY;
    private View anchorView = null;
    private int animationStyle;
    private Tooltip bubble = null;
    private View.OnClickListener clickListener;
    private int cornerRadius;
    private boolean cornerRadiusSet;
    private ArrayList<CalloutDismissListener> dismissListeners = null;
    private boolean outsideTouchable;
    private boolean pointerVisible = true;
    private boolean shadowEnabled;
    private int statusBarOffset = 0;
    private CharSequence text = "";
    private String title;
    private boolean useCustomStyle;
    private boolean animateIn;
    private boolean animateOut;

    /**
     * Defaults: the outside-touch flag is on and out-animation mode is selected, so a new bubble
     * gets setLightTheme unless setInAnimation is called.
     */
    private CalloutBuilder() {
        dismissListeners = new ArrayList<>();
        outsideTouchable = true;
        setOutAnimation(R.color.color_primary);
    }

    /**
     * Clears the cached bubble after dismissing it, so the next createBubble builds a fresh one
     * instead of returning the dismissed view.
     */
    public void dismiss() {
        if (bubble != null) {
            bubble.dismiss();
            bubble = null;
        }
    }

    /**
     * Returns the cached bubble if one exists and ignores the context in that case; otherwise it
     * builds the bubble and applies the stored options. outsideTouchable is passed to
     * setArrowVisible and pointerVisible is passed to setCancelable.
     */
    Tooltip createBubble(final Context context) {
        if (bubble == null) {
            if (anchorView != null) {
                bubble = new Tooltip(context, anchorView, text, dismissListeners);
            } else {
                bubble = new Tooltip(context, anchorX, anchorY, text, dismissListeners);
            }

            bubble.setArrowOffset(statusBarOffset);
            bubble.setArrowVisible(outsideTouchable);
            bubble.setCancelable(pointerVisible);

            // The two animation setters always set exactly one of animateIn and animateOut, and
            // the constructor calls one of them, so exactly one theme call runs here.
            if(animateIn) {
                bubble.setTransparentTheme();
            }
            if(animateOut) {
                bubble.setLightTheme();
            }

            // Action button settings apply only if custom style was enabled before creation; the
            // title and tint are read from the fields at this moment.
            if (useCustomStyle) {
                bubble.setHintShown(true);
                bubble.setActionLabel(title);
                bubble.setActionVisible(shadowEnabled);
                if (clickListener != null) {
                    bubble.setActionClickListener(clickListener);
                }
                if (cornerRadiusSet) {
                    bubble.setActionTint(cornerRadius);
                }
            }
        }
        return bubble;
    }

    public CharSequence getText() {
        return text;
    }

    public void setOutsideTouchable(final boolean touchable) {
        outsideTouchable = touchable;
        if (bubble != null) {
            bubble.setArrowVisible(touchable);
        }
    }

    /**
     * Set the out animation style.
     */
    public void setOutAnimation(final int animationStyle) {
        this.animateOut = true;
        this.animateIn = false;
        this.animationStyle = animationStyle;
        if (bubble != null) {
            bubble.setLightTheme();
        }
    }

    /**
     * Set the in animation style.
     */
    public void setInAnimation(final int animationStyle) {
        this.animateIn = true;
        this.animateOut = false;
        this.animationStyle = animationStyle;
        if (bubble != null) {
            bubble.setTransparentTheme();
        }
    }

    void setStatusBarOffset(final int statusBarOffset) {
        this.statusBarOffset = statusBarOffset;
        if (this.bubble != null) {
            bubble.setArrowOffset(statusBarOffset);
        }
    }

    /**
     * Set a title for the action button view. Requires custom style to be true in order for the title to be applied
     * when the bubble is created.
     */
    public void setTitle(String title) {
        this.title = title;
        if (bubble != null) {
            bubble.setActionLabel(title);
        }
    }

    /**
     * Set to true if you want to create an action button on the callout view. Call {@link #setTitle(String)}
     * too to set the title of the action button.
     */
    public void setHasCustomStyle(final boolean b) {
        useCustomStyle = b;
        if(bubble != null){
            bubble.setHintShown(b);
        }
    }

    /**
     * Unlike the other setters, this does not touch an existing bubble; the value reaches
     * setCancelable only when a bubble is next created.
     */
    public void setPointerVisible(final boolean b) {
        pointerVisible = b;
    }

    /**
     * Create a callout anchored to the given view.
     */
    public CalloutBuilder(View anchor, CharSequence text) {
        // Runs the private constructor first so the defaults are in place before the anchor and
        // text are stored; CalloutContainer.showCallout rejects empty text.
        this();
        this.anchorView = anchor;
        this.text = text;
    }

}
