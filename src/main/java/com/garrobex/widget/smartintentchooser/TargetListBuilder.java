/*
 * Collects launcher items for the chooser into one list in the order they are added: account types
 * from the model, contact entries and resolved activities. Callers add items in the order they
 * want them displayed and then read the list with getTargets.
 */
package com.garrobex.widget.smartintentchooser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.launcher.LauncherItem;

import com.garrobex.widget.smartintentchooser.FrecencyData.FrecencyEntry;

import java.util.ArrayList;
import java.util.List;

class TargetListBuilder {
    private HubAccounts model;
    private Intent intent;
    private List<LauncherItem> targets;

    public TargetListBuilder(HubAccounts model, Intent intent) {
        this.model = model;
        this.intent = intent;
        this.targets = new ArrayList<LauncherItem>();
    }

    private HubAccountType createContactTarget(FrecencyEntry targetWrapper) {
        HubAccountType info = null;
        // An accountId of -1 skips resolution, so such an entry can only become a
        // ResolveInfoTarget.
        if (targetWrapper.accountId != -1) {
            info = model.resolveAccountType(targetWrapper.accountId, targetWrapper.accountMimeType, targetWrapper.contactAddress);
        }

        return info;
    }

    public void addModelTargets() {
        for (HubAccountType info : model.getAccountTypes()) {
            targets.add(new AccountTypeItem(info));
        }
    }

    public void addContactTarget(Context context, FrecencyEntry wrapper, boolean checkResolveInfo) {
        ResolveInfo resolveInfo = null;
        // The package manager is asked only on request, using the intent with the entry's
        // component applied.
        if (checkResolveInfo) {
            Intent actionIntent = wrapper.withComponent(intent);
            PackageManager pm = context.getPackageManager();
            resolveInfo = pm.resolveActivity(actionIntent, 0);
        }

        HubAccountType info = createContactTarget(wrapper);
        // A resolved account type takes priority; when neither an account type nor a ResolveInfo
        // is found, the entry is dropped without notice.
        if (info != null) {
            targets.add(new ContactTarget(wrapper, resolveInfo, info));
        } else if (resolveInfo != null) {
            targets.add(new ResolveInfoTarget(resolveInfo, intent));
        }
    }

    public void addResolveTarget(ResolveInfo resolveInfo) {
        targets.add(new ResolveInfoTarget(resolveInfo, intent));
    }

    public List<LauncherItem> getTargets() {
        // Returns the internal list itself, so items added later also appear in a list that was
        // already handed out.
        return targets;
    }
}
