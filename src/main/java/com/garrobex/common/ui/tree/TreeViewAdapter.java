package com.garrobex.common.ui.tree;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import app.log.Logger;

import app.res2.StringIds;

/** Tree view list adapter */
public abstract class TreeViewAdapter<NODE_ID> extends BaseAdapter {

    private final static String TAG = "AbstractTreeViewAdapter";

    /** Data set observer */
    private  DataSetObserver observer = new AdapterDataObserver();
    /** Indicator click listener */
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        /**
         * <p>Process "Indicator click" event.</p>
         */
        @Override
        public void onClick(View view) {
            // The tag is the node ID that updateNodeView stores on the indicator together with
            // this listener.
            Object nodeId = view.getTag();
            toggleNode((NODE_ID) nodeId);
        }
    };
    /** Application context */
    private final Context context;
    /** Layout inflater */
    private final LayoutInflater inflater;
    /** Tree manager */
    private TreeManager<NODE_ID> treeManager;
    /** View configuration instance */
    protected TreeViewConfig config;

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link TreeViewAdapter}.
     *
     * @param context application context.
     * @param treeManager tree manager to be bound to the tree view.
     */
    public TreeViewAdapter(Context context, TreeManager<NODE_ID> treeManager) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.treeManager = treeManager;
        // The manager keeps this observer until release() or restoreState() swaps managers. Its
        // notifications are forwarded to the list.
        treeManager.registerDataSetObserver(observer);
        config = new TreeViewConfig(context);
    }


    /** <p>Create node view instance.</p>
     *
     * @param newPosition position of the item in the list.
     * @param oldView view to be reused, may be {@code null}.
     * @param parent parent view group.
     * @return  created content view instance.
     */
    private final View inflateNodeView(int newPosition, View oldView, ViewGroup parent) {
        TreeNodeInfo<NODE_ID> nodeInfo = getNodeInfo(newPosition);
        int contentId = config.getContentId();
        View contentView;
        RelativeLayout outerLayout;
        // A position outside the visible range yields null here. It is only logged, and the view
        // is still created and bound with a null node info.
        if (nodeInfo == null) {
            Logger.error(TAG, "TreeNodeInfo at position " + newPosition + " is null!");
        }
        // either create a new view or cast the old one
        if (oldView == null) {
            // create the whole view
            outerLayout = (RelativeLayout) inflater.inflate(config.getItemLayout(), null);
            RelativeLayout target = outerLayout;
            // With the default content ID (VIEW_ALIGN_NONE) the content goes straight into the
            // outer layout. Otherwise it goes into the nested RelativeLayout carrying that ID.
            if (contentId != TreeViewConfig.VIEW_ALIGN_NONE) {
                target = outerLayout.findViewById(contentId);
            }
            contentView = createContentView(context, nodeInfo, target);
            // Inserting at index 0 is what lets a recycled view find its content view with
            // getChildAt(0) below.
            layoutIndicator(target, contentView, 0);
        } else {
            // the view was already created - just reuse it
            outerLayout = (RelativeLayout) oldView;
            RelativeLayout target = outerLayout;
            if (contentId != TreeViewConfig.VIEW_ALIGN_NONE) {
                target = outerLayout.findViewById(contentId);
            }
            // Relies on layoutIndicator having put the content view first in the target group.
            contentView = target.getChildAt(0);
        }
        // Subclass binding runs first, so the indent, indicator, background and tag set by
        // updateNodeView override anything bindNodeView set on them.
        bindNodeView(newPosition, outerLayout, contentView, context, nodeInfo);
        return updateNodeView(outerLayout, contentView, nodeInfo);
    }

    /**
     * <p>Collapses children of the given node.</p>
     *
     * @param nodeId node identifier.
     */
    private void collapseRecursive(NODE_ID nodeId, boolean recursive) {
        // A null ID walks from the root. Flags are changed in place with no notification; callers
        // such as collapseAll decide whether to refresh.
        List<NODE_ID> children = treeManager.getChildren(nodeId);
        for (NODE_ID node : children) {
            TreeNodeInfo<NODE_ID> nodeInfo = treeManager.getNodeInfo(node);
            // clear the expanded flag (bit 0), then collapse its children as well if requested
            nodeInfo.setFlags(nodeInfo.getFlags() & ~1L);
            if (recursive) {
                collapseRecursive(node, recursive);
            }
        }
    }

    /**
     * <p>Aligns inner view to adjust its offset relative to its level in the tree structure..</p>
     *
     * @param view view to be aligned.
     * @param nodeInfo node information object.
     */
    protected void applyIndent(View view, TreeNodeInfo<NODE_ID> nodeInfo) {
        int width = config.getIndentWidth();
        // A width of VIEW_ALIGN_NONE turns indenting off. With the default width of 60, a node at
        // level 3 gets a start margin of 180 pixels.
        if (width != TreeViewConfig.VIEW_ALIGN_NONE && nodeInfo != null) {
            // calculate start margin
            int padding = width * nodeInfo.getLevel();
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layout.setMarginStart(padding);
            view.setLayoutParams(layout);
        }
    }

    /**
     * Can be called more than once, since an IllegalStateException from unregistering is ignored.
     * Afterwards every config getter throws IllegalStateException, so the adapter must not render
     * views again.
     */
    public void release() {
        config.release();
        try {
            treeManager.unregisterDataSetObserver(observer);
        } catch (IllegalStateException e) {
            // already unregistered :(
        }
    }

    /**
     * <p>Aligns indicator view within outer layout view.</p>
     *
     * @param parent parent view to be updated.
     * @param indicatorView content view to be added and aligned next to the indicator.
     * @param index index where the content view should be inserted into the group.
     */
    protected void layoutIndicator(RelativeLayout parent, View indicatorView, int index) {
        // The view added here is the content view. The indicator ImageView is found by the
        // configured ID and must already exist in the parent, or the next lines throw.
        parent.addView(indicatorView, index);

        RelativeLayout.LayoutParams layout;
        ImageView imageView = parent.findViewById(config.getIndicatorId());
        layout = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // align indicator icon with respect to the content view
        int align = config.getIndentSide();
        RelativeLayout.LayoutParams indentLayout = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        // Only INDENT_LEFT and INDENT_RIGHT add rules. The default side value 1 matches neither,
        // leaving both views' layout rules as inflated.
        switch (align) {
            case TreeViewConfig.INDENT_LEFT: {
                layout.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                layout.setMarginEnd(config.getIndicatorMargin());
                // END_OF places the content after the indicator and needs the indicator's ID,
                // which is set because the view was found by it.
                indentLayout.addRule(RelativeLayout.END_OF, imageView.getId());
                break;
            }
            case TreeViewConfig.INDENT_RIGHT: {
                layout.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                layout.setMarginStart(config.getIndicatorMargin());
                indentLayout.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                break;
            }
            default: break;
        }
        indicatorView.setLayoutParams(indentLayout);

        imageView.setLayoutParams(layout);
    }

    /**
     * <p>Toggles node by the given node ID.</p>
     *
     * @param nodeId node ID object.
     */
    protected void toggleNode(NODE_ID nodeId) {
        TreeNodeInfo<NODE_ID> nodeInfo = treeManager.getNodeInfo(nodeId);
        // Leaf nodes ignore clicks. Expanding or collapsing is left to the tree manager.
        if (!nodeInfo.isExpandable()) {
            return;
        }
        if (nodeInfo.isExpanded()) {
            treeManager.collapseNode(nodeId);
        } else {
            treeManager.expandNode(nodeId);
        }
    }

    @Override
    public int getCount() {
        // Positions 0..count-1 map onto getVisibleNodeIds(); getNodeIdAt returns null outside that
        // range.
        return treeManager.getVisibleCount();
    }

    public abstract View createContentView(Context context, TreeNodeInfo<NODE_ID> nodeInfo, ViewGroup parent);

    public abstract void bindNodeView(int position, View outerView, View contentView, Context context,
                                      TreeNodeInfo<NODE_ID> nodeInfo);

    @Override
    public Object getItem(int index) {
        return getNodeIdAt(index);
    }

    @Override
    public boolean hasStableIds() { return true; }

    @Override
    public final View getView(int newPosition, View oldView, ViewGroup parent) {
        // Up to five attempts catch InflateException or NullPointerException and are retried at
        // once, without blocking the calling thread. The sixth call below is unguarded, so its
        // exception reaches the caller.
        RuntimeException lastException = null;
        int maxAttempt = 5;
        for (int i = 0; i < maxAttempt; i++) {
            try {
                return inflateNodeView(newPosition, oldView, parent);
            } catch (InflateException e) {
                lastException = e;
            } catch (NullPointerException e)
            {
                lastException = e;
            }

            Logger.error(TAG, "NULL Pointer exception inflating, try again", lastException);
        }

        return inflateNodeView(newPosition, oldView, parent);

    }

    /**
     * <p>Returns tree view configuration instance.</p>
     *
     * @return tree view configuration.
     */
    public TreeViewConfig getConfig() {
        return config;
    }

    /**
     * <p>Returns text description for the indicator view.</p>
     *
     * @return text description for the indicator view.
     */
    protected String getIndicatorDescription(TreeNodeInfo<NODE_ID> nodeInfo) {
        int id = nodeInfo.isExpanded() ? StringIds.expandedDescription : StringIds.collapsedDescription;
        return context.getString(id);
    }

    /**
     * <p>Return indicator drawable based on the given tree node state.</p>
     *
     * @param nodeInfo node information object.
     * @return indicator drawable.
     */
    protected Drawable getIndicatorDrawable(TreeNodeInfo<NODE_ID> nodeInfo) {
        // Null when the indicator is disabled; updateNodeView only calls this when it is enabled.
        return config.isIndicatorEnabled() ? context.getDrawable(config.getIndicatorDrawable()) : null;
    }

    /** <p>Returns tree manager which organizes tree node data.</p>
     *
     * @return tree manager instance.
     */
    protected TreeManager<NODE_ID> getTreeManager() {
        return treeManager;
    }

    /**
     * <p>Returns node identifier at the given position in the tree structure.</p>
     *
     * @param index position in the tree structure.
     * @return node identifier at the given position.
     */
    public NODE_ID getNodeIdAt(int index) {
        List<NODE_ID> nodes = treeManager.getVisibleNodeIds();
        // An out-of-range index returns null instead of throwing.
        return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
    }

    /**
     * <p>Returns {@link TreeNodeInfo} instance at the given position in the tree structure.</p>
     *
     * @param index position in the tree structure.
     * @return the {@link TreeNodeInfo} instance at the given position.
     */
    public TreeNodeInfo<NODE_ID> getNodeInfo(int index) {
        NODE_ID nodeId = getNodeIdAt(index);
        return (nodeId != null) ? treeManager.getNodeInfo(nodeId) : null;
    }

    /**
     * <p>Updates node view based on the underlying data.</p>
     *
     * @param outerLayout outer layout (root view of the item).
     * @param contentView view produced by {@link #createContentView(Context, TreeNodeInfo, ViewGroup)}.
     * @param nodeInfo corresponding node information object.
     * @return the updated outer layout.
     */
    public RelativeLayout updateNodeView(RelativeLayout outerLayout, View contentView, TreeNodeInfo<NODE_ID> nodeInfo) {
        // The item layout must contain an ImageView with the configured indicator ID.
        ImageView indicator = outerLayout.findViewById(config.getIndicatorId());
        if (config.isIndicatorEnabled()) {
            applyIndent(contentView, nodeInfo);
            if (nodeInfo != null && nodeInfo.isExpandable()) {
                indicator.setImageDrawable(getIndicatorDrawable(nodeInfo));
                if (nodeInfo.isExpanded()) {
                    // A 180 degree X rotation flips the same drawable vertically to mark the
                    // expanded state.
                    indicator.setRotationX(180);
                } else {
                    indicator.setRotationX(0);
                }
                indicator.setScaleType(ImageView.ScaleType.CENTER);
                // clickListener reads this tag to know which node to toggle.
                indicator.setTag(nodeInfo.getId());
                indicator.setOnClickListener(clickListener);
                indicator.setVisibility(View.VISIBLE);
                indicator.setContentDescription(getIndicatorDescription(nodeInfo));

                // Increase touch area
                final int touchPadding = config.getTouchPadding();
                if (touchPadding > 0) {
                    final View parentView = (View) indicator.getParent();
                    // Posted so the hit rectangle is read after layout. A padding of 10 grows a
                    // 40x40 hit area to 60x60. The parent holds one TouchDelegate, so each bind
                    // replaces the previous one.
                    parentView.post(new Runnable() {
                        public void run() {
                            Rect r = new Rect();
                            indicator.getHitRect(r);
                            r.left -= touchPadding;
                            r.top -= touchPadding;
                            r.right += touchPadding;
                            r.bottom += touchPadding;
                            parentView.setTouchDelegate(
                                    new TouchDelegate(r, indicator));
                        }
                    });
                }
            } else {
                // INVISIBLE keeps the indicator's space so leaf content lines up with its
                // siblings, unlike GONE below. The listener is removed so a recycled view that
                // showed an expandable node stops toggling.
                indicator.setVisibility(View.INVISIBLE);
                indicator.setOnClickListener(null);
            }
        } else {
            indicator.setVisibility(View.GONE);
        }

        // Views are recycled, so unselected nodes get their background reset explicitly; 0 means
        // transparent in applyBackground.
        if (nodeInfo != null && nodeInfo.isSelected()) {
            applyBackground(context, outerLayout, config.getSelectedBackground());
        } else {
            applyBackground(context, outerLayout, 0);
        }
        outerLayout.setTag((nodeInfo != null) ? nodeInfo.getId() : null);
        return outerLayout;
    }

    /**
     * <p>Reset tree structure.</p>
     */
    public void reset() {
        treeManager.clear();
    }

    /**
     * <p>Restores state previously stored by {@link #saveState(Bundle)}.</p>
     *
     * @param state previously saved state.
     */
    public void restoreState(Bundle state) {
        // A null bundle or a missing entry keeps the current manager. The old manager loses the
        // observer before the new one gets it, so only the new one drives this adapter. No refresh
        // is triggered here.
        TreeManager<NODE_ID> newManager = (state != null) ?
                (TreeManager<NODE_ID>) state.getParcelable("treeManager") : null;
        if (newManager != null) {
            try {
                if (this.treeManager != null) {
                    this.treeManager.unregisterDataSetObserver(observer);
                }
            } catch (IllegalStateException e) {
                // already unregistered :(
            }
            this.treeManager = newManager;
            this.treeManager.registerDataSetObserver(observer);
        }
    }

    /**
     * <p>Saves current state of the list view.</p>
     *
     * @param state object where the current state to be stored.
     */
    public void saveState(Bundle state) {
        // The key must match the one read in restoreState().
        state.putParcelable("treeManager", treeManager);
    }

    /**
     * <p>Sets tree view configuration for the adapter.</p>
     *
     * @param config tree view configuration.
     */
    public void setConfig(TreeViewConfig config) {
        // Stores a copy, so later changes to the passed instance do not reach this adapter.
        this.config = new TreeViewConfig(config);
    }

    /**
     * <p>Marks node to be expanded (or collapsed) by the given ID.</p>
     *
     * @param index position in the tree structure, where the node should be collapsed or expanded.
     * @param expanded if {@code true} then node will be expanded upon the method execution; otherwise the node
     *                 will be collapsed.
     */
    public void setNodeExpanded(int index, boolean expanded) {
        NODE_ID nodeId = getNodeIdAt(index);
        if (nodeId != null) {
            TreeNodeInfo<NODE_ID> nodeInfo = treeManager.getNodeInfo(nodeId);
            long flags = nodeInfo.getFlags();
            // Other bits are kept: flags 0b110 become 0b111 when expanding and 0b110 when
            // collapsing. The flag is set directly, not through expandNode or collapseNode.
            flags = expanded ? (flags | 1L) : (flags & ~1L);
            nodeInfo.setFlags(flags);
            notifyDataSetChanged();
        }
    }

    public void applyBackground(Context context, RelativeLayout layout, int background) {
        // 0 means no resource. The layout is made transparent so a background left on a recycled
        // view does not linger.
        if (background == 0) {
            layout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            layout.setBackgroundResource(background);
        }
    }

    public void collapseAll(boolean notifyUpdate) {
        // first collapse the whole tree
        collapseRecursive(null, true);
        // Passing false lets a caller batch several changes before one refresh.
        if (notifyUpdate) {
            notifyDataSetChanged();
        }
    }

    /**
     * {@link DataSetObserver} implementation used to handle tree updates (mainly content changes).
     */
    private class AdapterDataObserver extends DataSetObserver  {

        @Override
        public void onChanged() {
            // Re-broadcasts the tree manager's notifications to the adapter's own observers.
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }

    }
}
