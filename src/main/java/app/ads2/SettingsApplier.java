/*
 * Applies a fetched settings JSON result and returns an already completed future. On success the
 * app settings string is stored through the service locator's logger settings. In every case the
 * m03 store then records the outcome, and its l() value goes to the b13 task.
 */
package app.ads2;

import com.google.android.gms.internal.ads.b13;
import com.google.android.gms.internal.ads.bj3;
import com.google.android.gms.internal.ads.hi3;
import com.google.android.gms.internal.ads.m03;

import concurrent.FutureResult;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsApplier implements hi3 {
	public final b13 settingsTask;
	public final m03 settingsStore;

	public SettingsApplier(b13 settingsTask, m03 settingsStore) {
		this.settingsTask = settingsTask;
		this.settingsStore = settingsStore;
	}

	@Override
	public final FutureResult a(Object o) throws JSONException {
		JSONObject jSONObject = (JSONObject) o;
		// A missing isSuccessful key counts as failure, so the store is still updated, with false.
		boolean isSuccessful = jSONObject.optBoolean("isSuccessful", false);
		if (isSuccessful) {
			// getString throws JSONException when appSettingsJson is absent, which stops the
			// method before the store is updated.
			String appSettingsJson = jSONObject.getString("appSettingsJson");
			ServiceLocator.getLogger().getSettings().setAppSettingsJson(appSettingsJson);
		}
		m03 settingsStore = this.settingsStore;
		b13 settingsTask = this.settingsTask;
		settingsStore.E0(isSuccessful);
		settingsTask.b(settingsStore.l());
		return bj3.h(null);
	}
}
