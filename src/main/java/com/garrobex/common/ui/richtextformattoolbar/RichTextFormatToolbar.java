/*
 * A horizontal formatting toolbar for a rich text editor, built from an inflated layout whose
 * buttons each carry a numeric string tag naming a format option. A button click flows through
 * onFormatButtonClicked, which flips the button's activated state, writes the result into the
 * shared RTFToolbarStateModel and forwards it to the FormatActionListener. The font size and
 * colour buttons instead toggle popup views that are found or inflated from ViewStubs on first
 * use. setToolbarStates and refreshStates push the model back onto the buttons and close both
 * popups, and hideView clears the button that opened a popup.
 */
package com.garrobex.common.ui.richtextformattoolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.common.ui.R;
import com.garrobex.common.utils.Logger;

import java.util.HashMap;

/**
 * Toolbar offering rich text formatting options.
 */
public class RichTextFormatToolbar extends LinearLayout
    implements ColorPalette.ColorPickerListener
{
    static final String LOG_TAG = RichTextFormatToolbar.class.getSimpleName();

    /**
     * Option flags, each a separate bit, with NONE as zero; the click handler matches them against
     * the parsed button tag, so ORDERED_LIST (0x10) needs the button tag "16" and COLOR (0x40)
     * needs "64".
     */
    public static final int NONE            = 0x00000000;
    public static final int BOLD            = 0x00000001;
    public static final int ITALIC          = 0x00000002;
    public static final int UNDERLINE       = 0x00000004;
    public static final int UNORDERED_LIST  = 0x00000008;
    public static final int ORDERED_LIST    = 0x00000010;
    public static final int FONT_SIZE       = 0x00000020;
    public static final int COLOR           = 0x00000040;

    /**
     * Key under which the font resizer and colour palette store the id of the toolbar button that
     * opens them, which hideView reads back to deactivate that button.
     */
    private static final int TAG_KEY = -1;

    /**
     * Both popups stay null until first opened or ensured, because they may live in ViewStubs that
     * are inflated only on demand.
     */
    LinearLayout fontResizer = null;
    ColorPalette colorPalette = null;

    FormatActionListener formatActionListener = null;

    private VisibilityChangedListener visibilityChangedListener;

    /**
     * Single source of truth for the current formatting; click handlers write to it and
     * setToolbarStates or refreshStates read from it to repaint the buttons.
     */
    RTFToolbarStateModel stateModel = new RTFToolbarStateModel();

    /**
     * Ids looked up after inflation to attach click listeners and fill buttonViews; an id missing
     * from the inflated layout gives a null view there.
     */
    private final int[] buttonIds = {R.id.rtf_button_bold,
                                     R.id.rtf_button_italic,
                                     R.id.rtf_button_underline,
                                     R.id.rtf_button_unordered_list,
                                     R.id.rtf_button_ordered_list,
                                     R.id.rtf_button_ordered_list,
                                     R.id.rtf_button_font_selector,
                                     R.id.rtf_button_color_picker};

    /**
     * Maps a button id to its view so setButtonActivated and updateColorIndicator can reach
     * buttons without a new findViewById each time.
     */
    private HashMap<Integer, View> buttonViews = new HashMap<Integer, View>();

    public RichTextFormatToolbar(Context context)
    {
        this(context, null);
    }

    public RichTextFormatToolbar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RichTextFormatToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout(context, attrs, defStyleAttr);
    }

    public enum FontSize {Smaller, Normal, Larger};

    public interface VisibilityChangedListener
    {
        void onVisibilityChanged(int visibility);
    }

    public void setFormatActionListener(FormatActionListener listener)
    {
        formatActionListener = listener;
    }

    public void setVisibilityChangedListener(VisibilityChangedListener listener)
    {
        visibilityChangedListener = listener;
    }

    /**
     * Only applies the new visibility when it differs from the current one.
     */
    @Override
    public void setVisibility(int newVisibility)
    {
        // Skipping unchanged values keeps the listener from hearing about visibility it already
        // has, for example setting VISIBLE twice notifies only once.
        if (getVisibility() != newVisibility)
        {
            super.setVisibility(newVisibility);
            if (null != visibilityChangedListener)
            {
                visibilityChangedListener.onVisibilityChanged(newVisibility);
            }
        }
    }

    /**
     * A null argument or one equal to the current model leaves the model as it is, but the buttons
     * are still resynced and both popups closed.
     */
    public void setToolbarStates(RTFToolbarStateModel states)
    {
        if (null != states && !stateModel.equals(states))
        {
            stateModel.copyFrom(states);
        }

        hideView(fontResizer);

        hideView(colorPalette);


        setButtonActivated(R.id.rtf_button_bold, stateModel.isBold());
        setButtonActivated(R.id.rtf_button_italic, stateModel.isItalic());
        setButtonActivated(R.id.rtf_button_underline, stateModel.isUnderline());
        setButtonActivated(R.id.rtf_button_unordered_list, stateModel.isUnorderedList());
        setButtonActivated(R.id.rtf_button_ordered_list, stateModel.isOrderedList());
        updateColorIndicator();
    }

    public RTFToolbarStateModel getCurrentStates()
    {
        // Hands out the result of copy() rather than the live model, so callers editing the
        // returned object do not go through this field.
        return stateModel.copy();
    }

    private void inflateLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        try
        {
            // Inflated with attachToRoot false and then added explicitly, so the layout root
            // becomes the single child of this LinearLayout.
            ViewGroup rtfToolbarLayout = (ViewGroup) LayoutInflater.from(context).inflate
                (R.layout.commonui_rtf_toolbar_default, this, false);

            // Blocking descendant focus stops the toolbar buttons from taking focus when tapped,
            // and the toolbar itself is made non-focusable below.
            rtfToolbarLayout.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            setClickable(true);
            addView(rtfToolbarLayout);
            setFocusable(false);

            for (int i : buttonIds)
            {
                View button = findViewById(i);
                buttonViews.put(i, button);

                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The button tag must be a String holding a decimal flag value; a tag that
                        // is not a number makes parseInt throw NumberFormatException.
                        onFormatButtonClicked(Integer.parseInt((String) v.getTag()), v);
                    }
                });
            }
        }
        catch(InflateException e)
        {
            Logger.e(LOG_TAG, "Failed to inflate RTF toolbar due to " + e);
            e.printStackTrace();
        }
    }

    /**
     * Repeats the listener wiring from inflateLayout, filling buttonViews and routing every click
     * through onFormatButtonClicked.
     */
    private void initButtonListeners()
    {
        for (int i : buttonIds)
        {
            View button = findViewById(i);
            buttonViews.put(i, button);

            button.setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onFormatButtonClicked(Integer.parseInt((String) v.getTag()), v);
                        }
                    }
                );
        }
    }

    private void onFormatButtonClicked(int option, View button)
    {
        // The button is toggled first and its new state read back, so clicking an inactive bold
        // button sets bold true in the model and calls onBoldChanged(true).
        button.setActivated(!button.isActivated());
        boolean isActive = button.isActivated();
        switch (option)
        {
            case BOLD:
                stateModel.setBold(isActive);

                if (null != formatActionListener)
                {
                    formatActionListener.onBoldChanged(isActive);
                }
                break;

            case ITALIC:

                stateModel.setItalic(isActive);

                if (null != formatActionListener)
                {
                    formatActionListener.onItalicChanged(isActive);
                }
                break;

            case UNDERLINE:

                stateModel.setUnderline(isActive);
                if (null != formatActionListener)
                {
                    formatActionListener.onUnderlineChanged(isActive);
                }
                break;

            case UNORDERED_LIST:

                stateModel.setUnorderedList(isActive);

                if (null != formatActionListener)
                {
                    formatActionListener.onUnorderedListChanged(isActive);
                }
                break;

            case ORDERED_LIST:

                stateModel.setOrderedList(isActive);
                if (null != formatActionListener)
                {
                    formatActionListener.onOrderedListChanged(isActive);
                }
                break;

            case FONT_SIZE:

                // Only one popup is open at a time: opening the resizer closes the palette and
                // deactivates the colour button.
                hideView(colorPalette);

                // The labeled break leaves the setup block when no stub exists, skipping listener
                // wiring, and falls through to the visibility toggle below.
                setUpResizer:
                if (null == fontResizer)
                {
                    // An already inflated resizer is looked up first; a stub replaced by inflate()
                    // no longer exists, so the stub lookup only succeeds on first use.
                    View resizer = findViewById(R.id.fontResizer);
                    if (null == resizer)
                    {
                        // we are dealing with ViewStub
                        View inflated = findViewById(R.id.fontSizerStub);
                        if (null == inflated)
                        {
                            Logger.e(LOG_TAG, "Unable to inflate inplace font resizer.");
                            break setUpResizer;
                        }
                        resizer = ((ViewStub) inflated).inflate();
                        resizer.setTag(TAG_KEY, R.id.rtf_button_font_selector);
                    }

                    fontResizer = (LinearLayout) resizer;
                    fontResizer.setTag(TAG_KEY, R.id.rtf_button_font_selector);
                    fontResizer.setVerticalScrollBarEnabled(false);

                    for (int i=0; i<fontResizer.getChildCount(); ++i)
                    {
                        if (fontResizer.getChildAt(i) instanceof TextView)
                        {
                            ((TextView) fontResizer.getChildAt(i)).setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    // Each size label's tag must equal a FontSize name (Smaller,
                                    // Normal or Larger) or valueOf throws
                                    // IllegalArgumentException.
                                    stateModel.setFontSize(RichTextFormatToolbar.FontSize.valueOf(((TextView) v).getTag().toString()));
                                    fontResizer.setVisibility(GONE);
                                    setButtonActivated(R.id.rtf_button_font_selector, false);

                                    if (null != formatActionListener)
                                    {
                                        formatActionListener.onFontSizeChanged(stateModel.getFontSize());
                                    }
                                }
                            });
                        }
                    }
                }
                // Repeated clicks on the font button alternate the resizer between shown and
                // hidden.
                fontResizer.setVisibility((fontResizer.getVisibility() == VISIBLE) ? GONE : VISIBLE);
                break;

            case COLOR:

                hideView(fontResizer);

                if (null == colorPalette)
                {
                    // Same lookup order as the resizer: an already inflated palette first, then
                    // its ViewStub, which the palette replaces once inflated.
                    View picker = findViewById(R.id.colorPicker);
                    if (null == picker)
                    {
                        // we are dealing with ViewStub
                        View inflated = findViewById(R.id.colorPickerStub);
                        if (null == inflated)
                        {
                            Logger.e(LOG_TAG, "Unable to inflate inplace color picker.");
                        }
                        else
                        {
                            picker = ((ViewStub) inflated).inflate();
                            picker.setTag(TAG_KEY, R.id.rtf_button_color_picker);
                            colorPalette = (ColorPalette) picker;
                            // The palette starts with the model's current text colour selected,
                            // and this toolbar receives its picks through onColorPicked.
                            colorPalette.setSelectedColor(stateModel.getTextColor());
                            colorPalette.setOnColorPickerListener(this);
                        }
                    }
                    else
                    {
                        colorPalette = (ColorPalette) picker;
                        colorPalette.setTag(TAG_KEY, R.id.rtf_button_color_picker);
                        colorPalette.setSelectedColor(stateModel.getTextColor());
                        colorPalette.setOnColorPickerListener(this);
                    }
                }

                // Toggles the palette, so a second click on the colour button closes it.
                colorPalette.setVisibility((colorPalette.getVisibility() == VISIBLE) ? GONE : VISIBLE);
                break;

            default:
                // Reached when a button tag parses to a number that is not one of the option
                // flags, for example "3", which combines two bits.
                Logger.e(LOG_TAG, "Internal error: could not find format option");
                break;
        }
    }

    /**
     * Same resync as setToolbarStates but without taking a new model: closes the popups and
     * repaints every button from stateModel.
     */
    private void refreshStates()
    {
        hideView(fontResizer);
        hideView(colorPalette);

        setButtonActivated(R.id.rtf_button_bold, stateModel.isBold());
        setButtonActivated(R.id.rtf_button_italic, stateModel.isItalic());
        setButtonActivated(R.id.rtf_button_underline, stateModel.isUnderline());
        setButtonActivated(R.id.rtf_button_unordered_list, stateModel.isUnorderedList());
        setButtonActivated(R.id.rtf_button_ordered_list, stateModel.isOrderedList());
        updateColorIndicator();
    }

    private void setButtonActivated(int toolbarOption, boolean isActivated)
    {
        // Ids absent from buttonViews yield null, which fails the instanceof check, so the call
        // does nothing for views that are not ImageButtons.
        if (buttonViews.get(toolbarOption) instanceof ImageButton)
        {
            ((ImageButton) buttonViews.get(toolbarOption)).setActivated(isActivated);
        }
    }

    /**
     * Tints the colour button with the current text colour, records it as the indicator colour,
     * clears the button's active state and keeps an open palette's selection in step.
     */
    private void updateColorIndicator()
    {
        int color = stateModel.getTextColor();
        if (buttonViews.get(R.id.rtf_button_color_picker) instanceof ImageButton)
        {
            ((ImageButton)buttonViews.get(R.id.rtf_button_color_picker)).setColorFilter(color);
            stateModel.setIndicatorColor(color);
            setButtonActivated(R.id.rtf_button_color_picker, false);

            if (null != colorPalette)
            {
                colorPalette.setSelectedColor(stateModel.getTextColor());
            }
        }
    }

    /**
     * Finds or inflates the colour palette once, tags it with the colour button id and registers
     * this toolbar as its listener; later calls return at once.
     */
    private void ensureColorPicker()
    {
        if (null == colorPalette)
        {
            View picker = findViewById(R.id.colorPicker);
            if (null == picker)
            {
                // we are dealing with ViewStub
                View inflated = findViewById(R.id.colorPickerStub);
                if (null == inflated )
                {
                    Logger.e(LOG_TAG, "Unable to inflate inplace color picker.");
                    return;
                }
                picker = ((ViewStub) inflated).inflate();
                picker.setTag(TAG_KEY, R.id.rtf_button_color_picker);
            }

            colorPalette = (ColorPalette) picker;
            colorPalette.setTag(TAG_KEY, R.id.rtf_button_color_picker);
            colorPalette.setSelectedColor(stateModel.getTextColor());
            colorPalette.setOnColorPickerListener(this);
        }
    }

    @Override
    public void onColorPicked(int newColor)
    {
        // Updating the model before updateColorIndicator lets the tint and palette selection use
        // the new colour, and that call also deactivates the colour button before the palette is
        // hidden.
        stateModel.setTextColor(newColor);
        updateColorIndicator();
        colorPalette.setVisibility(GONE);

        if (null != formatActionListener)
        {
            formatActionListener.onTextColorChanged(newColor);
        }
    }

    /**
     * Finds or inflates the font resizer once and wires every TextView child to set the font size,
     * close the resizer and notify the listener.
     */
    private void ensureFontResizer()
    {
        if (null == fontResizer)
        {
            View resizer = findViewById(R.id.fontResizer);
            if (null == resizer)
            {
                // we are dealing with ViewStub
                View inflated = findViewById(R.id.fontSizerStub);
                if (null == inflated)
                {
                    Logger.e(LOG_TAG, "Unable to inflate inplace font resizer.");
                    return;
                }
                resizer = ((ViewStub) inflated).inflate();
                resizer.setTag(TAG_KEY, R.id.rtf_button_font_selector);
            }

            fontResizer = (LinearLayout) resizer;
            fontResizer.setTag(TAG_KEY, R.id.rtf_button_font_selector);
            fontResizer.setVerticalScrollBarEnabled(false);

            for (int i=0; i<fontResizer.getChildCount(); ++i)
            {
                if (fontResizer.getChildAt(i) instanceof TextView)
                {
                    ((TextView)fontResizer.getChildAt(i)).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            stateModel.setFontSize(FontSize.valueOf(((TextView) v).getTag().toString()));
                            fontResizer.setVisibility(GONE);
                            setButtonActivated(R.id.rtf_button_font_selector, false);

                            if (null != formatActionListener)
                            {
                                formatActionListener.onFontSizeChanged(stateModel.getFontSize());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Hides a popup and deactivates its opening button, whose id comes from the TAG_KEY tag; null
     * or already gone views are ignored, so it is safe to call before either popup exists.
     */
    final void hideView(View view)
    {
        if (null != view && view.getVisibility() != GONE)
        {
            view.setVisibility(GONE);
            // the tag holds the id of the toolbar button that opened this view
            setButtonActivated((Integer) (view.getTag(TAG_KEY)), false);
        }
    }
}
