/*
 * Holds one account's notification preferences and identity as AccountDetailsCache fills them in.
 * Its defaults apply until an account row or a settings value overrides them. A hasDetails flag
 * records that the settings rows were read, and helpers draw a round colored icon.
 */
package notify.account;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import app.log.Logger;

public class AccountNotificationSettings {
	private long   accountId     = 0;
	private String accountName   = "";
	private String displayName;
	private String notificationKey = "";
	private boolean enabledForAccount = false;
	private boolean ledEnabled     = false;
	/**
	 * Defaults: LED off in opaque black, sound and vibration off with a count of one, no sound
	 * URI, heads-up 0, and the account color in the same grey that createDefaultIcon draws.
	 */
	private int     ledColor       = 0xff000000;
	private boolean soundEnabled   = false;
	private boolean vibrateEnabled = false;
	private int     vibrateCount     = 1;
	private Uri soundFileUri = null;
	private int     headsUp        = 0;
	private int     accountColor   = 0xff888888;
	/**
	 * False until markDetailsLoaded is called; AccountDetailsCache checks it to decide whether to
	 * read the settings rows.
	 */
	private boolean hasDetails = false;

	/**
	 * Fills a 64x64 ARGB bitmap with a circle of radius 32 centred at (32, 32), so the disc
	 * touches all four edges and the corners stay transparent.
	 */
	static Bitmap createIcon(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		Bitmap bm = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		canvas.drawCircle(32, 32, 32, paint);
		return bm;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public void setSoundFileUri(Uri uriString) {
		this.soundFileUri = uriString;
	}

	public void setVibrateCount(int vibrateCount) {
		this.vibrateCount = vibrateCount;
	}

	public void setVibrateEnabled(boolean vibrateEnabled) {
		this.vibrateEnabled = vibrateEnabled;
	}

	public Bitmap createDefaultIcon() {
		return createIcon(0xff888888);
	}

	public int getAccountColor() {
		return accountColor;
	}

	public long getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getNotificationKey() {
		return notificationKey;
	}

	public int getHeadsUp() {
		return headsUp;
	}

	public int getLedColor() {
		return ledColor;
	}

	public boolean hasDetails() {
		return hasDetails;
	}

	public Uri getSoundFileUri() {
		return soundFileUri;
	}

	public int getVibrateCount() {
		return vibrateCount;
	}

	/**
	 * Returns enabledForAccount, not ledEnabled; AccountDetailsCache sets enabledForAccount when
	 * the account has any settings row.
	 */
	public boolean isLedEnabledForAccount() {
		return enabledForAccount;
	}

	public boolean isLedEnabled() {
		return ledEnabled;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	public void setAccountColor(int accountColor) {
		this.accountColor = accountColor;
	}

	/**
	 * Also rewrites accountName from the id, so id 42 gives "bbry.notif.42" and replaces any
	 * earlier setAccountName value.
	 */
	public void setAccountId(long accountId) {
		this.accountId = accountId;

		setAccountName("bbry.notif." + Long.toString(accountId));
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	@SuppressWarnings("HardCodedStringLiteral")
	public String toString() {
		// The entry labelled displayName prints notificationKey passed through
		// Logger.redactEmailAddress; the displayName field itself is not printed.
		return "accountID: " + Long.toString(accountId)
				+ " ; accountName: " + accountName
				+ " ; accountColor: " + Integer.toString(accountColor)
				+ " ; displayName: " + Logger.redactEmailAddress("NOTIF",notificationKey)
				+ " ; enabledForAccount: " + Boolean.toString(enabledForAccount)
				+ " ; ledEnabled: " + Boolean.toString(ledEnabled)
				+ " ; ledColor: " + ledColor
				+ " ; soundEnabled: " + Boolean.toString(soundEnabled)
				+ " ; soundFileUri: " + (soundFileUri != null ? soundFileUri.toString() : "")
				+ " ; vibrateEnabled: " + Boolean.toString(vibrateEnabled)
				+ " ; vibrateCount: " + Integer.toString(vibrateCount)
				+ " ; headsUp: " + Integer.toString(headsUp);

	}

	public void setNotificationKey(String notificationKey) {
		this.notificationKey = notificationKey;
	}

	public void setEnabledForAccount(boolean enabledForAccount) {
		this.enabledForAccount = enabledForAccount;
	}

	public void setHeadsUp(int state) {
		headsUp = state;
	}

	public void setLedColor(int ledColor) {
		this.ledColor = ledColor;
	}

	public void setLedEnabled(boolean ledEnabled) {
		this.ledEnabled = ledEnabled;
	}

	/**
	 * One-way: nothing in this class clears hasDetails again.
	 */
	public void markDetailsLoaded() {
		hasDetails = true;
	}

}
