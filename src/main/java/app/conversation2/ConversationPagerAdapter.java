/*
 * Adapts ConversationPageCache to a fragment pager: the ConversationValue at each position becomes
 * an email, EML or conversation view fragment, and fragments are matched back to positions through
 * their uri. A single initial conversation can be shown before any cursor arrives, using a one-row
 * cursor from ConversationCursorLoader. The attach and detach hooks add or remove each view
 * fragment's secondary fragment in the same transaction. Account lookups are cached by account id.
 */
package app.conversation2;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.LongSparseArray;

import com.garrobex.emailviews.activity.SwipeableEmailActivity;
import com.garrobex.emailviews.ui.AbstractConversationViewFragment;
import com.garrobex.emailviews.ui.ConversationViewFragment;
import com.garrobex.emailviews.ui.EmailViewFragment;
import com.garrobex.emailviews.ui.EmlMessageViewFragment;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.ConversationValue;

import java.util.ArrayList;
import java.util.List;

import app.compose.FragmentPagerBase;
import app.compose.MessageBodyReader;
import com.google.common.base.Preconditions;
import app.messageutil.MessageCryptoHelper;
import util.sparse.SparseObjectMap;

/**
 * Supplies a fragment for each conversation page.
 */

public class ConversationPagerAdapter extends FragmentPagerBase {

    private final Context context;
    private final FragmentManager fragmentManager;
    /**
     * Account id passed to every new fragment; the account values used for fragment arguments come
     * from getAccount by each item's own accountId.
     */
    private final long accountId;
    private final ConversationPageCache cache;
    /**
     * Filled lazily by getAccount and never cleared while the adapter lives.
     */
    private final LongSparseArray<AccountValue> accountCache = new LongSparseArray<>();
    /**
     * Stays null unless initialData was given; a null reservedText there becomes the empty string.
     */
    private String searchText = null;

    public ConversationPagerAdapter(
            Context context, FragmentManager fm, ConversationValue initialData, long accountId) {
        super(fm, false);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(fm);

        this.context = context;
        this.fragmentManager = fm;
        this.accountId = accountId;
        this.cache = new ConversationPageCache(context);

        if (initialData != null) {
            // Create a cursor for just the single conversation.
            cache.swapCursor(ConversationCursorLoader.buildCursorRow(initialData));
            String text = initialData.reservedText;
            searchText = (text == null ? "" : text);
        }
    }

    private AccountValue getAccount(long accountId) {
        AccountValue account = accountCache.get(accountId);
        if (account == null) {
            account = AccountValue.findById(context, accountId);
            accountCache.put(accountId, account);
        }
        return account;
    }

    /**
     * For a single-message item that is not RFC 822 and whose uri path starts with /conversations,
     * repoints the value's entityUri at the last message's uri, falling back to the old uri when
     * none is found. It returns the uri as it was before the change, so the fragment receives the
     * original uri while the value carries the message uri.
     */
    private Uri resolveUri(ConversationValue ConversationValue) {
        Uri entityUri = ConversationValue.entityUri;
        if (ConversationValue.totalMessageCount == 1 && !ConversationValue.isRfc822Message()) {
            String path = ConversationValue.entityUri.getPath();
            if (path != null && path.startsWith("/conversations")) {
                ConversationValue.entityUri = MessageBodyReader.getLastMessageUri(context, entityUri);
                if (ConversationValue.entityUri == null) {
                    ConversationValue.entityUri = entityUri;
                }
            }
        }
        return entityUri;
    }

    private Fragment createFragment(ConversationValue ConversationValue) {
        AccountValue account = getAccount(ConversationValue.accountId);
        Bundle args =
                AbstractConversationViewFragment.createArguments(
                        account, SwipeableEmailActivity.isAutoMarkReadDisabled(context, ConversationValue.accountId));

        // The tag depends only on rowId, so the same item maps to the same tag each time and can
        // be looked up below.
        String indexTag = ConversationViewFragment.getFragmentTag(ConversationValue.rowId);
        args.putString("index_tag", indexTag);

        // reuse the fragment if it's been created
        Fragment existingFragment = fragmentManager.findFragmentByTag(indexTag);
        // An existing fragment is returned as is, so resolveUri and the fragment choice run only
        // the first time a tag is seen.
        if (existingFragment != null) {
            return existingFragment;
        }

        Uri messageUri = resolveUri(ConversationValue);
        // Checked in order: a single message whose state MessageCryptoHelper.isSecure accepts gets
        // EmailViewFragment, otherwise an RFC 822 item gets EmlMessageViewFragment, otherwise
        // ConversationViewFragment. Example: totalMessageCount 1, not secure and not RFC 822 goes
        // to ConversationViewFragment.
        Fragment fragment =
                (ConversationValue.totalMessageCount == 1
                        && MessageCryptoHelper.isSecure(ConversationValue.state))
                        ? EmailViewFragment.newInstance(args, ConversationValue, accountId, messageUri)
                        : ConversationValue.isRfc822Message()
                        ? EmlMessageViewFragment.newInstance(args, ConversationValue, accountId)
                        : ConversationViewFragment.newInstance(args, ConversationValue, accountId, messageUri);
        if (fragment instanceof AbstractConversationViewFragment) {
            ((AbstractConversationViewFragment) fragment).setIndexTag(indexTag);
        }
        return fragment;
    }

    @Override
    protected void attachSecondary(FragmentTransaction transaction, Fragment fragment) {
        super.attachSecondary(transaction, fragment);
        if (fragment instanceof AbstractConversationViewFragment) {
            final AbstractConversationViewFragment conversationViewFragment = (AbstractConversationViewFragment) fragment;
            Fragment secondary = conversationViewFragment.getSecondaryFragment();
            if (secondary == null) {
                secondary = conversationViewFragment.getChildFragment();
            }
            if (secondary != null) {
                transaction.add(secondary, conversationViewFragment.getTitle());
                conversationViewFragment.onChildFragmentAttached(secondary);
            }
        }
    }

    @Override
    protected void detachSecondary(FragmentTransaction transaction, Fragment fragment) {
        super.detachSecondary(transaction, fragment);
        if (fragment instanceof AbstractConversationViewFragment) {
            final Fragment secondary =
                    ((AbstractConversationViewFragment) fragment).getSecondaryFragment();
            if (secondary != null) {
                transaction.remove(secondary);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        ConversationValue ConversationValue = cache.getConversation(position);
        if (ConversationValue == null
                || (ConversationValue.entityUri == null && !ConversationValue.isRfc822Message())) {
            AbstractConversationViewFragment fragment =
                    EmailViewFragment.newInstance(new Bundle(), new ConversationValue(), accountId, null);
            return fragment;
        }

        return createFragment(ConversationValue);
    }

    @Override
    protected String getPageTitle(Fragment fragment) {
        return fragment instanceof AbstractConversationViewFragment
                ? ((AbstractConversationViewFragment) fragment).getIndexTag()
                : null;
    }

    @Override
    protected void clearChild(Fragment fragment) {
        if (fragment instanceof AbstractConversationViewFragment) {
            AbstractConversationViewFragment parent = (AbstractConversationViewFragment) fragment;
            Fragment child = parent.getChildFragment();
            if (child != null) {
                parent.onChildFragmentAttached(child);
            }
        }
    }

    @Override
    public boolean isCursorValid() {
        return cache.hasCursor();
    }

    /**
     * Stamps the adapter's searchText onto each value it returns, overwriting any reservedText the
     * cache set.
     */
    public ConversationValue getConversation(int position) {
        ConversationValue conversation = cache.getConversation(position);
        if (conversation != null) {
            conversation.reservedText = searchText;
        }
        return conversation;
    }

    /**
     * Collects the ids of pages that currently have a secondary fragment, parsed from each index
     * tag; tags that parse to a negative id are skipped.
     */
    public List<Long> getChildIds() {
        SparseObjectMap<Fragment> fragments = getFragments();
        List<Long> ids = new ArrayList<>();
        int count = fragments.size();
        for (int i = 0; i < count; i++) {
            Fragment fragment = fragments.valueAt(i);
            if (fragment instanceof AbstractConversationViewFragment) {
                AbstractConversationViewFragment abs = (AbstractConversationViewFragment) fragment;
                if (abs.getSecondaryFragment() != null) {
                    long id = ConversationViewFragment.parseConversationIdFromUri(abs.getIndexTag());
                    if (id >= 0L) {
                        ids.add(Long.valueOf(id));
                    }
                }
            }
        }
        return ids;
    }

    public void swapCursor(Cursor data) {
        cache.swapCursor(data);
    }

    @Override
    public int getCount() {
        return cache.getCount();
    }

    @Override
    public int getItemPosition(Object item) {
        String uri = null;
        if (item instanceof AbstractConversationViewFragment) {
            AbstractConversationViewFragment frag = (AbstractConversationViewFragment) item;
            uri = frag.origMsgUri;
            if (uri == null && frag.getConversation().entityUri != null) {
                uri = frag.getConversation().entityUri.toString();
            }
        } else if (item instanceof Uri) {
            uri = item.toString();
        } else if (item instanceof String) {
            uri = (String) item;
        }
        if (uri != null) {
            return cache.getPositionForUri(uri);
        }
        return -2;
    }
}
