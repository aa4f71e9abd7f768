/*
 * Feeds the navigation drawer's tree list. reset() clears the tree and rebuilds it as a header, a
 * views section with its perspectives, and an accounts section with the perspectives that the
 * hidden-setting filter passes. Each perspective node starts a background task that loads its
 * folders and then, on the UI thread, attaches one child per folder plus an All Folders child. Row
 * rendering happens in two steps: bindNodeView fills the ViewHolder from the perspective manager,
 * and updateNodeView reads the count, strip color and splat flag stored there to style the wrapper
 * row. setNodeExpanded and collapseAll keep selectedPosition current so that reset can expand the
 * recorded row again.
 */
package ixtevex;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.common.ui.tree.DuplicateNodeException;
import com.garrobex.common.ui.tree.InMemoryTreeStateManager;
import com.garrobex.common.ui.tree.TreeEditor;
import com.garrobex.common.ui.tree.TreeManager;
import com.garrobex.common.ui.tree.TreeNodeInfo;
import com.garrobex.common.ui.tree.TreeViewAdapter;
import com.garrobex.hub.R;
import com.garrobex.hub.folders.PimFolder;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.perspective.CustomPerspective;
import com.garrobex.hub.perspective.FolderPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveTreeNode;
import com.garrobex.hub.settings.SettingsPreferences;

import java.util.Collection;

import app.bootstrap.ResourceUtils;
import app.filter.HiddenSettingFilter;
import app.log.Logger;
import app.theme.ThemeManager;
import app.util.AbstractPredicate;

/**
 * This class represents a custom {@link android.widget.BaseAdapter} implementation used to populate the
 * navigation drawer.
 */
public class PerspectiveAdapter extends TreeViewAdapter<PerspectiveTreeNode> {
    private static final String LOG_TAG = "PerspectiveAdapter";

    /** Node types used in the drawer tree. */
    static final int TYPE_HEADER = 4;
    /**
     * getNodeType reads these values back from each node's position field. isFolderType accepts
     * only TYPE_FOLDER, TYPE_PERSPECTIVE and TYPE_ALL_FOLDERS for expansion.
     */
    static final int TYPE_ACCOUNTS = 8;
    static final int TYPE_PERSPECTIVE = 32;
    static final int TYPE_FOLDER = 64;
    static final int TYPE_ALL_FOLDERS = 128;
    static final int TYPE_VIEWS = 1024;

    /** Selected position used to restore expanded state. */
    private int selectedPosition = -1;
    /**
     * Used for every resource and theme lookup during binding, including lookups made inside
     * callbacks that have no context parameter.
     */
    private Context adapterContext;
    /**
     * Source of both drawer sections in reset and of the by-id lookups that bind perspective and
     * folder rows.
     */
    private PerspectiveManager perspectives;
    private SettingsPreferences settings;
    /**
     * Receives the section type when the add icon on a section header is tapped. When it is null,
     * the tap does nothing.
     */
    private PerspectiveController.DrawerActionListener listener;

    /**
     * Constructs a new {@link PerspectiveAdapter}.
     *
     * @param savedInstanceState - saved instance state
     * @param context - required
     */
    public PerspectiveAdapter(Bundle savedInstanceState, Context context, PerspectiveManager perspectives, SettingsPreferences settings, PerspectiveController.DrawerActionListener listener) {
        // The tree state is kept in an in-memory manager. selectItem casts getTreeManager() back
        // to InMemoryTreeStateManager, so this must stay that type.
        super(context, new InMemoryTreeStateManager<>());

        // On a fresh start the controller passes a null bundle here.
        restoreState(savedInstanceState);

        this.adapterContext = context;
        this.perspectives = perspectives;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * For perspective nodes this is the perspective id, for folder nodes the folder id, and for
     * section nodes the section type value.
     */
    public long getNodeId(PerspectiveTreeNode id) {
        return id.id;
    }

    public int getNodeType(PerspectiveTreeNode id) {
        return id.position;
    }

    public TreeNodeInfo<PerspectiveTreeNode> getTreeNode(PerspectiveTreeNode id) {
        return getTreeManager().getNodeInfo(id);
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one view type, so any recycled row can be reused for any node type.
        // This is why bindNodeView and updateNodeView reset each view property before their
        // per-type switch.
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The default viewholder stores the list item views.
     */
    static class ViewHolder {
        /** Container view. */
        RelativeLayout container;

        /** Display name view. */
        TextView displayName;

        /** Account name view. */
        TextView accountName;

        /** The unread count. */
        int count;

        /** Icon view. */
        ImageView icon;

        /** Color of perspective in color strip. */
        int color;

        /** Whether the splat is shown. */
        boolean visible;

        /**
         * Hidden on every bind. updateNodeView finds and styles the header icon inside the row
         * view itself.
         */
        ImageView headerIcon;
    }

    /**
     * Fills the recycled holder views for one node. It first restores defaults (visible tinted
     * icon, hidden account name, primary text style, default margin, zeroed count, color and splat
     * flag), then caps the name width, then applies the per-type content. The count, color and
     * splat flag left in the holder are read afterwards by updateNodeView.
     */
    @Override
    public void bindNodeView(int position, View v, View contentView, Context context, TreeNodeInfo<PerspectiveTreeNode> nodeInfo) {
        int type = getNodeType(nodeInfo.getId());
        ViewHolder holder = (ViewHolder) contentView.getTag();
        RelativeLayout.LayoutParams displayNameLayoutParams = (RelativeLayout.LayoutParams) holder.displayName.getLayoutParams();

        holder.icon.setVisibility(View.VISIBLE);
        holder.icon.setColorFilter(primaryTintColor(adapterContext), PorterDuff.Mode.SRC_ATOP);
        holder.accountName.setVisibility(View.GONE);
        holder.count = 0;
        holder.visible = false;
        holder.color = 0;

        // Resetting the text appearance clears any accent color left from a section header or a
        // selected row that previously used this view.
        holder.displayName.setTextAppearance(adapterContext, R.style.DrawerPrimaryTextStyle);
        holder.displayName.setContentDescription(null);
        // Set the text view to default left margin, if changed somewhere necessary.
        displayNameLayoutParams.setMarginStart(adapterContext.getResources().getDimensionPixelSize(
                R.dimen.account_name_left_margin));
        holder.headerIcon.setVisibility(View.GONE);

        // Limit the width so long names are truncated (with ellipsis).
        if (holder.container.getWidth() > 0) {
            // When the layout direction is LTR, the available width runs from the name's left edge
            // to the container's right edge. Otherwise it is the name's right edge.
            boolean isRTL = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
            int containerSize = isRTL ? holder.container.getWidth() - holder.displayName.getLeft(): holder.displayName.getRight();
            // Example: at density 2.625 the tolerance is ceil(2.625) = 3 px, so 500 px of
            // available width gives a max width of 497 px.
            int tolerance = (int) Math.ceil(context.getResources().getDisplayMetrics().density);
            holder.displayName.setMaxWidth(containerSize - tolerance);
        }

        switch (type) {
            // The top header row shows neither an icon nor text. Its look comes from the
            // background set in updateNodeView.
            case TYPE_HEADER:
                holder.icon.setVisibility(View.GONE);
                holder.displayName.setText(null);
                break;
            case TYPE_ACCOUNTS:
                holder.icon.setVisibility(View.GONE);
                holder.displayName.setText(R.string.accounts_title);
                // The content description announces the header's add action rather than its title.
                holder.displayName.setContentDescription(context.getResources().getString(R.string.add_account));
                holder.displayName.setTextColor(accentColor(adapterContext));
                displayNameLayoutParams.setMarginStart(adapterContext.getResources().getDimensionPixelSize(R.dimen.perspective_list_item_left_margin));
                break;
            case TYPE_VIEWS: {
                holder.icon.setVisibility(View.GONE);
                holder.displayName.setText(R.string.section_views);
                holder.displayName.setContentDescription(context.getResources().getString(R.string.title_add_view));
                holder.displayName.setTextColor(accentColor(adapterContext));
                displayNameLayoutParams.setMarginStart(adapterContext.getResources().getDimensionPixelSize(R.dimen.perspective_list_item_left_margin));
                break;
            }
            case TYPE_PERSPECTIVE:
                bindPerspectiveRow(holder, nodeInfo);
                break;
            case TYPE_FOLDER:
                // Folder and All Folders rows use a different start margin from perspective rows,
                // which indents them under their perspective.
                displayNameLayoutParams.setMarginStart(adapterContext.getResources().getDimensionPixelSize(R.dimen.commonui_account_name_left_margin));
                bindFolderRow(holder, nodeInfo);
                break;
            case TYPE_ALL_FOLDERS:
                displayNameLayoutParams.setMarginStart(adapterContext.getResources().getDimensionPixelSize(R.dimen.commonui_account_name_left_margin));
                bindAllFoldersRow(holder);
                break;
            default:
                break;
        }

        // Margin changes made through the params object take effect only once the params are set
        // back on the view.
        holder.displayName.setLayoutParams(displayNameLayoutParams);
    }

    /**
     * Adds the expand indicator to the row and positions it against the view that has config's
     * indicator id. Indent side 2 puts that view at the start with an end margin and the indicator
     * after it. Indent side 4 puts that view at the end with a start margin and the indicator at
     * the parent start. Any other value keeps the initial rules.
     */
    @Override
    protected void layoutIndicator(RelativeLayout itemLayout, View indicatorView, int position) {
        int indicatorId = config.getIndicatorId();
        RelativeLayout.LayoutParams indicatorLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        indicatorLayoutParams.addRule(RelativeLayout.START_OF, indicatorId);
        indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        indicatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        itemLayout.addView(indicatorView, position, indicatorLayoutParams);

        // Determine the layout for the drawable and view together.
        ImageView drawable = (ImageView) itemLayout.findViewById(config.getIndicatorId());
        RelativeLayout.LayoutParams drawableLayoutParams = (RelativeLayout.LayoutParams) drawable.getLayoutParams();

        // Based on the indicator position, adjust the layout.
        int indicatorPosition = config.getIndentSide();
        RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams) indicatorView.getLayoutParams();
        switch (indicatorPosition) {
            case 2:
                drawableLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                drawableLayoutParams.setMarginEnd(config.getIndicatorMargin());
                viewLayoutParams.addRule(RelativeLayout.END_OF, drawable.getId());
                break;
            case 4:
                drawableLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                drawableLayoutParams.setMarginStart(config.getIndicatorMargin());
                viewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                break;
            default:
                break;
        }

        // Apply the new layouts.
        indicatorView.setLayoutParams(viewLayoutParams);
        drawable.setLayoutParams(drawableLayoutParams);
    }

    @Override
    public long getItemId(int position) {
        PerspectiveTreeNode nodeId = getNodeIdAt(position);
        // Positions with no node report -1.
        return nodeId != null ? nodeId.id : -1;
    }

    /**
     * Inflates one perspective row and tags it with its ViewHolder. bindNodeView later reads the
     * holder back through contentView.getTag().
     */
    @Override
    public View createContentView(Context context, TreeNodeInfo<PerspectiveTreeNode> nodeInfo, ViewGroup parent) {
        getNodeType(nodeInfo.getId());

        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.perspective_list_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.container = (RelativeLayout) itemView.findViewById(R.id.perspective_item);
        holder.displayName = (TextView) itemView.findViewById(R.id.account_display_name);
        holder.accountName = (TextView) itemView.findViewById(R.id.account_name);
        holder.count = 0;
        holder.icon = (ImageView) itemView.findViewById(R.id.account_icon);
        holder.color = 0;
        holder.visible = false;

        LayoutInflater wrapperInflater = LayoutInflater.from(context);
        View wrapperView = wrapperInflater.inflate(R.layout.drawer_tree_list_item_wrapper, parent, false);
        holder.headerIcon = (ImageView) wrapperView.findViewById(R.id.header_icon);
        itemView.setTag(holder);

        return itemView;
    }

    /**
     * Runs the base update and then styles the wrapper row. It first hides the count, color strip,
     * splat, header icon and divider, removes any touch delegate, and restores the themed
     * activated background and standard height, because rows are recycled across types. The switch
     * then turns on only what each type needs. The holder is read from v's tag.
     */
    @Override
    public RelativeLayout updateNodeView(RelativeLayout nodeView, View v, TreeNodeInfo<PerspectiveTreeNode> nodeInfo) {
        super.updateNodeView(nodeView, v, nodeInfo);

        int type = getNodeType(nodeInfo.getId());
        Context context = v.getContext();

        // The count view's id comes from the tree config rather than a fixed resource id.
        TextView textCount = (TextView) nodeView.findViewById(config.getValue(1));
        View colorStrip = nodeView.findViewById(R.id.color_strip);
        textCount.setVisibility(View.INVISIBLE);
        colorStrip.setVisibility(View.INVISIBLE);
        ImageView splat = (ImageView) nodeView.findViewById(R.id.splat);
        splat.setVisibility(View.INVISIBLE);

        ImageView headerIcon = (ImageView) nodeView.findViewById(R.id.header_icon);
        headerIcon.setVisibility(View.GONE);
        ImageView indicator = (ImageView) nodeView.findViewById(R.id.treeview_list_item_indicator);
        RelativeLayout container = (RelativeLayout) nodeView.findViewById(R.id.drawer_tree_list_item_container);
        // Clearing the delegate stops a recycled section header's enlarged touch area from
        // carrying over to another row.
        container.setTouchDelegate(null);
        TypedValue outValue = new TypedValue();
        // The theme attribute is resolved to a resource id so the themed activated background can
        // be set as a resource.
        context.getTheme().resolveAttribute(R.attr.bbtheme_activated_background, outValue, true);
        int backgroundResId = outValue.resourceId;
        nodeView.setBackgroundResource(backgroundResId);
        container.setMinimumHeight(
                adapterContext.getResources().getDimensionPixelSize(R.dimen.commonui_drawer_list_item_height));

        View customDividerView = nodeView.findViewById(R.id.wrapper_item_custom_divider);
        customDividerView.setVisibility(View.GONE);

        switch (type) {
            case TYPE_HEADER:
                nodeView.setBackgroundResource(R.drawable.hub_nav_drawer_header);
                container.setMinimumHeight(
                        adapterContext.getResources().getDimensionPixelSize(R.dimen.commonui_drawer_header_height));
                break;
            case TYPE_ACCOUNTS:
                // The accounts header adds a divider and then falls through, so both section
                // headers share the height, cleared backgrounds, hidden count and add icon.
                customDividerView.setVisibility(View.VISIBLE);
                // fall through
            case TYPE_VIEWS:
                container.setMinimumHeight(
                        adapterContext.getResources().getDimensionPixelSize(R.dimen.commonui_drawer_list_section_header_height));
                container.setBackground(null);
                nodeView.setBackground(null);
                textCount.setVisibility(View.GONE);

                headerIcon.setVisibility(View.VISIBLE);
                headerIcon.setImageResource(R.drawable.commonui_drawer_ic_add_24dp);
                headerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Passes TYPE_ACCOUNTS or TYPE_VIEWS, which DrawerActionListener maps
                            // to the matching add action.
                            listener.onActionSelected(type);
                        }
                    }
                });
                // Post the creation of the delegate area to ensure that the container has been laid out,
                // so its height can be used for the touch area
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        // Enlarges the icon's tap area to a square as tall as the container,
                        // centred on the icon. Example: a 48 px container and an icon centred at
                        // (300, 24) give (276, 0)–(324, 48). Integer halving makes an odd height
                        // such as 49 produce a 48 px square.
                        Rect delegateArea = new Rect();
                        headerIcon.getHitRect(delegateArea);
                        int extraDelegateTouchAreaPx = container.getHeight();
                        //expand the hit rect bounds to be a 1:1 rectangle.
                        int centerX = delegateArea.centerX();
                        int centerY = delegateArea.centerY();
                        delegateArea.left = centerX - (extraDelegateTouchAreaPx / 2);
                        delegateArea.right = centerX + (extraDelegateTouchAreaPx / 2);
                        delegateArea.top = centerY - (extraDelegateTouchAreaPx / 2);
                        delegateArea.bottom = centerY + (extraDelegateTouchAreaPx / 2);
                        TouchDelegate touchDelegate = new TouchDelegate(delegateArea, headerIcon);
                        container.setTouchDelegate(touchDelegate);
                    }
                });
                return nodeView;
            case TYPE_PERSPECTIVE:
                ViewHolder holder = (ViewHolder) v.getTag();
                // Since the layout is being reused, reset to defaults.
                textCount.setVisibility(View.VISIBLE);
                // The count is shown even when it is 0, using the value bindPerspectiveRow stored.
                textCount.setText(String.valueOf(holder.count));
                colorStrip.setVisibility(View.VISIBLE);
                colorStrip.setBackgroundColor(holder.color);

                // The splat was hidden above, so it appears only for perspectives whose visible
                // flag is set.
                if (holder.visible) {
                    splat.setVisibility(View.VISIBLE);
                }

                if (indicator != null) {
                    indicator.setMinimumHeight(
                            adapterContext.getResources().getDimensionPixelSize(R.dimen.commonui_drawer_list_item_height));
                }

                return nodeView;
            case TYPE_ALL_FOLDERS:
            case TYPE_FOLDER:
                // Folder rows get a flat background color that depends on whether the light theme
                // flavour is active.
                if (ThemeManager.getInstance(context).isLightFlavourActive(context)) {
                    nodeView.setBackgroundResource(R.color.commonui_pressed_state_inverse);
                } else {
                    nodeView.setBackgroundResource(R.color.commonui_selected_state);
                }
                container.setMinimumHeight(
                        adapterContext.getResources().getDimensionPixelSize(R.dimen.commonui_nav_folder_item_height));
                return nodeView;
            default:
                return nodeView;
        }

        return nodeView;
    }

    /**
     * Rebuilds the whole tree from the perspective manager: the header, the views section, its
     * perspectives, the accounts section and its perspectives. Folder children are added later by
     * each perspective's FolderLoadTask, not during this call.
     */
    @Override
    public void reset() {
        // Update the internal drawer list.
        TreeEditor<PerspectiveTreeNode> tree = new TreeEditor<>(getTreeManager());
        tree.clear();

        // Select the perspectives shown in the views section
        AbstractPredicate<AbstractPerspective> filter = new AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective item) {
                // The views section takes folder perspectives of both packages and custom
                // perspectives.
                return item instanceof FolderPerspective
                        || item instanceof CustomPerspective
                        || item instanceof app.hubitem.FolderPerspective;
            }
        };
        Collection<Perspective> views = perspectives.getPerspectives(filter);

        // Insert the Section headers
        addSectionNode(tree, TYPE_HEADER);
        addSectionNode(tree, TYPE_VIEWS);

        for (Perspective perspective : views) {
            // Null entries in either collection are skipped.
            if (null != perspective) {
                addPerspectiveNode(tree, perspective);
            }
        }

        addSectionNode(tree, TYPE_ACCOUNTS);

        Collection<Perspective> accounts = perspectives.getPerspectives(new HiddenSettingFilter(settings));

        for (Perspective perspective : accounts) {
            if (null != perspective) {
                addPerspectiveNode(tree, perspective);
            }
        }

        // selectedPosition is a list position recorded before the rebuild, so the node expanded
        // here is whichever node now sits at that position.
        if (selectedPosition != -1) {
            setNodeExpanded(selectedPosition, true);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the raw data of the resolved theme attribute as a color. accentColor uses the same
     * pattern.
     */
    private static int primaryTintColor(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.bbtheme_drawableTintColourPrimary, tv, true);
        return tv.data;
    }

    /**
     * Binds the data for the folder.
     *
     * @param holder - required
     * @param nodeInfo - required
     */
    private void bindFolderRow(ViewHolder holder, TreeNodeInfo<PerspectiveTreeNode> nodeInfo) {
        // A folder node's id is the folder id and its parent's id is the perspective id. The
        // folder is looked up through the perspective. If either lookup fails, the miss is logged
        // and the defaults from bindNodeView stay.
        PerspectiveTreeNode perspectiveTreeNode = nodeInfo.getId();
        long id = getNodeId(perspectiveTreeNode);

        PerspectiveTreeNode parent = nodeInfo.getParent();
        long perspectiveId = getNodeId(parent);
        Perspective p = perspectives.findPerspective(perspectiveId);
        if (null != p) {
            PimFolder folder = p.getFolder(id);
            if (null != folder) {
                holder.displayName.setText(folder.getDisplayName());
                holder.displayName.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                holder.icon.setVisibility(View.GONE);

                // Get whether this item is selected.
                if (nodeInfo.isSelected()) {
                    // Selected folders use the accent color resource, whereas selected
                    // perspectives use the theme's colorAccent.
                    holder.displayName.setTextColor(adapterContext.getResources().getColor(R.color.accent));
                }
            } else {
                Logger.warn(LOG_TAG, "Failed to find folder %d", id);
            }
        } else {
            Logger.warn(LOG_TAG, "Skip binding folders for perspective %d", perspectiveId);
        }

    }

    /**
     * All Folders rows need no lookup: they get a fixed italic label and no icon.
     */
    private void bindAllFoldersRow(ViewHolder holder) {
        holder.displayName.setText(R.string.commonui_all_folders);
        holder.displayName.setTypeface(null, Typeface.ITALIC);
        holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        holder.icon.setVisibility(View.GONE);
    }

    /**
     * Looks up the perspective by node id and fills the holder. The name is the perspective key,
     * the strip color is the account color for account perspectives and 0 for others, and the icon
     * is loaded from the perspective's own package. A missing icon falls back to a built-in icon,
     * and a missing perspective is only logged.
     */
    private void bindPerspectiveRow(ViewHolder holder, TreeNodeInfo<PerspectiveTreeNode> nodeInfo) {
        PerspectiveTreeNode node = nodeInfo.getId();

        long id = getNodeId(node);
        Perspective perspective = this.perspectives.findPerspective(id);
        if (null != perspective) {

            // Set account name
            holder.displayName.setText(perspective.getKey());

            holder.count = perspective.getUnreadCount();

            holder.color = perspective instanceof AccountPerspective
                    ? ((AccountPerspective) perspective).getAccount().getColor() : 0;

            holder.visible = perspective.isVisible();

            Drawable icon = ResourceUtils.getPackageDrawable(
                    adapterContext, perspective.getPackageName(), perspective.getIconResId());

            int accentColor = accentColor(adapterContext);

            if (null != icon) {
                if (icon instanceof LayerDrawable) {
                    tintLayers(holder, nodeInfo, (LayerDrawable) icon, accentColor);
                }

                holder.icon.setImageDrawable(icon);
            } else {
                Logger.warn(LOG_TAG, "No icon defined for account");

                holder.icon.setImageResource(R.drawable.ic_email_white);

            }

            // Get whether this item is selected.
            if (nodeInfo.isSelected()) {
                holder.displayName.setTextColor(accentColor);

                if (!(icon instanceof LayerDrawable)) {
                    holder.icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        } else {
            Logger.warn(LOG_TAG, "Failed to find perspective for id %d", id);
        }
    }

    /**
     * Finds the badge layer through ResourceUtils. If there is none, nothing changes and the
     * primary tint filter from bindNodeView stays. Otherwise that filter is cleared and each
     * non-badge layer is tinted: accent when the row is selected, a fixed color when it is not.
     */
    private void tintLayers(ViewHolder holder, TreeNodeInfo<PerspectiveTreeNode> nodeInfo, LayerDrawable drawable, int accentColor) {
        Drawable layer = ResourceUtils.getBadgeDrawable(adapterContext, drawable);

        if (null != layer) {
            holder.icon.clearColorFilter();

            int count = drawable.getNumberOfLayers();

            for (int i = 0; i < count; i++) {
                Drawable d = drawable.getDrawable(i);

                // Don't tint badge icon
                if (!layer.equals(d)) {
                    if (nodeInfo.isSelected()) {
                        d.setTint(accentColor);
                    } else {
                        d.setTint(0xff888888);
                    }
                }
            }
        }
    }

    private static int accentColor(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, tv, true);
        return tv.data;
    }

    /**
     * Section nodes are built with the type value in every constructor slot, so their node id and
     * type are the same number.
     */
    private void addSectionNode(TreeEditor<PerspectiveTreeNode> tree, int id) {
        PerspectiveTreeNode node = new PerspectiveTreeNode(id, id, id, id);
        tree.insert(node, 0);
    }

    private void addPerspectiveNode(TreeEditor<PerspectiveTreeNode> tree, Perspective perspective) {
        // Perspective nodes carry TYPE_PERSPECTIVE and the perspective id. Each one starts its own
        // FolderLoadTask, so folder loading runs once per perspective on every reset.
        PerspectiveTreeNode node = new PerspectiveTreeNode(TYPE_PERSPECTIVE, perspective.getId(), perspective.getId(), -1L);
        tree.insert(node, 0);

        FolderLoadTask t = new FolderLoadTask(tree, perspective, node);
        // AsyncTask runs doInBackground off the main thread and onPostExecute on the main thread,
        // where the tree is changed.
        t.execute();
    }

    /**
     * Walks parent links up from the node until it reaches a perspective-type node.
     */
    private PerspectiveTreeNode findPerspectiveAncestor(PerspectiveTreeNode node) {
        PerspectiveTreeNode result = node;

        if (null == node || getNodeType(node) != TYPE_PERSPECTIVE) {
            result = findPerspectiveAncestor(getTreeManager().getParent(node));
        }

        return result;
    }

    /**
     * Depth-first search over the descendants of nodeId, excluding nodeId itself. It stops at the
     * first selected node.
     */
    public boolean hasSelectedDescendant(PerspectiveTreeNode nodeId) {
        TreeManager<PerspectiveTreeNode> manager = getTreeManager();
        boolean selected = false;

        for (PerspectiveTreeNode pchild : manager.getChildren(nodeId)) {
            TreeNodeInfo<PerspectiveTreeNode> i = manager.getNodeInfo(pchild);

            selected = i.isSelected();

            if (!selected) {
                selected = hasSelectedDescendant(pchild);
            }

            if (selected) {
                break;
            }
        }

        return selected;
    }

    /**
     * Depends on the InMemoryTreeStateManager created in the constructor.
     */
    public void selectItem(int position) {
        ((InMemoryTreeStateManager) getTreeManager()).selectPosition(position);
    }

    /**
     * Acts only on folder, perspective or All Folders rows whose node info is not visible. It
     * collapses everything, sets the lowest flag bit on the node when expanding, and for a folder
     * also updates its perspective ancestor. When collapsing, the ancestor's bit is cleared only
     * if none of its descendants is selected.
     */
    @Override
    public void setNodeExpanded(int position, boolean isExpanded) {
        PerspectiveTreeNode nodeId = getNodeIdAt(position);

        if (null != nodeId && isFolderType(nodeId.position)) {
            TreeNodeInfo<PerspectiveTreeNode> i = getTreeManager().getNodeInfo(nodeId);

            if (!i.isVisible()) {
                // collapseAll also resets selectedPosition, so the position must be recorded after
                // this call, as is done below.
                collapseAll(false);

                long flags = i.getFlags();

                if (isExpanded) {
                    flags = flags | 1L;

                    i.setFlags(flags);
                }

                switch (getNodeType(nodeId)) {
                    case TYPE_FOLDER:
                        PerspectiveTreeNode parent = findPerspectiveAncestor(nodeId);
                        i = getTreeManager().getNodeInfo(parent);
                        flags = i.getFlags();

                        if (isExpanded) {
                            flags = flags | 1L;
                        } else if (!hasSelectedDescendant(parent)) {
                            flags = flags & ~1L;
                        }

                        i.setFlags(flags);
                        break;
                    default:
                        break;
                }

                if (isExpanded) {
                    selectedPosition = position;
                }

                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void collapseAll(boolean alsoSelected) {
        // Forgetting the recorded position stops a later reset from expanding a row again after
        // everything was collapsed.
        selectedPosition = -1;
        super.collapseAll(alsoSelected);
    }

    /**
     * Check if the type is a folder one, returns true if it is
     *
     * @param type is the type we are looking at
     * @return true if it is a folder
     */
    private boolean isFolderType(int type) {
        switch (type) {
            case TYPE_FOLDER:
            case TYPE_PERSPECTIVE:
            case TYPE_ALL_FOLDERS:
                return true;
            default:
                return false;
        }
    }

    public PerspectiveManager getPerspectives() {
        return perspectives;
    }

    /**
     * Loads one perspective's folders off the UI thread and appends them under that perspective's
     * node. The tree editor it receives is the one reset used to build the tree.
     */
    class FolderLoadTask extends AsyncTask<Object, Void, Collection<PimFolder>> {

        final TreeEditor<PerspectiveTreeNode> tree;
        final Perspective perspective;
        final PerspectiveTreeNode parentNode;

        /**
         * Default constructor
         *
         * @param tree tree to lookup nodes
         * @param perspective perspective containing children
         * @param parentNode parentNode to attach children to
         */
        public FolderLoadTask(TreeEditor<PerspectiveTreeNode> tree, Perspective perspective, PerspectiveTreeNode parentNode) {
            super();
            this.tree = tree;
            this.perspective = perspective;
            this.parentNode = parentNode;
        }

        @Override
        protected Collection<PimFolder> doInBackground(Object... params) {
            // A null perspective yields null, and onPostExecute then adds nothing.
            Collection<PimFolder> folders = null;

            Logger.debug(LOG_TAG, "LoadSystemFoldersFolders start");

            if (null != perspective) {
                folders = perspective.getFolders();

                Logger.debug(LOG_TAG, "LoadSystemFoldersFolders end");
            }

            return folders;
        }

        @Override
        protected void onPostExecute(Collection<PimFolder> result) {
            Logger.debug(LOG_TAG, "onPostExecute start");

            try {
                // An All Folders child is added only when at least one folder was loaded. Its id
                // is the perspective id minus 1, so perspective 42 gets All Folders id 41.
                if (null != result && !result.isEmpty()) {
                    for (PimFolder f : result) {
                        long folderId = f.getId();
                        Logger.debug(LOG_TAG, "onPostExecute folder id %d", folderId);

                        // Folder nodes carry TYPE_FOLDER, the folder id, the folder row id and the
                        // profile serial number.
                        PerspectiveTreeNode node = new PerspectiveTreeNode(TYPE_FOLDER, f.getId(), f.getRowId(), f.getProfile().serialNumber);
                        tree.addChild(parentNode, node);
                    }
                    PerspectiveTreeNode node = new PerspectiveTreeNode(TYPE_ALL_FOLDERS, perspective.getId() - 1L, perspective.getId() - 1L, -1L);
                    tree.addChild(parentNode, node);
                }

                Logger.debug(LOG_TAG, "onPostExecute end");
            } catch (DuplicateNodeException e) {
                Logger.info(LOG_TAG, "onPostExecute NodeAlreadyInTreeException");

            } catch (Exception e) {
                // Any other failure is logged and swallowed, leaving the perspective with whatever
                // children were added before it.
                Logger.error(LOG_TAG, e, "error onPostExecute");
            }
        }
    }
}
