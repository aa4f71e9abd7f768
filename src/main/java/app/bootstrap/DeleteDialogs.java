package app.bootstrap;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.ui.HubActivity;
import com.google.common.base.Preconditions;

import app.account.AccountUtilities;

/**
 * Helpers that show, reuse and dismiss the delete, prompt and prior dialogs by fragment tag, and
 * that read and write the delete-on preference.
 */
public final class DeleteDialogs {

    public enum PriorAction {
        DELETE_PRIOR, MARK_READ_PRIOR
    }

    /**
     * Interface to notify clients of dialog events. The hosting activity is
     * notified when a dialog is dismissed.
     */
    public interface PromptDismissListener {
        /**
         * called when the dialog has been dismissed.
         */
        void onPromptDismissed();
    }

    /**
     * Interface to notify clients of delete dialog events.
     */
    public interface DeleteDialogHost extends PromptDismissListener {
        /**
         * called when the user has confirmed a deletion.
         *
         * @param alwaysDelete
         *            true if user wishes to automatically delete in the future.
         * @param deleteOnType
         *            the id of the checked radio button.
         */
        void onConfirm(boolean alwaysDelete, int deleteOnType);

        /**
         * called when the user has cancelled a deletion.
         */
        void onCancel();

        void onDelete(boolean fromUndoBar);
    }

    /**
     * interface to notify clients of 'prior' (delete-prior or read-prior)
     * events
     */
    public interface PriorDialogHost extends PromptDismissListener {
        /**
         * called when the user has chosen to continue
         *
         * @param arguments
         *            arguments originally sent to the dialog.
         */
        void onContinue(Bundle arguments);
    }

    /**
     * PromptDialog is a {@code DialogFragment} which asks the user to confirm
     * a deletion and where it should be applied.
     */
    public static class PromptDialog extends DialogFragment {

        /**
         * These views are assigned in onCreateDialog. The button handlers and
         * onConfigurationChanged read them, so they must not run before the dialog is created.
         */
        CheckBox alwaysCheckBox;
        RadioGroup radioGroup;
        ScrollView scrollView;

        private AlertDialog.Builder createBuilder() {
            return new AlertDialog.Builder(getActivity(), R.style.AlertDialogButtonTheme);
        }

        /**
         * The hosting activity must implement DeleteDialogHost, or the button and key handlers
         * throw ClassCastException.
         */
        private Dialog buildDialog(final View promptView, final TextView textView) {
            AlertDialog.Builder builder = createBuilder();
            builder.setTitle(R.string.delete_message);
            builder.setView(promptView);

            textView.setText(R.string.delete_explanation);
            builder.setPositiveButton(R.string.delete_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((DeleteDialogHost) getActivity()).onConfirm(alwaysCheckBox.isChecked(), radioGroup.getCheckedRadioButtonId());
                }
            });
            builder.setNegativeButton(R.string.delete_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((DeleteDialogHost) getActivity()).onCancel();
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                    // Only an Enter key-down confirms, using the current checkbox and radio
                    // selection. The key-up of the same press does not confirm a second time.
                    if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                        ((DeleteDialogHost) getActivity()).onConfirm(alwaysCheckBox.isChecked(), radioGroup.getCheckedRadioButtonId());
                        dialog.dismiss();
                    }
                    return false;
                }
            });

            return builder.create();
        }

        /**
         * creates a new instance of a Prompt Dialog.
         *
         * @return the executing instance of the PromptDialog.
         */
        public static PromptDialog newInstance() {
            return new PromptDialog();
        }

        @Override
        public void onConfigurationChanged(final Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // The listener removes itself, so the one-pixel scroll runs only on the first layout
            // after the configuration change.
            scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    scrollView.smoothScrollBy(0, 1);
                    scrollView.removeOnLayoutChangeListener(this);
                }
            });
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @SuppressLint("inflateParams")
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final LayoutInflater factory = getActivity().getLayoutInflater();
            // The view is inflated with no parent because the dialog supplies the container when
            // the builder sets it.
            final View promptView = factory.inflate(R.layout.delete_confirmation_dialog, null);
            alwaysCheckBox = (CheckBox) promptView.findViewById(R.id.chb_always_perform_this_action);
            radioGroup = (RadioGroup) promptView.findViewById(R.id.delete_radio_group);

            if (AccountUtilities.hasDelegateAccount(getActivity())) {
                promptView.findViewById(R.id.delete_warning).setVisibility(View.VISIBLE);
            }

            scrollView = (ScrollView) promptView.findViewById(R.id.scroll_view);
            final TextView textView = (TextView) promptView.findViewById(R.id.text_view_delete_explanation);

            // Outside the hub activity, use a transparent window background.
            if (!(getActivity() instanceof HubActivity)) {
                // This changes the hosting activity's window, not the dialog's window.
                getActivity().getWindow().setBackgroundDrawableResource(R.color.commonui_transparent);
            }

            return buildDialog(promptView, textView);
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            // Every activity that hosts one of these dialogs must implement PromptDismissListener,
            // or dismissal throws ClassCastException.
            super.onDismiss(dialog);
            ((PromptDismissListener) getActivity()).onPromptDismissed();
        }
    }

    /**
     * DeleteDialog is a {@code DialogFragment} which displays a simple delete
     * prompt to the user with OK or Cancel buttons.
     */
    public static class DeleteDialog extends DialogFragment {

        /**
         * create a new instance of a Delete Dialog.
         *
         * @return the executing instance of the DeleteDialog.
         */
        public static DeleteDialog newInstance() {
            DeleteDialog dialog = new DeleteDialog();
            // setTitle and setMessage write into this bundle, so a DeleteDialog must come from
            // newInstance before either is called.
            dialog.setArguments(new Bundle());
            return dialog;
        }

        /**
         * set the message to be used in the dialog display.
         *
         * @param message
         *            the message to be used in the dialog display.
         */
        public void setMessage(final String message) {
            Preconditions.checkNotNull(message);
            getArguments().putString("message", message);
        }

        /**
         * set the title of the dialog.
         *
         * @param title
         *            the title of the dialog.
         */
        public void setTitle(final String title) {
            Preconditions.checkNotNull(title);
            getArguments().putString("title", title);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Title and message are read only when the dialog is built. Changing them on an
            // already shown fragment has no visible effect until the dialog is recreated.
            String message = getArguments().getString("message");
            String title = getArguments().getString("title");
            Preconditions.checkNotNull(message);
            Preconditions.checkNotNull(title);

            // Outside the hub activity, use a transparent window background.
            if (!(getActivity() instanceof HubActivity)) {
                getActivity().getWindow().setBackgroundDrawableResource(R.color.commonui_transparent);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogButtonTheme);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.delete_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((DeleteDialogHost) getActivity()).onDelete(false);
                }
            });
            builder.setNegativeButton(R.string.delete_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    ((DeleteDialogHost) getActivity()).onCancel();
                }
            });

            return builder.create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            ((PromptDismissListener) getActivity()).onPromptDismissed();
        }
    }

    /**
     * PriorDialog is a {@code DialogFragment} which asks the user to confirm
     * a delete-prior or mark-read-prior action.
     */
    public static class PriorDialog extends DialogFragment {

        /**
         * Message, action and count are plain fields, not fragment arguments. They are set between
         * newInstance and show.
         */
        private String message = null;

        PriorAction action;
        int count;

        /**
         * creates a new instance of a Prior Dialog.
         *
         * @return the new PriorDialog.
         */
        public static PriorDialog newInstance(final PriorAction action, final int count, final Bundle arguments) {
            PriorDialog dialog = new PriorDialog();
            dialog.action = action;
            dialog.count = count;
            dialog.setArguments(arguments);
            return dialog;
        }

        /**
         * The message set through setMessage is used only for DELETE_PRIOR. Mark-read text always
         * comes from resources. For example, count 3 puts 3 into the "multiple" format string, and
         * a count of 1 or less uses the singular resource.
         */
        private void configureDialog(final AlertDialog.Builder builder) {
            if (action == PriorAction.DELETE_PRIOR) {
                if (count > 1) {
                    builder.setTitle(String.format(getActivity().getResources().getString(R.string.delete_prior_title_multiple), count));
                } else {
                    builder.setTitle(R.string.delete_prior_title);
                }
                builder.setMessage(message);
            } else {
                builder.setTitle(R.string.mark_read_prior_title);
                if (count > 1) {
                    builder.setMessage(String.format(getActivity().getResources().getString(R.string.mark_read_prior_message_multiple), count));
                } else {
                    builder.setMessage(R.string.mark_read_prior_message);
                }
            }
        }

        /**
         * set the message to be used in the dialog display.
         *
         * @param thisMessage
         *            the message to be used in the dialog display.
         */
        public void setMessage(final String thisMessage) {
            Preconditions.checkNotNull(thisMessage);
            message = thisMessage;
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("message", message);
            outState.putSerializable("action", action);
            outState.putInt("count", count);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            // These are the same arguments passed to newInstance, handed back unchanged to
            // onContinue.
            final Bundle arguments = getArguments();

            if (savedInstanceState != null) {
                message = savedInstanceState.getString("message");
                action = (PriorAction) savedInstanceState.getSerializable("action");
                count = savedInstanceState.getInt("count");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            configureDialog(builder);

            builder.setPositiveButton(R.string.prior_action_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ((PriorDialogHost) getActivity()).onContinue(arguments);
                }
            });
            // Cancel only dismisses the dialog. onPromptDismissed still fires through onDismiss.
            builder.setNegativeButton(R.string.delete_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // cancel was clicked. no-op.
                }
            });

            return builder.create();
        }

        @Override
        public void onDismiss(final DialogInterface dialog) {
            super.onDismiss(dialog);
            ((PromptDismissListener) getActivity()).onPromptDismissed();
        }
    }

    /**
     * Shows the delete dialog.
     *
     * @param activity
     *            the activity used to create the dialog.
     * @param messageId
     *            the message id to use.
     * @return the dialog that was displayed.
     */
    public static DeleteDialog showDeleteDialog(final Activity activity, final int messageId) {
        DeleteDialog fragment;
        // A fragment already registered under this tag is reused, so repeated calls never stack
        // two delete dialogs.
        fragment = (DeleteDialog) activity.getFragmentManager().findFragmentByTag("delete_dialog");
        if (fragment == null) {
            fragment = DeleteDialog.newInstance();
        }
        fragment.setTitle(activity.getString(R.string.delete_message));
        fragment.setMessage(activity.getString(messageId));
        // A fragment that is already added is not shown again. The title and message written above
        // only apply when its dialog is next created.
        if (!fragment.isAdded()) {
            fragment.show(activity.getFragmentManager(), "delete_dialog");
        }
        return fragment;
    }

    /**
     * Shows the delete dialog.
     *
     * @param activity
     *            the activity used to create the dialog.
     * @param titleId
     *            the title id to use.
     * @param messageId
     *            the message id to use.
     * @return the dialog that was displayed.
     */
    public static DeleteDialog showDeleteDialogWithTitle(final Activity activity, final int titleId, final int messageId) {
        DeleteDialog fragment;
        fragment = (DeleteDialog) activity.getFragmentManager().findFragmentByTag("delete_dialog");
        if (fragment == null) {
            fragment = DeleteDialog.newInstance();
        }
        fragment.setTitle(activity.getString(titleId));
        fragment.setMessage(activity.getString(messageId));
        if (!fragment.isAdded()) {
            fragment.show(activity.getFragmentManager(), "delete_dialog");
        }
        return fragment;
    }

    /**
     * Shows the prior dialog.
     *
     * @param activity
     *            the activity used to create the dialog.
     * @param messageId
     *            the message id to use.
     * @param arguments
     *            the arguments to pass to the dialog
     * @param action
     *            the {@link PriorAction} determines whether delete or mark as
     *            read prior
     * @return the dialog that was displayed.
     */
    public static PriorDialog showPriorDialog(final Activity activity, final int messageId, final PriorAction action, final int count, final Bundle arguments) {

        // A reused PriorDialog keeps its original action, count and arguments. Only the message is
        // replaced.
        PriorDialog priorDialog = (PriorDialog) activity.getFragmentManager().findFragmentByTag("prior_dialog");
        if (priorDialog == null) {
            priorDialog = PriorDialog.newInstance(action, count, arguments);
        }
        priorDialog.setMessage(activity.getString(messageId));

        if (!priorDialog.isAdded()) {
            priorDialog.show(activity.getFragmentManager(), "prior_dialog");
        }
        return priorDialog;
    }

    /**
     * Shows the prompt dialog.
     *
     * @param activity
     *            the activity used to create the dialog.
     * @return the dialog that was displayed.
     */
    public static PromptDialog showPromptDialog(final Activity activity) {

        PromptDialog fragment;
        fragment = (PromptDialog) activity.getFragmentManager().findFragmentByTag("prompt_dialog");
        if (fragment == null) {
            fragment = PromptDialog.newInstance();
        }
        if (!fragment.isAdded()) {
            fragment.show(activity.getFragmentManager(), "prompt_dialog");
        }
        return fragment;
    }

    /**
     * Dismisses the prompt dialog.
     *
     * @param activity
     *            the activity used to create the dialog.
     */
    public static void dismissPrompt(final Activity activity) {
        // dismissAllowingStateLoss lets this run even after the activity has saved its state.
        final PromptDialog dialog = (PromptDialog) activity.getFragmentManager().findFragmentByTag("prompt_dialog");
        if (dialog != null && dialog.isAdded()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Enumerated values representing what the delete confirmation dialog
     * options are set to. Used for persistence in the preferences and when
     * constructing dialogs.
     */
    public enum DeleteOnMode {
        HUB_ONLY, HUB_AND_SERVER, PROMPT
    }

    /**
     * Saves the specified DeleteOnMode in preferences.
     *
     * @param context
     *            the context to use.
     * @param mode
     *            the delete on mode to set.
     */
    public static void saveDeleteOnMode(final Context context, final DeleteOnMode mode) {
        // This always clears the confirm preference, so a saved mode also turns off the delete
        // confirmation.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String confirmKey = context.getResources().getString(R.string.pref_key_del_mess_confirm);
        String deleteMode;
        // Every mode other than HUB_ONLY is written as the hub-and-server value.
        if (mode == DeleteOnMode.HUB_ONLY) {
            deleteMode = context.getResources().getString(R.string.pref_key_delete_on_hub_only);
        } else {
            deleteMode = context.getResources().getString(R.string.pref_key_delete_on_hub_and_server);
        }
        editor.putString(context.getResources().getString(R.string.pref_key_delete_on), deleteMode);
        editor.putBoolean(confirmKey, false);
        editor.apply();
    }

    /**
     * Gets the {@link DeleteOnMode} that is currently set.
     *
     * @param context
     *            the context to use.
     * @param deleteOnMode
     *            the delete on mode as specified in application settings.
     * @return the delete on mode.
     */
    public static DeleteOnMode getDeleteOnMode(final Context context, final String deleteOnMode) {
        // A missing value and any string that matches none of the three preference values both
        // give PROMPT.
        if (deleteOnMode == null) {
            return DeleteOnMode.PROMPT;
        }
        final String serverAndDeviceDeleteMode = context.getResources().getString(R.string.pref_key_delete_on_hub_and_server);
        final String deviceOnlyDeleteMode = context.getResources().getString(R.string.pref_key_delete_on_hub_only);
        final String anytimeDeleteMode = context.getResources().getString(R.string.pref_key_delete_on_prompt);
        DeleteOnMode mode = DeleteOnMode.PROMPT;
        if (deleteOnMode.equals(deviceOnlyDeleteMode)) {
            mode = DeleteOnMode.HUB_ONLY;
        } else if (deleteOnMode.equals(serverAndDeviceDeleteMode)) {
            mode = DeleteOnMode.HUB_AND_SERVER;
        } else if (deleteOnMode.equals(anytimeDeleteMode)) {
            mode = DeleteOnMode.PROMPT;
        }
        return mode;
    }
}
