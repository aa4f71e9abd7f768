package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

/**
 * A dialog that shows a grid of colour swatches and reports the colour the user picks. With
 * showNoColor set, a last swatch offers "no colour" (Color.TRANSPARENT).
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    private static final String KEY_SHOW_NO_COLOR = "show_no_color";

    private int mTitleResId;
    private int[] mColors = new int[0];
    private int mSelectedColor;
    private int mColumns = 4;
    private int mSize = SIZE_LARGE;
    private boolean mShowNoColor;
    private GridLayout mPalette;
    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size, boolean showNoColor) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        args.putBoolean(KEY_SHOW_NO_COLOR, showNoColor);
        dialog.setArguments(args);
        dialog.readArguments(args);
        return dialog;
    }

    private void readArguments(Bundle args) {
        mTitleResId = args.getInt(KEY_TITLE_ID);
        mColors = args.getIntArray(KEY_COLORS);
        mSelectedColor = args.getInt(KEY_SELECTED_COLOR);
        mColumns = args.getInt(KEY_COLUMNS);
        mSize = args.getInt(KEY_SIZE);
        mShowNoColor = args.getBoolean(KEY_SHOW_NO_COLOR);
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public void setSelectedColor(int color) {
        mSelectedColor = color;
        refreshPalette();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            readArguments(getArguments());
        }
        if (savedInstanceState != null) {
            mSelectedColor = savedInstanceState.getInt(KEY_SELECTED_COLOR, mSelectedColor);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPalette = new GridLayout(getActivity());
        mPalette.setColumnCount(mColumns);
        refreshPalette();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(mPalette);
        if (mTitleResId != 0) {
            builder.setTitle(mTitleResId);
        }
        return builder.create();
    }

    private void refreshPalette() {
        if (mPalette == null) {
            return;
        }
        mPalette.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int side = Math.round((mSize == SIZE_SMALL ? 48 : 64) * density);
        int margin = Math.round(4 * density);
        for (int color : mColors) {
            addSwatch(new ColorPickerSwatch(getActivity(), color, color == mSelectedColor, this), side, margin);
        }
        if (mShowNoColor) {
            addSwatch(new ColorPickerNoColorSwatch(getActivity(), this), side, margin);
        }
    }

    private void addSwatch(android.view.View swatch, int side, int margin) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = side;
        params.height = side;
        params.setMargins(margin, margin, margin, margin);
        mPalette.addView(swatch, params);
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        if (color != mSelectedColor) {
            mSelectedColor = color;
            refreshPalette();
        }
        dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_COLOR, mSelectedColor);
    }
}
