/*
 * A block that shows how many entries a conversation super block holds and reports the block's id
 * when tapped. The count is the size of data.entries, or 0 when no block is set. Clicks are taken
 * only on the inner container and passed to the callback, or logged as a warning when no callback
 * is attached. onFinishInflate must run before setParameters, which uses the count view without
 * checking it.
 */
package com.garrobex.emailviews.ui.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.emailviews.ui.ConversationViewFragment;

import app.log.Logger;
import app.resources.IdsMain;

/**
 * This is the super block view which consists of a clickable container and a counter
 */
public class MessageSuperBlockView extends LinearLayout implements View.OnClickListener {

    public interface SuperBlockCallback {

        /**
         * Called when the super block is clicked
         * @param id the id of the superblock that was chosen
         */
        void onBlockSelected(long id);
    }

    /**
     * Null until setParameters runs; while null, the count shows 0.
     */
    private ConversationViewFragment.SuperBlock data;
    private RelativeLayout container;
    private TextView countView;
    private SuperBlockCallback callback;

    public MessageSuperBlockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageSuperBlockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Re-reads the size of the current block's entry list, so three entries show "3". Before
     * inflation, when countView is still null, it does nothing.
     */
    public void updateCount() {
        if (countView != null) {
            countView.setText(Integer.toString(data == null ? 0 : data.entries.size()));
        }
    }

    /**
     * Registered on the container only, so taps elsewhere in this layout do not report a
     * selection.
     */
    @Override
    public void onClick(View v) {
        if (callback != null) {
            callback.onBlockSelected(data.id);
        } else {
            Logger.warn("Message_super_block_view", "no call back attached to super block view");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (RelativeLayout) findViewById(IdsMain.superBlockContainer);
        countView = (TextView) findViewById(IdsMain.superBlockCount);
        // Shows 0 when no block has been set yet.
        countView.setText(Integer.toString(data == null ? 0 : data.entries.size()));
        container.setOnClickListener(this);
    }

    /**
     * Accepts null, which resets the count to 0.
     */
    public void setParameters(ConversationViewFragment.SuperBlock data) {
        this.data = data;
        countView.setText(Integer.toString(data == null ? 0 : data.entries.size()));
    }

    public void setSuperBlockCallback(SuperBlockCallback callback) {
        this.callback = callback;
    }
}
