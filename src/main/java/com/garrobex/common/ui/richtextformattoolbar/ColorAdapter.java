package com.garrobex.common.ui.richtextformattoolbar;

/*
 * Optional interface for custom adapters to provide additional color functionality.
 */
public interface ColorAdapter {
    /*
     * Provide a custom function to apply to the picked color prior to changing the selected color.
     */
    int toSelectedColor(int pickedColor);

    /*
     * Provide a custom function to apply to the selected color prior sending the color to the user-provided
     * format action listener.
     */
    int toPickedColor(int selectedColor);
}
