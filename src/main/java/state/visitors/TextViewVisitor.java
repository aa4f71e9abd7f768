/*
 * Adds six TextView styling hooks to CursorVisitor, for implementations that style list text by
 * item state.
 */
package state.visitors;

import android.widget.TextView;

public interface TextViewVisitor extends CursorVisitor {
    void styleAsDimmed(TextView textView);

    void styleAsHighlighted(TextView textView);

    void styleAsMuted(TextView textView);

    void styleAsDraft(TextView textView);

    void styleAsStarred(TextView textView);

    void styleAsUnread(TextView textView);
}
