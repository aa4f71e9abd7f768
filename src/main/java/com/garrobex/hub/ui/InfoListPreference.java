package com.garrobex.hub.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.garrobex.hub.R;

/**
 * A ListPreference with an optional info icon. Clicking the info icon will
 * trigger a click listener.
 * Use setInfoIconVisible() and setInfoClickListener() to control the info icon's
 * behaviour. Clicking anywhere else on the item will trigger the default
 * behaviour.
 */
public class InfoListPreference extends ListPreference {

    /**
     * Interface for monitoring clicks on a preference's info icon.
     */
    public interface InfoClickListener {
        void onInfoClick(View preference);
    }

    private InfoClickListener clickListener;
    private View.OnClickListener iconClickListener;
    private View.OnClickListener rowClickListener;

    public InfoListPreference(Context context) {
        this(context, null);
    }

    public InfoListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupInfoViews();
    }

    private void setupInfoViews() {
        // Use a custom preference widget layout that supports a separate icon button and
        // text content.
        setLayoutResource(R.layout.icon_preference);

        // the info button has its own onclick listener
        iconClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onInfoClick(view);
                }
            }
        };

        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPreferenceManager().showDialog(InfoListPreference.this);
            }
        };
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder view) {
        super.onBindViewHolder(view);

        // clear the click listener on the whole row so it doesn't intercept touches
        view.itemView.setOnClickListener(null);

        ImageView icon = view.itemView.findViewById(android.R.id.icon);
        icon.setOnClickListener(iconClickListener);

        // the row itself needs a click listener too (for list preference to work)
        view.itemView.findViewById(android.R.id.content).setOnClickListener(rowClickListener);
    }

    public void setInfoIconVisible(boolean visible) {
        if (!visible) {
            setIcon(null);
        } else {
            setIcon(R.drawable.commonui_ic_info_outline_grey600_24dp);
        }
    }

    public void setInfoClickListener(InfoClickListener listener) {
        clickListener = listener;
    }
}
