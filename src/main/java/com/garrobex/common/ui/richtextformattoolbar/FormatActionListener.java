package com.garrobex.common.ui.richtextformattoolbar;

/**
 * Interface definition for a callback to be invoked when a format action is selected.
 */
public interface FormatActionListener {
    /**
     * Called when a {@link FormatToolbar.TextSize} is changed
     * @param textSize one of the options for the text size
     */
    void onTextSizeChanged(FormatToolbar.TextSize textSize);

    /**
     * Called when the bold option is changed
     * @param isBold is bold or not
     */
    void onBoldChanged(boolean isBold);

    /**
     * Called when the bulleted option is changed
     * @param hasBullet using bullet or not
     */
    void onBulletedChanged(boolean hasBullet);

    /**
     * Called when the underline option changed
     * @param isUnderline is underlined or not
     */
    void onUnderlineChanged(boolean isUnderline);

    /**
     * Called when the strike through option is changed
     * @param isStrikeThrough is striking through or not
     */
    void onStrikethroughChanged(boolean isStrikeThrough);

    /**
     * Called when whether text is italicized is changed
     * @param isItalic is italicized or not
     */
    void onItalicChanged(boolean isItalic);

    /**
     * Called when text color changed
     * @param color the palette color
     */
    void onColorChanged(int color);
}
