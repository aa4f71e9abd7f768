package messageview;

import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;

import app.conversation.ConversationMessage;
import app.cursor.CursorResult;
import app.viewmodel.SecureConversationMessage;

import com.garrobex.common.ui.categories.CategoryPickerDialog;
import com.garrobex.emailviews.ui.AbstractConversationViewFragment;
import com.garrobex.message.service.CategoryValue;

import java.util.List;

/**
 * Main message reader fragment. Responsible for showing a single message to the user
 */
//CHECKSTYLE:OFF
public class MessageDetailFragment extends BaseMessageFragment
    implements CategoryPickerDialog.OnCategoriesSelectedListener {
//CHECKSTYLE:ON
    private final AbstractConversationViewFragment.RestartLoaderCallbacks viewHelper = createRestartLoaderCallbacks();

    @Override
    protected void updateConversation(final ConversationMessage conversation) {
        //check for null
        if (conversation == null) {
            return;
        }
        //do not start message loader, if it is already running
        getLoaderManager().destroyLoader(3);
        // message must be set before super.updateConversation, because onMessageLoaded reads it.
        message = conversation;

        //load the UI
        super.updateConversation(conversation);

        //begin message loading process for single message
        if (loaderHelper == null) {
            loaderHelper = new MessageLoaderController(conversation, getLoaderManager(), this);
            // 10 is the id that onMessageLoaded cancels after a successful decode.
            loaderHelper.restartLoader(10);
        }
    }

    @Override
    protected DetailLoaderCallbacks createMessageLoaderCallbacks() {
        return new DetailLoaderCallbacks();
    }

    /**
     * Creates the message loader for this fragment
     */
    protected class DetailLoaderCallbacks extends AbstractConversationViewFragment.MessageLoaderCallbacks {

        @Override
        protected Loader<CursorResult<ConversationMessage>> createMessageLoader(final Uri uri,
                                                                                final Bundle bundle) {
            return new AbstractConversationViewFragment.MessageCursorLoader(activity.getBaseContext(), uri, SecureConversationMessage.CURSOR_CREATOR, bundle);
        }

    }


    @Override
    public void onCategoriesSelected(final List<CategoryValue> categories) {
        // The categories go to both the conversation and the header presenter, so the two stay in
        // step.
        conversation.setCategories(categories);
        detailPresenter.setCategories(categories);
    }

    @Override
    public void onDestroy() {
        // force loaders to stop so that there are no leaks
        getLoaderManager().destroyLoader(11);
        getLoaderManager().destroyLoader(12);
        super.onDestroy();
    }


    @Override
    public void performMessageAction(final String actionName, final boolean increaseCount) {
        //disable mark as read
        suppressMarkRead = true;
        super.performMessageAction(actionName, increaseCount);
    }

    @Override
    public boolean isInlineImageMode() {
        return true;
    }
}
