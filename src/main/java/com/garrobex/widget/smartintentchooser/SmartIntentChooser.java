package com.garrobex.widget.smartintentchooser;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.launcher.LauncherItem;
import app.launcher.ListFilter;
import app.profile.ProfileGateway;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

/**
 * The compose chooser: frequently used contacts as a grid on top, then the accounts (and, when
 * filtering, the apps) that can handle the host activity's intent. Choosing one starts its intent
 * in the item's profile and tells the OnIntentChosenListener.
 */
public class SmartIntentChooser extends LinearLayout {

    /**
     * Told of the intent that was started for the chosen target.
     */
    public interface OnIntentChosenListener {
        void onIntentChosen(Intent intent);
    }

    private static final int MAX_FREQUENT = 8;

    private final HubAccounts model;
    private final ChooserAdapter chooserAdapter;
    private final FrecencyAdapter frecencyAdapter;
    private OnIntentChosenListener listener;

    public SmartIntentChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        Activity activity = findActivity(context);
        Intent intent = activity != null ? activity.getIntent() : new Intent(Intent.ACTION_SEND);

        model = new HubAccounts(context);
        chooserAdapter = new ChooserAdapter(context, intent, model, 0);
        frecencyAdapter = new FrecencyAdapter(context, intent, model, MAX_FREQUENT);

        FrequentGroup frequentGroup = new FrequentGroup(context, null);
        frequentGroup.setAdapter(frecencyAdapter);
        frequentGroup.setOnItemClickListener(new FrequentGroup.ItemClickListener() {
            @Override
            public void onItemClick(int index) {
                choose(frecencyAdapter.prepareItem(index));
            }
        });
        addView(frequentGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ListView list = new ListView(context);
        list.setAdapter(chooserAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(chooserAdapter.getTarget(position));
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        model.loadForIntent(intent);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The filter limits the targets and, while it filters, adds the apps that handle the intent.
     */
    public void setFilter(ListFilter filter) {
        chooserAdapter.setFilter(filter);
        frecencyAdapter.setFilterCallback(filter);
    }

    public void setOnIntentChosenListener(OnIntentChosenListener listener) {
        this.listener = listener;
    }

    private void choose(LauncherItem item) {
        Intent chosen = item.getIntent();
        if (chosen != null) {
            // Apps found by the package manager belong to this profile.
            ProfileValue profile = item.getProfileValue() != null ? item.getProfileValue()
                    : ProfileManager.getCurrentProfile(getContext());
            ProfileGateway.getInstance().sendIntent(getContext(), profile, chosen);
        }
        if (listener != null) {
            listener.onIntentChosen(chosen);
        }
    }
}
