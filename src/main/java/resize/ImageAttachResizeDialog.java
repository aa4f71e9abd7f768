package resize;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.hub.R;

/**
 * Lets the user pick the size image attachments are sent at (0 original, 1 small, 2 medium,
 * 3 large), each shown with the total size of the attachments at that scale; the pick goes to the
 * compose controller with the action that asked (send, or none).
 */
public class ImageAttachResizeDialog extends DialogFragment {
    private static final int[] LABELS = {R.string.image_size_original, R.string.image_size_small,
            R.string.image_size_medium, R.string.image_size_large};

    private ArrayAdapter<String> adapter;

    public static ImageAttachResizeDialog newInstance(int scale, int action, int size0, int size1, int size2, int size3) {
        ImageAttachResizeDialog dialog = new ImageAttachResizeDialog();
        Bundle args = new Bundle();
        args.putInt("scale", scale);
        args.putInt("action", action);
        args.putIntArray("sizes", new int[]{size0, size1, size2, size3});
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The attachments' sizes changed while the dialog is open.
     */
    public void updateSizes(int size0, int size1, int size2, int size3) {
        getArguments().putIntArray("sizes", new int[]{size0, size1, size2, size3});
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(labels());
        }
    }

    private String[] labels() {
        int[] sizes = getArguments().getIntArray("sizes");
        String[] labels = new String[LABELS.length];
        for (int i = 0; i < LABELS.length; i++) {
            labels[i] = getString(LABELS[i], Formatter.formatShortFileSize(getActivity(), sizes[i]));
        }
        return labels;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, labels());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.image_size_title)
                .setSingleChoiceItems(adapter, getArguments().getInt("scale"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        ((ComposeActivity) getActivity()).getComposeController()
                                .setImageScale(which, getArguments().getInt("action"));
                        d.dismiss();
                    }
                })
                .create();
        return dialog;
    }
}
