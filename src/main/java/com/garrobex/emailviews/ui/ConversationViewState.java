package com.garrobex.emailviews.ui;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.message.service.MessageValue;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Parcelable state of the messages shown in a conversation view.
 * <p/>
 * It also contains an internal byte array.
 */
public class ConversationViewState implements Parcelable {

    /**
     * Map holding message states.
     */
    private final Map<Uri, MessageViewState> messageStates = Maps.newHashMap();

    /**
     * Internal byte array holding extra state; kept by the copy constructor and parceled.
     */
    private byte[] rawState;

    /**
     * Clears all the states in this object.
     */
    public void clearStates() {
        messageStates.clear();
    }

    /**
     * Checks if a given message has a state in this object.
     *
     * @param message The message to look for.
     * @return True if this message has a state, false otherwise.
     */
    public boolean hasState(MessageValue message) {
        return messageStates.containsKey(message.entityUri);
    }

    /**
     * Get the position of a given message.
     *
     * @param message The given message to look for.
     * @return The position of the message, or -1 if the message has no state.
     */
    public Integer getPosition(MessageValue message) {
        MessageViewState state = messageStates.get(message.entityUri);
        // Any stored position, or -1 when the message has no state here.
        return (state == null) ? Integer.valueOf(-1) : state.position;
    }

    /**
     * False when the message has no state here.
     */
    public boolean isDeliveryRequested(MessageValue message) {
        MessageViewState state = messageStates.get(message.entityUri);
        return state != null && state.deliveryRequested;
    }

    /**
     * Checks if this object has any states.
     *
     * @return True if this object has no states.
     */
    public boolean isEmpty() {
        return messageStates == null || messageStates.isEmpty();
    }

    /**
     * Checks if a given message is read.
     *
     * @param message The given message to look for.
     * @return True if the message has a state and is not unread, false otherwise.
     */
    public boolean isRead(MessageValue message) {
        MessageViewState state = messageStates.get(message.entityUri);
        return (state != null) && !state.unread;
    }

    /**
     * Removes the state of the given message.
     *
     * @param message The message to remove.
     */
    public void removeState(MessageValue message) {
        messageStates.remove(message.entityUri);
    }

    /**
     * Set the position of the given message.
     *
     * @param message  The given message.
     * @param position The position of the message.
     */
    public void setPosition(MessageValue message, int position) {
        MessageViewState state = messageStates.get(message.entityUri);
        // A missing state is created on demand, so setting one field leaves the others at their
        // defaults: not unread, null position and no delivery request. The put is needed only for
        // a new state, but repeating it is harmless.
        if (state == null) state = new MessageViewState();
        state.position = position;
        messageStates.put(message.entityUri, state);
    }

    /**
     * Sets the unread state of a message.
     *
     * @param message The message.
     * @param unread  True if the message is unread, false otherwise.
     */
    public void setUnread(MessageValue message, boolean unread) {
        MessageViewState state = messageStates.get(message.entityUri);
        if (state == null) state = new MessageViewState();
        state.unread = unread;
        messageStates.put(message.entityUri, state);
    }

    public void setDeliveryRequested(MessageValue message, boolean requested) {
        MessageViewState state = messageStates.get(message.entityUri);
        if (state == null) state = new MessageViewState();
        state.deliveryRequested = requested;
        messageStates.put(message.entityUri, state);
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Bundle keys must be Strings, so each Uri is stored by its string form. The reading
        // constructor turns them back with Uri.parse.
        Bundle states = new Bundle();
        for (Uri uri : messageStates.keySet()) {
            MessageViewState state = messageStates.get(uri);
            states.putParcelable(uri.toString(), state);
        }
        // The write order is the bundle first, then the byte array. The Parcel constructor must
        // read them in that same order.
        dest.writeBundle(states);
        dest.writeByteArray(rawState);
    }

    public ConversationViewState() {}

    /**
     * Copy constructor; only the internal byte array is copied.
     *
     * @param copy The object to copy.
     */
    public ConversationViewState(ConversationViewState copy) {
        // Only the array reference is shared, so both objects point at one array. The message
        // states start out empty.
        rawState = copy.rawState;
    }

    private ConversationViewState(Parcel in, ClassLoader loader) {
        // The loader resolves the MessageViewState values inside the bundle. It is this class's
        // loader when the one-argument createFromParcel is used.
        Bundle states = in.readBundle(loader);
        for (String key : states.keySet()) {
            MessageViewState state = states.getParcelable(key);
            messageStates.put(Uri.parse(key), state);
        }
        // If a null array was written, this reads back null.
        rawState = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A ClassLoaderCreator lets the caller's loader be passed down when the nested
     * MessageViewState entries are unparceled.
     */
    public static final ClassLoaderCreator<ConversationViewState> CREATOR = new ClassLoaderCreator<ConversationViewState>() {
        @Override
        public ConversationViewState createFromParcel(Parcel source, ClassLoader loader) {
            return new ConversationViewState(source,loader);
        }

        @Override
        public ConversationViewState createFromParcel(Parcel source) {
            return new ConversationViewState(source, ConversationViewState.class.getClassLoader());
        }

        @Override
        public ConversationViewState[] newArray(int size) {
            return new ConversationViewState[size];
        }
    };

    /**
     * State of a message.
     */
    static class MessageViewState implements Parcelable {

        /**
         * State of the message read or unread.
         */
        public boolean unread;

        /**
         * Position of the message.
         */
        public Integer position;

        public boolean deliveryRequested;

        public MessageViewState() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(unread ? 1 : 0);
            // -1 stands for a null position, so a stored position of -1 reads back as null. For
            // example, unread with position 3 and no delivery request is written as 1, 3, 0.
            dest.writeInt(position == null ? -1 : position);
            dest.writeInt(deliveryRequested ? 1 : 0);
        }

        private MessageViewState(Parcel in) {
            // Three ints are read in the same order they were written: unread, position,
            // deliveryRequested.
            unread = in.readInt() != 0;
            int pos = in.readInt();
            position = pos == -1 ? null : pos;
            deliveryRequested = in.readInt() != 0;
        }

        public static final Parcelable.Creator<MessageViewState> CREATOR
                = new Parcelable.Creator<MessageViewState>() {
            public MessageViewState createFromParcel(Parcel in) {
                return new MessageViewState(in);
            }

            public MessageViewState[] newArray(int size) {
                return new MessageViewState[size];
            }
        };
    }
}
