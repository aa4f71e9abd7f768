package launcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An icon with a small emblem on one corner and a title (and subtitle) below it.
 */
public class BadgedIconView extends LinearLayout {
    private final ImageView iconView;
    private final ImageView emblemView;
    private final TextView titleView;
    private final TextView subtitleView;

    public BadgedIconView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        FrameLayout iconFrame = new FrameLayout(context);
        iconView = new ImageView(context);
        emblemView = new ImageView(context);
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        iconFrame.addView(emblemView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.RIGHT));
        addView(iconFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        subtitleView = new TextView(context);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
        subtitleView.setVisibility(GONE);
        addView(subtitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setBottomMargin(int bottomMargin) {
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottomMargin);
    }

    /**
     * The title is no wider than the icon.
     */
    public void setTitleText(CharSequence title, int iconSize) {
        titleView.setText(title);
        titleView.setMaxWidth(iconSize);
        iconView.getLayoutParams().width = iconSize;
        iconView.getLayoutParams().height = iconSize;
    }

    public void setSubtitleText(CharSequence subtitle, int labelWidth) {
        subtitleView.setText(subtitle);
        subtitleView.setMaxWidth(labelWidth);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    public void setImageDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setEmblemImageDrawable(Drawable drawable) {
        emblemView.setImageDrawable(drawable);
    }

    /**
     * 1 puts the emblem on the left corner, 2 on the right.
     */
    public void setEmblemLocation(int location) {
        ((FrameLayout.LayoutParams) emblemView.getLayoutParams()).gravity =
                Gravity.BOTTOM | (location == 1 ? Gravity.LEFT : Gravity.RIGHT);
        emblemView.requestLayout();
    }
}
