/*
 * Builds the long-press menu for an email address. setAddress must be called before the menu is
 * created. With an empty or null address no menu is inflated. Otherwise the header shows the
 * address, the compose item carries a mailto VIEW intent, and the copy item puts the address on
 * the clipboard.
 */
package app.conversation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.resources.IdsMain;
import app.resources.IdsSecond;

public class ContextMenuHelper implements View.OnCreateContextMenuListener {
	private static final int copyItemId;
	private static final int composeItemId;

	static {
		copyItemId = IdsMain.copyAddress;
		composeItemId = IdsMain.sendEmail;
	}

	private final Context context;
	private CharSequence address;

	public ContextMenuHelper(Context context) {
		this.context = context;
	}

	private static int getMenuResource() {
		return IdsSecond.emailAddressMenu;
	}

	private void copyToClipboard(CharSequence text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService("clipboard");
		// The clip is stored with a null label and holds only the plain address text.
		clipboard.setPrimaryClip(ClipData.newPlainText((CharSequence) null, text));
	}

	public void setAddress(CharSequence address) {
		this.address = address;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!TextUtils.isEmpty(address)) {
			MenuInflater inflater = new MenuInflater(context);
			inflater.inflate(getMenuResource(), menu);
			menu.setHeaderTitle(address);
			Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("mailto:" + address));
			// FLAG_ACTIVITY_NEW_TASK is required because this context may not be an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			menu.findItem(composeItemId).setIntent(intent);
			// The listener captures the address at creation time, so a later setAddress does not
			// change what an already-built menu copies.
			menu.findItem(copyItemId).setOnMenuItemClickListener(new CopyMenuItemListener(address));
		}

	}

	private class CopyMenuItemListener implements MenuItem.OnMenuItemClickListener {
		private final CharSequence address;

		public CopyMenuItemListener(CharSequence address) {
			this.address = address;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			copyToClipboard(address);
			return true;
		}
	}
}
