/*
 * Keeps the message, its resource id and the dismissable flag of text alerts in one TextParams
 * object, and rejects null or empty messages and non-positive resource ids. setMessage also
 * refuses changes once the alert has been realized.
 */
package com.garrobex.widget.alertview;

/**
 * Base class for Alert views that require a message string.
 */
abstract class TextAlert extends Alert {

    /**
     * The reference is final, but setters change the fields inside it.
     */
    final TextParams params = new TextParams();

    static void requireText(CharSequence message) {
        if (message == null) {
            // Null and empty messages are rejected separately, each with its own message.
            throw new IllegalArgumentException("Cannot set null string");
        } else if (message.length() == 0) {
            throw new IllegalArgumentException("Cannot set an empty string");
        }
    }

    static void requireResId(int resId) {
        if (resId <= 0) {
            throw new IllegalArgumentException("Resource ids must be greater than 0");
        }
    }

    TextParams getParams() {
        return params;
    }

    public void setDismissable(boolean dismissable) {
        params.dismissable = dismissable;
    }

    public void setMessage(CharSequence message) {
        ensureCreated();
        requireText(message);
        this.params.message = message;
        // Setting text directly clears any resource id, so the text is used; validate passes when
        // either one is set.
        this.params.messageResId = 0;
    }

    /**
     * Text parameters of the alert
     */
    static class TextParams {

        int messageResId = 0;
        boolean dismissable;
        CharSequence message;

        void validate() {
            // Neither a message nor a resource id has been set.
            if (message == null && messageResId == 0) {
                throw new IllegalStateException("Alert has no message set");
            }
        }
        @Override
        public boolean equals(Object o){
            // Equal when the messages are equal (two nulls count as equal), the resource ids match
            // and the dismissable flags match.
            boolean returnValue = false;
            if(o == null){
                returnValue = false;
            } else if(o == this){
                returnValue = true;
            } else if(!(o instanceof TextParams)){
                returnValue = false;
            } else {
                TextParams toCompare = (TextParams) o;
                boolean messageSame = false;
                if(message != null){
                    messageSame = message.equals(toCompare.message);
                } else{
                    messageSame = toCompare.message == null;
                }
                returnValue = messageSame && (messageResId == toCompare.messageResId) &&
                        (dismissable == toCompare.dismissable);
            }
            return returnValue;
        }
    }
}
