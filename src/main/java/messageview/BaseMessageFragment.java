package messageview;

import android.app.LoaderManager;
import android.content.Context;
import android.os.Bundle;

import app.conversation.ConversationMessage;
import app.messageutil.MessageCryptoHelper;
import app.messageview.SecureMessageHeader;
import app.viewmodel.SecureEmailDecodeInfo;

import com.garrobex.emailviews.ui.EmailViewFragment;
import com.garrobex.message.service.MessageValue;

public abstract class BaseMessageFragment extends EmailViewFragment implements MessageLoadListener {

    protected MessageLoaderController loaderHelper;
    protected SecureMessageHeader detailPresenter;
    protected MessageValue message;

    @Override
    public void onMessageLoaded(final SecureEmailDecodeInfo decodeInfo) {
        //set the header sender and category views
        if (detailPresenter == null) {
            detailPresenter = new SecureMessageHeader(getBaseContext(), getView());
            // Initialize the header and start the category and sender loaders
            detailPresenter.setMessage(message);
            final LoaderManager loaderManager = getLoaderManager();
            final Bundle bundle = new Bundle(1);
            bundle.putString("message_id", String.valueOf(decodeInfo.messageId));
            loaderManager.initLoader(12, bundle, detailPresenter);
            loaderManager.initLoader(11, bundle, detailPresenter);
        }

        //check if no message obtained
        if (decodeInfo == null) {
            return;
        }

        //load message
        detailPresenter.bind(decodeInfo);

        //if message is an error message
        if (MessageCryptoHelper.isError(decodeInfo.decodeError)) {
            //set the render error view
            renderer.showError();
        } else {
            //update the conversation ui
            final ConversationMessage message = (ConversationMessage) this.message;
            // Calling super skips MessageDetailFragment's override, which would destroy loader 3
            // and could create a new controller.
            super.updateConversation(message);
            // Loader 10 is stopped only after a successful decode. An error result leaves it
            // running.
            loaderHelper.cancelLoader(10);
        }
    }

    @Override
    public Context getBaseContext() {
        return getActivity().getBaseContext();
    }


}
