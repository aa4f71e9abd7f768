/*
 * Specialises the library folder perspective into a unified view across accounts that is narrowed
 * to priority messages. buildQuery produces a grouped unread-count query, and createQuery adds a
 * HAVING clause to the inherited query builder; both keep rows where priority_state has bit 1 or 2
 * set and bit 4 clear. Visibility depends on an enabled flag that updateEnabled toggles. The open
 * and settings intents both carry the perspective id so the target screen can find this
 * perspective.
 */
package app.hubitem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;

import app.account.AccountCollection;
import app.bootstrap.AccountGroupSorter;
import app.filter.MessageStateFilter;
import app.folders.query.FolderSource;
import app.query.StateOrFilter;
import app.query.QueryClauses;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.folders.FolderActivity;
import com.garrobex.hub.perspective.AllAccountsUnreadCounter;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.perspective.PriorityHubUnreadCounter;
import com.garrobex.hub.perspective.SearchTerm;
import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.settings.EditHubSettingsActivity;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.ComposeDisambiguatorActivity;
import com.garrobex.menu.RequestedItem;
import com.google.common.collect.ImmutableList;
import data.query.ContentQueryBuilder;
import provider.DataGraphUris;
import provider.ItemColumns;

/**
 * Used to display a unified list of account items
 */
public class FolderPerspective
	extends com.garrobex.hub.perspective.FolderPerspective {

	/**
	 * Guards the comparison and write of enabled in updateEnabled.
	 */
	private final Object lock = new Object();
	/**
	 * Starts false, so the perspective stays hidden until updateEnabled(true) is called.
	 */
	private boolean enabled;

    /**
     * Constructor
     * @param id of the perspective
     * @param name of the perspective
     * @param packageName of the perspective
     * @param groupId of the perspective
     * @param iconId of the perspective
     * @param dataSource of the perspective
     * @param folderSource of the perspective
     * @param flags which are active for the perspective
     * @param searchTerm which defines the perspective to match items against
     */
	public FolderPerspective(long id,
                             String name,
                             String packageName,
                             int groupId,
                             int iconId,
                             AccountCollection dataSource,
                             FolderSource folderSource,
                             SparseBooleanArray flags,
                             SearchTerm searchTerm) {
		super(id, name, packageName, groupId, iconId, dataSource,
				folderSource, flags, searchTerm);
	}

	/**
	 * Returns true only if enabled.
	 */
	@Override
	public boolean isVisible() {
		// When enabled, the superclass still has the final say.
		if(enabled) {
			return super.isVisible();
		}
		else {
			return false;
		}
	}

    @Override
    public PerspectiveMemento getMemento() {
        // Offers no memento through this call; toMemento builds one when an image file name is
        // supplied.
        return null;
    }

	@Override
	public boolean isDefault() {
		return true;
	}
	
	/**
	 * Takes the account ids, filters and search term from the superclass state and leaves the last
	 * two constructor arguments null.
	 */
	public PerspectiveMemento toMemento(String imageFileName) {
		return new PerspectiveMemento(
				imageFileName,
				accountIds(),
				filters,
				searchTerm,
				null,
				null);
	}

	/**
	 * Targets the entity URI under the data-graph authority in query mode 1, uses the unread
	 * counter's projection and base filters, then adds the filing rule, the priority rules and the
	 * grouping.
	 */
	public ContentQuery buildQuery(SettingsPreferences preferences) {
		ContentQueryBuilder contentQueryBuilder = new ContentQueryBuilder();
		Uri queryUri = DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI);

		queryUri = DataGraphUris.withQueryMode(queryUri, 1);

		contentQueryBuilder.setProjection(PriorityHubUnreadCounter.PROJECTION).setUri(queryUri);
		AllAccountsUnreadCounter.addBaseFilters(contentQueryBuilder);

		SettingsPreferences.FiledDisplayMode filingState = preferences.getFiledDisplayMode();
		// In FOLDER_ONLY mode, StateOrFilter alone decides the filing rule; otherwise rows with
		// state bit 16777216 are dropped and each account's trash group is excluded.
		if(filingState == SettingsPreferences.FiledDisplayMode.FOLDER_ONLY)
		{
			StateOrFilter stateOrFilter = new StateOrFilter();
			stateOrFilter.apply(contentQueryBuilder, null, null);
		}

		else
		{
			contentQueryBuilder.where(QueryClauses.lacksBits("state", 16777216L));

			// The trash cache is consulted only when a folder manager exists and the cache has
			// entries.
			if(PerspectiveManager.getFolderManager() != null
					&& PerspectiveManager.getFolderManager().getTrashFolderCache().hasEntries())
			{
				for(Long accountId : dataSource.getIds())
				{
					// Leave out messages in the account's ENV Email archive group
					Long envEmailGroupId = PerspectiveManager.getFolderManager().getTrashFolderCache().getTrashGroupId(
							accountId);
					if(envEmailGroupId != null)
					{
						// Removes only rows matching both this account and its group, so the
						// account's other groups stay in the count; an account with no group id
						// adds no clause.
						contentQueryBuilder.whereNotAnd(QueryClauses.equalTo("account_id",
								accountId)
								.and(QueryClauses.equalTo("group_id", envEmailGroupId)));
					}
				}
			}
		}

		// Together with the next clause: priority_state 1 or 2 passes, 0 fails (no bit of 3), and
		// 5 fails (bit 4 set).
		contentQueryBuilder.where(QueryClauses.lacksBits("priority_state", 4L));
		contentQueryBuilder.where(QueryClauses.hasAnyBits("priority_state", 3L));

		// Messages linked to a priority sender
		contentQueryBuilder.where(QueryClauses.equalTo("linked_entity_mimes", "vnd.android.cursor.item/vnd.bb.email-sender")
				.and(QueryClauses.equalTo("link_types", String.valueOf(1)))
	
		// Messages linked to a priority conversation
				.or(QueryClauses.equalTo("linked_entity_mimes", "vnd.android.cursor.item/vnd.bb.email-conversation")
				.and(QueryClauses.equalTo("link_types", String.valueOf(2)))));

		// 84096 equals 65536|16384|2048|128, the four bits FlagSet.addQueryFilter maps to its
		// read, flagged, snoozed and archived flags, so one count row comes back per account and
		// per combination of those bits.
		contentQueryBuilder.groupBy("account_id", "state&84096");

		return contentQueryBuilder.build();
	}

    /**
     * Writes the given value into the inherited unreadCount field.
     */
    public void setIndex(int index) {
    	unreadCount = index;
    }

	/**
	 * Updates the enabled flag
	 * @param updatedValue new value of the flag
	 * @return true if enabled flag has changed
	 */
	public boolean updateEnabled(boolean updatedValue) {
		// Compare and write happen as one step: false then true returns true, while true then true
		// returns false and changes nothing.
		synchronized (lock) {
			boolean hasChanged = enabled != updatedValue;
			enabled = updatedValue;
			return hasChanged;
		}
	}

	@Override
	public Intent createOpenIntent(Context context) {
		Intent intent = new Intent(context, FolderActivity.class);
		intent.putExtra("perspective_id", perspectiveId);
		return intent;
	}

	@Override
	public ContentQuery createQuery(SelectionState selection, SettingsPreferences preferences) {
		ContentQueryBuilder contentQueryBuilder = createQueryBuilder(selection, preferences);
        // Applies the same priority_state rule as buildQuery: (state & 3) != 0 and (state & 4) ==
        // 0.
        contentQueryBuilder.having(QueryClauses.maskedNotEqualTo("priority_state", 3L,
        		0L).
        		and(QueryClauses.maskedEqualTo("priority_state", 4L,
        				0L)),
        				ItemColumns.MINIMAL_PROJECTION);
		return contentQueryBuilder.build();
	}

	@Override
	public int getTitleResId() {
		return AccountGroupSorter.getPriorityHubGroupId();
	}

    @Override
    public Intent createSettingsIntent(Context context) {
        // ACTION_EDIT together with the perspective id tells the settings screen which perspective
        // to edit.
        Intent intent = new Intent(context,
                                   EditHubSettingsActivity.class);
        intent.putExtra("perspective_id",
                        perspectiveId);
        intent.setAction(Intent.ACTION_EDIT);
        return intent;
    }

	@Override
	public boolean isCombined() {
		// Reported as not combined but unified.
		return false;
	}

	@Override
	public boolean isUnified() {
		return true;
	}

    @Override
    public Intent createComposeIntent(Context context) {
        return new Intent(context, ComposeDisambiguatorActivity.class);
    }

    @Override
    public RequestedItem getRequestedItem() {
        return null;
    }

	@Override
	public ImmutableList<Long> getAccountIds()
	{
		// Runs MessageStateFilter over the data source on every call; the result is not cached.
		MessageStateFilter predicate = new MessageStateFilter();
		return dataSource.getMatchingIds(predicate);
	}


	@Override
	public boolean hasMessage(long messageId)
	{
		// Returns false whatever the message id.
		return false;
	}
}
