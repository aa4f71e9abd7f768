/*
 * Builds a standard text toast and restyles it through ThemeManager. When the toast's view is a
 * ViewGroup holding a TextView, the view is swapped for a new TextView with the same text, the
 * theme's text color, the toast background drawable and the configured text size. Otherwise the
 * toast is returned unchanged.
 */
package app.theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class ThemedToast extends Toast {

    private static void applyThemeToToast(Toast toast) {
        View view = toast.getView();
        if (view instanceof ViewGroup) {
            Context context = view.getContext();
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            CharSequence text = null;
            // If several TextViews are present, the text of the last one wins.
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof TextView) {
                    text = ((TextView) child).getText();
                }
            }
            if (text != null) { // 有文本时，用主题颜色和背景新建 TextView 替换 toast 的视图
                int textColor = ThemeManager.getInstance(context)
                        .getThemedColor(context, ThemeAttrIds.textColorAttr,
                                ColorIds.defaultTextColor);
                TextView textView = new TextView(context);
                textView.setBackground(context.getDrawable(DrawableIds.toastBackground));
                // getDimension returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
                // a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimension(DimenIds.toastTextSize));
                textView.setTextColor(textColor);
                textView.setText(text);
                toast.setView(textView);
            }
        }
    }

    /**
     * Takes the same arguments as Toast.makeText; the themed view is installed before the toast is
     * returned for the caller to show.
     */
    public static Toast makeText(Context context, int resId, int duration) {
        Toast toast = Toast.makeText(context, resId, duration);
        applyThemeToToast(toast);
        return toast;
    }

    protected ThemedToast() {
        super(null);
    }
}
