/*
 * Cursor result that builds ConversationMessage models and attaches a shared conversation source
 * to each one. setSource should be called before createMessage. Otherwise the messages carry a
 * null source, and their getConversation returns null.
 */
package app.conversation;

import android.database.Cursor;

import com.garrobex.message.service.ConversationValue;

import app.cursor.CursorCreator;
import app.cursor.CursorResult;

public class ConversationMessageCursor extends CursorResult<ConversationMessage> {
	private ConversationMessageCursor.ConversationSource source;

	public ConversationMessageCursor(Cursor cursor, CursorCreator<ConversationMessage> creator) {
		super(cursor, creator);
	}

	public ConversationMessage createMessage() {
		ConversationMessage message = this.getModel();
		message.setConversation(source);
		return message;
	}

	public void setSource(ConversationSource source) {
		this.source = source;
	}

	public boolean canRequery() {
		return true;
	}

	public interface ConversationSource {
		ConversationValue getConversation();
	}
}
