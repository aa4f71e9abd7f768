package provider;

/**
 * Message and conversation URIs of the message provider under the names the notification code
 * uses; the values are those of AttachmentContract2.
 */
public final class DataGraphContract {

    private DataGraphContract() {
    }

    public static final class Message extends AttachmentContract2.MessageUris {
    }

    public static final class Conversation extends AttachmentContract2.ConversationContract {
    }
}
