/*
 * Package-private abstract base that declares ActionMode.Callback without implementing any of its
 * methods.
 */
package com.garrobex.hub.ui.search;

import android.view.ActionMode;

abstract class ActionModeCallback implements ActionMode.Callback {
}
