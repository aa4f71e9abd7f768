package com.garrobex.emailviews.ui.compose.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.emailviews.ui.EmailViewUtils;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.tags.BaseTags;
import com.garrobex.widget.tags.CoupledTags;
import com.garrobex.widget.tags.TagListener;
import com.garrobex.widget.tags.TagTextView;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactTags;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import com.garrobex.emailviews.ui.compose.ComposeAccountValue;
import app.log.LogTag;
import app.log.Logger;
import provider.AccountContract;
import app.resources.IdsMain;
import app.resources.LayoutIds;
import app.attachment3.AccountUtilities;
import app.device.RfcEmailValidator;

/**
 * The fragment which holds the edit text views for the To, CC and BCC addresses that a message is being sent to.
 */
public class RecipientsFragment extends Fragment {
    private static final String TAG = LogTag.getTag();

    /** Supplies addresses that should be automatically added to the CC or BCC fields. */
    private ComposeAccountValue account = null;

    /**
     * Set in onCreateView and null before it.
     */
    private EmailTags toField;
    private EmailTags ccField;
    private EmailTags bccField;

    /** Tool that manages the three recipient fields together. */
    private CoupledTags fieldsGroup;

    private BccView bccView;

    /** The "+ Bcc" button. */
    private Button showBccButton;

    private RecipientsPresenceListener presenceListener;

    private TextChangeListener changeCallback;

    /** Application context. */
    private Context context;

    /** Policy enforcement portion. */
    private String[] allowedDomains = {};
    /**
     * Entries are exact domains, "*", "*suffix" or "prefix*", as matchesDomain reads them.
     */
    private String[] restrictedDomains = {};
    /**
     * Set once by initEmailDomain and then kept.
     */
    private RfcEmailValidator emailDomain;
    /**
     * Null until applyDomainRestrictions runs.
     */
    private DomainRestrictionChecker domainChecker;

    /**
     * Guards the clearing of pendingFocusTask.
     */
    private final Object lock = new Object();

    /** Runnable to move focus to the appropriate field, while one is pending. Cleared while holding {@link #lock}. */
    private Runnable pendingFocusTask;
    /**
     * A no-argument Handler uses the looper of the thread that constructs the fragment, so focus
     * tasks run on that thread.
     */
    private final Handler handler = new Handler();

    /** Returns true if the current profile status is such that we should enforce corporate email domain policies. */
    private boolean isDomainPolicyActive() {
        ProfileValue profile = ProfileManager.getCurrentProfile(context);
        return ProfileManager.isManagedProfile(context, profile);
    }

    /**
     * Returns true if there are no domain restrictions or if both the allowed and restricted domains are set to *.
     * Returns false otherwise.
     */
    private boolean isNoDomainRestriction() {
        // && binds tighter than ||, so each line is one case: both lists empty, both exactly
        // ["*"], allowed ["*"] with no restricted, or restricted ["*"] with no allowed. Any other
        // content counts as a restriction, even an extra empty entry from splitting.
        if (allowedDomains.length == 0 && restrictedDomains.length == 0 ||
                allowedDomains.length == 1 && "*".equals(allowedDomains[0]) &&
                        restrictedDomains.length == 1 && "*".equals(restrictedDomains[0]) ||
                allowedDomains.length == 1 && "*".equals(allowedDomains[0]) && restrictedDomains.length == 0 ||
                allowedDomains.length == 0 && restrictedDomains.length == 1 && "*".equals(restrictedDomains[0])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes any instance of String that equals (ignoring case)
     * the string toRemove.
     * @param iterator
     * @param toRemove
     */
    private void removeIgnoreCase(Iterator<String> iterator, String toRemove) {
        while (iterator.hasNext()) {
            String addr = iterator.next();
            // Removes every match, not only the first, and skips null entries.
            if (addr != null && addr.equalsIgnoreCase(toRemove)) {
                iterator.remove();
            }
        }
    }

    /**
     * Clears the details of every contact whose address equals (ignoring case)
     * one of the strings in addressToRemoveList.
     * @param contacts
     * @param addressToRemoveList
     */
    private static void clearMatchingAddresses(List<EmailContact> contacts, List<String> addressToRemoveList) {
        for (EmailContact contact : contacts) {
            Contact.EmailAddress address = contact.getSelectedAddress();
            if (address != null) {
                String addressString = address.getData();
                for (String addressToRemove : addressToRemoveList) {
                    // Matching ignores case, and a contact matching several list entries is
                    // cleared once for each match.
                    if (addressToRemove.equalsIgnoreCase(addressString)) {
                        contact.clearDetails();
                        contact.setDetailsLevel(1);
                        address.setLabel("");
                    }
                }
            }
        }
    }

    /**
     * Sets all matching addresses with the specified flag and address label
     * @param contacts
     * @param addressToSetList
     * @param flag
     * @param label
     */
    private static void setMatchingAddresses(List<EmailContact> contacts, List<String> addressToSetList, int flag, String label) {
        for (EmailContact contact : contacts) {
            Contact.EmailAddress address = contact.getSelectedAddress();
            if (address != null) {
                String addressString = address.getData();
                for (String addressToSet : addressToSetList) {
                    // Matching ignores case, and a contact matching several entries is set once
                    // for each match.
                    if (addressToSet.equalsIgnoreCase(addressString)) {
                        contact.showDetails();
                        contact.setDetailsLevel(flag);
                        address.setLabel(label);
                    }
                }
            }
        }
    }

    /**
     * Initializes the domain name into emailDomain if needed, by extracting
     * the domain name portion of an address if the address is an email address.
     * Does nothing if emailDomain is already initialized.
     */
    private void initEmailDomain(String account) {
        if (emailDomain == null) {
            int atPlace = account.indexOf("@") + 1;
            String domain = atPlace > 0 ? account.substring(atPlace) : account;
            emailDomain  = new RfcEmailValidator(domain);
        }
    }

    /**
     * Sets the bcc visibility based on the parameter, and sets the onTagListChanged callback.
     *
     * @param hidden True hides the bcc view and removes the callback.
     */
    private void setBccVisible(boolean hidden) {
        // The argument means hidden, so it is negated for the view. The listener follows
        // visibility, and showing Bcc reports presence as true even when Bcc holds no address.
        bccView.setBccVisible(false, !hidden);  // no anim
        bccField.setOnTagListChanged(hidden? null : new TagChangeListener(bccField, "bcc"));
        if (presenceListener != null && !hidden) {
            presenceListener.onPresenceChanged(true);
        }
    }

    /** Updates the upper label position based on whether this field is currently focused. */
    private void updateFloatLabel(EmailTags view) {
        ViewParent parentView = view.getParent();
        if (parentView instanceof FloatLabelLayout) {
            // Passes true while the field is unfocused.
            boolean raising = !view.isFocused();
            ((FloatLabelLayout)parentView).updateLabelState(raising);
        }
    }

    /** Updates the tags with the addresses, updates the floating label position, and calls updateRecipientsPresence(). */
    private void addAddresses(Collection<String> addresses, EmailTags view) {
        // An empty collection changes nothing, not even the label.
        if (addresses.size() > 0) {
            view.addAddressList(addresses);
            updateFloatLabel(view);
            updateRecipientsPresence();
        }
    }

    /**
     * Adds the email-address strings of the given contacts to the supplied output list.
     * @param contacts
     * @param addresses
     */
    private static void collectAddresses(List<EmailContact> contacts, List<String> addresses) {
        for (EmailContact contact : contacts) {
            Contact.EmailAddress address = contact.getSelectedAddress();
            if (address != null) {
                String addressText = address.getData();
                if (addressText != null) {
                    addresses.add(addressText);
                }
            }
        }
    }

    /**
     * Creates the domain checker from the current allowed and restricted domains and,
     * if there are restrictions, sets it as the listener on all fields.
     */
    private void applyDomainRestrictions() {
        // The checker is built even when nothing is restricted, so domainChecker becomes non-null
        // and the lists are saved in onSaveInstanceState. The checker is attached to the fields
        // only when some restriction applies.
        domainChecker =
                new DomainRestrictionChecker(allowedDomains, restrictedDomains);

        if (isNoDomainRestriction()) {
            toField.setOnEmailAddressIsExternalListener(null);
            ccField.setOnEmailAddressIsExternalListener(null);
            bccField.setOnEmailAddressIsExternalListener(null);
            return;
        }

        if (allowedDomains.length > 0 || restrictedDomains.length > 0) {
            toField.setOnEmailAddressIsExternalListener(domainChecker);
            ccField.setOnEmailAddressIsExternalListener(domainChecker);
            bccField.setOnEmailAddressIsExternalListener(domainChecker);
        }
    }

    private String joinAddresses(List<EmailContact> contacts) {
        StringBuilder addresses = new StringBuilder("");
        for (EmailContact contact : contacts) {
            if (contact.getSelectedAddress() == null) {
                contact.selectAddress(0);
            }

            addresses.append(contact.getNickname());
            addresses.append(":");
            addresses.append(contact.getSelectedAddress().getData());
            addresses.append(",");
        }

        String resultString = addresses.toString();
        // Drops the comma appended after the last contact.
        if (!TextUtils.isEmpty(resultString)
                && resultString.charAt(resultString.length() -1) == ',') {
            resultString = resultString.substring(0, resultString.length() -1);
        }
        return resultString;
    }

    /**
     * Converts the recipients of a field into message contacts of the given field type.
     */
    private List<MessageContactValue> toMessageContacts(List<EmailContact> fieldRecipients,
                                                        int fieldType) {
        // Like joinAddresses, this selects the first address on contacts that have none. The field
        // type is stored as given. Callers use 0, 2 and 3, the same indexes passed to getAddresses
        // in applyReplyAddresses.
        final List<MessageContactValue> messageContacts = new ArrayList<>();

        for (EmailContact contact : fieldRecipients) {
            if (contact.getSelectedAddress() == null) {
                contact.selectAddress(0);
            }

            MessageContactValue entry = new MessageContactValue();
            entry.name = contact.getNickname();
            entry.address = contact.getSelectedAddress().getData();
            entry.fieldType = fieldType;
            entry.addressType = 0;
            messageContacts.add(entry);
        }
        return messageContacts;
    }

    private static final String[] PROJECTION = {"_id", "name", "value"};

    /**
     * Loads domain restrictions for the current account.
     */
    private void loadDomainRestrictions() {
        allowedDomains = new String[]{};
        restrictedDomains = new String[]{};
        // Query settings table with account key
        try (Cursor cursor = context.getContentResolver().query(
                AccountContract.AccountSettingsUris.CONTENT_URI,
                PROJECTION,
                "account_key=?", new String[]{String.valueOf(account.id)},
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Only the two domain settings are read. A missing row leaves the array
                    // empty, as does a null or empty value.
                    String settingName = cursor.getString(cursor.getColumnIndex("name"));
                    // If domain allowed
                    if (settingName.equals("DomainsAllowed")) {
                        // Get the domains
                        String domains = cursor.getString(cursor.getColumnIndex("value"));
                        Logger.info(TAG, "allowed domains %s", domains);
                        if (domains != null && !domains.equals("")) {
                            if (domains.contains(" ") || domains.contains(",") || domains.contains(";")) {
                                // Split on space ',' or ;
                                allowedDomains = domains.split("[ ,;]");
                            } else {
                                allowedDomains = new String[]{domains};
                            }
                        } else {
                            allowedDomains = new String[]{};
                        }
                        // If domain restricted
                    } else if (settingName.equals("DomainsRestricted")) {
                        // Get the domains
                        String domains = cursor.getString(cursor.getColumnIndex("value"));
                        Logger.info(TAG, "restricted domains %s", domains);
                        if (domains != null && !domains.equals("")) {
                            if (domains.contains(" ") || domains.contains(",") || domains.contains(";")) {
                                // Split on spaces ',' or ;
                                restrictedDomains = domains.split("[ ,;]");
                            } else {
                                restrictedDomains = new String[]{domains};
                            }
                        } else {
                            restrictedDomains = new String[]{};
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception, including one from a null account or setting name, ends up here.
            // Arrays already assigned during the loop keep their new values.
            Logger.error(TAG, e, " problem getting email domain restrictions");
        }

    }

    private List<String> splitAddresses(String addressList, int autoAddFieldType) {
        List<String> currentRecipients = null;
        if (!TextUtils.isEmpty(addressList) && autoAddFieldType != 0) {
            // The pattern is shared by all instances, and concurrent first calls at worst compile
            // it twice.
            if (separatorPattern == null) {
                // save the pattern in a static field and reuse it
                separatorPattern = Pattern.compile(", ");
            }
            currentRecipients = Arrays.asList(separatorPattern.split(addressList));
        }
        return currentRecipients;
    }

    private static Pattern separatorPattern;

    /**
     * Sets the account, which is used for the automatic cc/bcc addresses and for loading
     * the domain restrictions when the domain policy is active.
     *
     * @param account The account to be used.
     */
    public void setAccount(ComposeAccountValue account) {
        // Call this only after onCreateView, because isDomainPolicyActive uses context, which is
        // set there. When the policy is inactive, earlier restrictions are neither reloaded nor
        // cleared.
        this.account = account;
        if (isDomainPolicyActive()) {
            loadDomainRestrictions();
            applyDomainRestrictions();
        }
    }

    public boolean isBccVisible() {
        return bccView.isBccShown();
    }

    public boolean hasFieldFocus() {
        return toField.hasFocus() || ccField.hasFocus() || bccField.hasFocus();
    }

    /** Tells the presence listener whether any field holds a recipient. */
    public void updateRecipientsPresence() {
        if (presenceListener != null) {
            // Uses TAGS, the same flags used when building outgoing contacts and text.
            boolean hasRecipients = !toField.getTags(BaseTags.TAGS).isEmpty() ||
                    !ccField.getTags(BaseTags.TAGS).isEmpty() ||
                    !bccField.getTags(BaseTags.TAGS).isEmpty();
            presenceListener.onPresenceChanged(hasRecipients);
        }
    }

    public void setChangeCallback(TextChangeListener changeCallback) {
        this.changeCallback = changeCallback;
    }

    /** Updates the floating labels of all fields. */
    public void updateFloatLabels() {
        updateFloatLabel(toField);
        updateFloatLabel(ccField);
        updateFloatLabel(bccField);
    }

    public void setPresenceListener(RecipientsPresenceListener presenceListener) {
        // A null listener is ignored, so once set the listener cannot be cleared.
        if (presenceListener != null) {
            this.presenceListener = presenceListener;
        }
    }


    public void clearTags() {
        toField.clearTags();
        ccField.clearTags();
        bccField.clearTags();
    }


    /**
     * Clears the details of tags matching an item in the specified list, if any. Does
     * nothing if the list is null or empty.
     *
     * @param addressToRemoveList List of addresses whose details should be cleared.
     */
    public void clearAddressesMatching(List<String> addressToRemoveList) {
        if (addressToRemoveList != null && !addressToRemoveList.isEmpty()) {
            // changeCallback is detached so that tag callbacks fired by these updates do not
            // report a dirty change. It is restored afterwards.
            TextChangeListener saved = changeCallback;
            changeCallback = null;
            clearMatchingAddresses(toField.getTags(BaseTags.TAGS | BaseTags.PENDING), addressToRemoveList);
            clearMatchingAddresses(ccField.getTags(BaseTags.TAGS | BaseTags.PENDING), addressToRemoveList);
            clearMatchingAddresses(bccField.getTags(BaseTags.TAGS | BaseTags.PENDING), addressToRemoveList);
            changeCallback = saved;
        }
    }

    /**
     * Adds keyboard input type flags to the field. Does nothing if the field is null.
     *
     * @param inputFlags Flags from {@link InputType}.
     */
    public void setInputTypeFlags(TextView field, int inputFlags) {
        if (field != null) {
            field.setInputType(field.getInputType() | inputFlags);
        }
    }

    /**
     * Sets details on all tags matching the specified list of addresses, if any. Does
     * nothing if the specified list is null or empty.
     *
     * @param addressToSetList List of addresses that should have details set.
     * @param flag The level of details to set on the tag.
     * @param detailsText The label to be associated with this address.
     */
    public void setMatchingAddressFlags(List<String> addressToSetList, int flag, String detailsText) {
        if (addressToSetList != null && !addressToSetList.isEmpty()) {
            // changeCallback is detached so that these updates do not report a dirty change. It is
            // restored afterwards.
            TextChangeListener saved = changeCallback;
            changeCallback = null;
            setMatchingAddresses(toField.getTags(BaseTags.TAGS | BaseTags.PENDING), addressToSetList, flag, detailsText);
            setMatchingAddresses(ccField.getTags(BaseTags.TAGS | BaseTags.PENDING), addressToSetList, flag, detailsText);
            setMatchingAddresses(bccField.getTags(BaseTags.TAGS | BaseTags.PENDING), addressToSetList, flag, detailsText);
            changeCallback = saved;
        }
    }

    /** Called when the BCC button is pressed. Toggles the Bcc visibility and sets the callback accordingly. */
    public void toggleBcc() {
        boolean isVisible = !isBccVisible();
        bccView.setBccVisible(true, isVisible);  // use anim
        // Hiding Bcc drops its tags so that no hidden addresses are kept.
        if (!isVisible) {
            bccField.clearTags();
        }
        if (showBccButton != null) {
            // INVISIBLE keeps the button's space in the layout, but after the first press the
            // button can no longer toggle Bcc.
            showBccButton.setVisibility(View.INVISIBLE);
        }
        bccField.setOnTagListChanged(isVisible? new TagChangeListener(bccField, "bcc") : null);
        updateRecipientsPresence();
    }

    /** Called to schedule one of the fields' requestFocus() on the Handler. */
    public void requestFieldFocus(final ComposeScreen.RecipientField field) {
        // Only the newest request may run, so any earlier posted task is removed first.
        cancelPendingFocus();
        Runnable focusTask = new Runnable() {
            @Override
            public void run() {
                // This runs later on the handler's thread, after work already queued there.
                switch (field) {
                    case TO_FIELD:
                        toField.requestFocus();
                        break;
                    case CC_FIELD:
                        ccField.requestFocus();
                        break;
                    case BCC_FIELD:
                        bccField.requestFocus();
                        break;
                    default:
                        toField.requestFocus();
                        break;
                }
                // The pending reference is cleared only if no newer request replaced this task.
                // The unlocked check skips the lock in the common case, and the locked one checks
                // again.
                if (this == pendingFocusTask) {
                    synchronized (lock) {
                        if (this == pendingFocusTask) {
                            pendingFocusTask = null;
                        }}}}};
        pendingFocusTask = focusTask;
        handler.post(focusTask);
    }

    public void cancelPendingFocus() {
        if (pendingFocusTask != null) {
            synchronized (lock) {
                // Rechecked under the lock because the running task may have cleared it in the
                // meantime.
                if (pendingFocusTask != null) {
                    handler.removeCallbacks(pendingFocusTask);
                    pendingFocusTask = null;
                }}}
    }

    /**
     * Sets the account id on all three fields, if they exist.
     * @param accountId Account ID to attach.
     */
    public void setAccountId(long accountId) {
        // Before onCreateView the fields are null and this does nothing.
        if (toField != null && ccField != null && bccField != null) {
            toField.setAccountId(accountId);
            ccField.setAccountId(accountId);
            bccField.setAccountId(accountId);
        }
    }

    /**
     * Adds the given addresses to the To, CC and BCC fields, together with the account's
     * automatic cc/bcc addresses unless the action is 3.
     */
    public void initializeAddresses(Collection<String> toRecipients, Collection<String> ccRecipients, Collection<String> bccRecipients, int action) {
        AccountValue accountValue = account;
        List<String> currentRecipients;
        if (accountValue == null) {
            Logger.debug(TAG, "initializeAddresses() from account is null, skipping adding any automatic cc/bcc addresses");
            currentRecipients = null;
        } else {
            // Action 3 and a null account both skip the automatic addresses.
            if (action != 3) {
                currentRecipients = splitAddresses(accountValue.getAutoAddAddresses(), account.getAutoAddFieldType());
            } else {
                currentRecipients = null;
            }
        }

        if (currentRecipients != null && !currentRecipients.isEmpty()) {
            // Type 1 adds to Cc and type 2 to Bcc. The addresses go into the caller's collection
            // when one is given, so callers must pass a modifiable collection or null.
            switch (account.getAutoAddFieldType()) {
                case 1:
                    if (ccRecipients == null) {
                        ccRecipients = new LinkedHashSet<>();
                    }
                    ccRecipients.addAll(currentRecipients);
                    break;
                case 2:
                    if (bccRecipients == null) {
                        bccRecipients = new LinkedHashSet<>();
                    }
                    bccRecipients.addAll(currentRecipients);
                    break;
                default:
                    Logger.debug(TAG, "Unknown automatic add address field type: %d", account.autoAddFieldType);
                    break;
            }
        }
        if (toRecipients != null) {
            addAddresses(toRecipients, toField);
        }
        if (ccRecipients != null) {
            addAddresses(ccRecipients, ccField);
        }
        if (bccRecipients != null) {
            addAddresses(bccRecipients, bccField);
            // A non-null Bcc collection decides visibility: shown when non-empty, hidden when
            // empty. A null collection leaves visibility unchanged.
            setBccVisible(bccRecipients.isEmpty());
        }
    }

    /**
     * Getter for the collection of all addresses currently entered in the recipient fields.
     *
     * @return List containing the addresses. May contain duplicates.
     */
    public List<String> getAllAddresses() {
        List<EmailContact> toContacts = toField.getTags(BaseTags.TAGS | BaseTags.PENDING);
        List<EmailContact> ccContacts = ccField.getTags(BaseTags.TAGS | BaseTags.PENDING);
        List<EmailContact> bccContacts = bccField.getTags(BaseTags.TAGS | BaseTags.PENDING);
        int numAddresses = toContacts.size() + ccContacts.size() + bccContacts.size();
        // The empty case returns an immutable list, so callers must not modify the result. The
        // capacity counts contacts, and contacts without an address are skipped, so the list can
        // be shorter than that.
        if (numAddresses == 0) return Collections.emptyList();
        List<String> emails = new ArrayList<String>(numAddresses);
        collectAddresses(toContacts, emails);
        collectAddresses(ccContacts, emails);
        collectAddresses(bccContacts, emails);
        return emails;
    }    // ===================   INNER INTERFACES   ===================

    /**
     * Interface to allow interested parties to be notified when the presence of any recipient addresses
     * change.
     */
    interface RecipientsPresenceListener {
        void onPresenceChanged(boolean hasRecipients);
    }

    // ==========================   INNER CLASSES   =========================

    /**
     * Listens for changes in the lists of address tags of a field, notifies the fragment
     * and updates the floating label of the field. */
    private class TagChangeListener implements TagListener<EmailContact> {

        private EmailTags fieldView;
        private final String name;

        public TagChangeListener(EmailTags fieldView, String name) {
            this.fieldView = fieldView;
            this.name = name;
        }

        @Override
        public void onTagSelected(EmailContact tag) {
            RecipientsFragment.this.onTagAdded(tag);
            updateFloatLabel(fieldView);
        }

        @Override
        public void onTagRemoved(EmailContact tag) {
            RecipientsFragment.this.onTagRemoved(tag);
            updateFloatLabel(fieldView);
        }

        @Override
        public void onTagUpdated(EmailContact tag) {
            RecipientsFragment.this.onTagEdited(tag);
            updateFloatLabel(fieldView);
        }
    }

    public void onTagAdded(EmailContact tag) {
        if (changeCallback != null) {
            changeCallback.onDirtyChanged(true);
        }
        updateRecipientsPresence();
    }

    public void onTagRemoved(EmailContact tag) {
        if (changeCallback != null) {
            changeCallback.onDirtyChanged(true);
        }
        updateRecipientsPresence();
    }

    public void onTagEdited(EmailContact tag) {
        if (changeCallback != null) {
            changeCallback.onDirtyChanged(true);
        }
        updateRecipientsPresence();
    }

    /**
     * Returns true if the given field holds any tags.
     */
    public boolean hasTagsIn(ComposeScreen.RecipientField field) {
        // Uses getTagValues, so any tag counts. Any other field gives false.
        if (field.compareTo(ComposeScreen.RecipientField.TO_FIELD) == 0) {
            return toField.getTagValues().size() > 0;
        } else
            if (field.compareTo(ComposeScreen.RecipientField.CC_FIELD) == 0) {
                return ccField.getTagValues().size() > 0;
            } else
                if (field.compareTo(ComposeScreen.RecipientField.BCC_FIELD) == 0) {
                    return bccField.getTagValues().size() > 0;
                }
        return false;
    }

    /**
     * Class used to check if an email address meets the isallowed and isrestricted filters.
     */
    public class DomainRestrictionChecker implements ContactTags.OnEmailAddressIsExternalListener {

        /** List of allowed domains. */
        private ArrayList<String> allowedDomains = null;

        /** List of restricted domains. */
        private ArrayList<String> restrictedDomains = null;

        /**
         * Creates a domain restriction checker with the specified allowed and
         * restricted domains.
         *
         * @param allowedDomains String array containing allowed domains.
         * @param restrictedDomains String array containing restricted domains.
         */
        public DomainRestrictionChecker(String[] allowedDomains, String[] restrictedDomains) {

            // Copies the arrays, and null becomes an empty list.
            if (allowedDomains != null) {
                this.allowedDomains = new ArrayList<String>(Arrays.asList(allowedDomains));
            } else {
                this.allowedDomains = new ArrayList<String>();
            }

            if (restrictedDomains != null) {
                this.restrictedDomains = new ArrayList<String>(Arrays.asList(restrictedDomains));
            } else {
                this.restrictedDomains = new ArrayList<String>();
            }
        }

        /**
         * Returns true if there are allowed domains and no restricted domains.
         * Returns false otherwise.
         */
        private boolean hasAllowedOnly() {
            return (this.allowedDomains.size() > 0) && (this.restrictedDomains.size() == 0);
        }

        /**
         * Returns true if the only restricted domain is "*" and there are allowed domains.
         * Returns false otherwise.
         */
        private boolean isRestrictedWildcard() {
            return (this.restrictedDomains.size() == 1) && this.restrictedDomains.get(0).equals("*") && (this.allowedDomains.size() > 0);
        }

        /**
         * Returns true if the only allowed domain is "*" and there are some restricted domains.
         * Returns false otherwise.
         */
        private boolean isAllowedWildcard() {
            return (this.allowedDomains.size() == 1) && this.allowedDomains.get(0).equals("*") && (this.restrictedDomains.size() > 0);
        }

        /**
         * Returns true if the specified domain string is in the specified
         * domain list. Returns false otherwise. A lone "*" entry is skipped.
         *
         * @param domain String to be checked for in domain.
         * @param domains List of domains to be checked for domain.
         *
         * @return True if domain contained in domains list.
         */
        private boolean matchesDomain(String domain, ArrayList<String> domains) {
            // Entries match ignoring case, as an exact domain, "*suffix" or "prefix*". A lone
            // "*" is skipped here, so it only has an effect through isRestrictedWildcard and
            // isAllowedWildcard. For example, "*.corp.com" matches "a.corp.com" but not
            // "corp.com", while "*corp.com" also matches "othercorp.com". Empty entries left by
            // splitting never match a non-empty domain.
            boolean found = false;
            domain = domain.toLowerCase(Locale.ROOT);
            for (String d : domains) {
                d = d.toLowerCase(Locale.ROOT);
                if (d.equals("*")) {
                    continue;
                }
                if (domain.equals(d)) {
                    found = true;
                } else {
                    if (d.startsWith("*") && domain.endsWith(d.substring(1))) {
                        found = true;
                    } else if (d.endsWith("*") && domain.startsWith(d.substring(0, d.length() -1))) {
                        found = true;
                    }
                }
            }
            return found;
        }

        @Override
        public boolean isExternalAddress(String address) {
            // The modes are tried in this order: allowed-only, restricted "*" with an allowed
            // list, allowed "*" with a restricted list, then the general case. For example,
            // allowed empty and restricted ["bad.com"] falls to the general case, where an empty
            // allowed list is skipped, so only restricted domains are external. A null or invalid
            // address gives false.
            boolean rc = false;
            if (address != null && EmailViewUtils.isValidEmail(address)) {
                String addressParts[] = address.split("@");
                // Index 1 is the text after the first "@", up to any second "@".
                String domain = addressParts[1];

                if (this.hasAllowedOnly()) {
                    if (!this.matchesDomain(domain, this.allowedDomains)) {
                        rc = true;
                    }

                } else {
                    if (this.isRestrictedWildcard()) {
                        if (!this.matchesDomain(domain, this.allowedDomains)) {
                            rc = true;
                        }
                    } else if (this.isAllowedWildcard()) {
                        // Check restricted
                        if (this.matchesDomain(domain, this.restrictedDomains)) {
                            rc = true;
                        }
                    } else {
                        if ((!this.allowedDomains.isEmpty() && !this.matchesDomain(domain, this.allowedDomains))
                                || this.matchesDomain(domain, this.restrictedDomains)) {
                            rc = true;
                        }
                    }
                }
            }
            return rc;
        }

        @Override
        public boolean isExternalContact(Contact tagContact, Contact.EmailAddress address) {
            boolean rc = false;
            if (address != null) {
                // Only the address is checked, and tagContact is not consulted. A null address
                // gives false.
                rc = isExternalAddress(address.getData());
            }
            return rc;
        }

        @Override
        public boolean isRestrictedAddress(String address) {
            // An allowed-only list and the two wildcard modes give the same result as
            // isExternalAddress. In the general case only the restricted list counts.
            boolean rc = false;
            if (address != null && EmailViewUtils.isValidEmail(address)) {
                String addressParts[] = address.split("@");
                String domain = addressParts[1];
                if (this.hasAllowedOnly()) {
                    // Only the allowed domains may be sent to
                    rc = !this.matchesDomain(domain, this.allowedDomains);
                } else {
                    if (this.isRestrictedWildcard()) {
                        if (!this.matchesDomain(domain, this.allowedDomains)) {
                            // All other domains are restricted
                            rc = true;
                        } else {
                            // Allowed overrides all
                            rc = false;
                        }
                    } else if (this.isAllowedWildcard()) {
                        if (this.matchesDomain(domain, this.restrictedDomains)) {
                            rc = true;
                        } else {
                            // Everything else is allowed
                            rc = false;
                        }
                    } else {
                        // Return restricted
                        if (this.matchesDomain(domain, this.restrictedDomains)) {
                            rc = true;
                        } else {
                            rc = false;
                        }
                    }
                }
            }
            return rc;
        }
    }

    /** Returns which field is in focus, or null if none is focused. */
    public ComposeScreen.RecipientField getFocusedField() {
        // Checked in the order To, Cc, Bcc.
        if (toField.hasFocus()) {
            return ComposeScreen.RecipientField.TO_FIELD;
        } else if (ccField.hasFocus()) {
            return ComposeScreen.RecipientField.CC_FIELD;
        } else if (bccField.hasFocus()) {
            return ComposeScreen.RecipientField.BCC_FIELD;
        }
        return null;
    }

    public boolean hasExternalAddress() {
        // Only isRestrictedAddress counts here. The policy is re-read on every call. domainChecker
        // stays null until setAccount loads restrictions under an active policy or onCreateView
        // restores them.
        if (isDomainPolicyActive() && domainChecker != null) {
            if (isNoDomainRestriction()) {
                // If there are no domain restrictions return false.
                return false;
            }

            // Return true as soon as any entered address is restricted.
            List<String> addresses = getAllAddresses();
            for (String address : addresses) {
                if (domainChecker.isRestrictedAddress(address)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns "" for fields other than the three.
     */
    public String getAddressesText(ComposeScreen.RecipientField field) {
        String addresses = "";
        if (field.compareTo(ComposeScreen.RecipientField.TO_FIELD) >= 0
                || field.compareTo(ComposeScreen.RecipientField.BCC_FIELD) <= 0) {
            if (field.compareTo(ComposeScreen.RecipientField.TO_FIELD) == 0) {
                addresses = joinAddresses(toField.getTags(BaseTags.TAGS));
            }
            if (field.compareTo(ComposeScreen.RecipientField.CC_FIELD) == 0) {
                addresses = joinAddresses(ccField.getTags(BaseTags.TAGS));
            }
            if (field.compareTo(ComposeScreen.RecipientField.BCC_FIELD) == 0) {
                addresses = joinAddresses(bccField.getTags(BaseTags.TAGS));
            }
        }
        return addresses;
    }

    public List<MessageContactValue> toMessageContactsFor(ComposeScreen.RecipientField field) {
        // Returns null for any other field.
        List<MessageContactValue> contacts = null;
        if (field.compareTo(ComposeScreen.RecipientField.TO_FIELD) == 0) {
            contacts = toMessageContacts(toField.getTags(BaseTags.TAGS), 0);
        } else
        if (field.compareTo(ComposeScreen.RecipientField.CC_FIELD) == 0) {
            contacts = toMessageContacts(ccField.getTags(BaseTags.TAGS), 2);
        } else
        if (field.compareTo(ComposeScreen.RecipientField.BCC_FIELD) == 0) {
            contacts = toMessageContacts(bccField.getTags(BaseTags.TAGS), 3);
        }
        return contacts;
    }

    /** A recipient typed in a field and not yet a tag (a tag added or removed marks the screen dirty itself). */
    public boolean hasChanges() {
        return toField.isEditing() || ccField.isEditing() || bccField.isEditing();
    }

    /** Turns the text typed but not yet tagged in each field into a tag. */
    public void commitPendingRecipients() {
        toField.getTextView().commitText();
        ccField.getTextView().commitText();
        bccField.getTextView().commitText();
    }

    public void attachTagListeners() {
        toField.setOnTagListChanged(new TagChangeListener(toField, "to"));
        ccField.setOnTagListChanged(new TagChangeListener(ccField, "cc"));
        // Bcc gets a listener only while it is visible, matching setBccVisible and toggleBcc.
        bccField.setOnTagListChanged(isBccVisible() ? new TagChangeListener(bccField, "bcc") : null);
    }


    /** Adds no explicit addresses, only the account's automatic cc/bcc addresses. */
    public void resetAddresses() {
        setAddresses(null, null, null);

    }

    /**
     * Adds the specified collections to the To, CC and BCC fields, together with the account's
     * automatic cc/bcc addresses.
     * @param toList Collection added to the To field, or null.
     * @param ccList Collection added to the CC field, or null.
     * @param bccList Collection added to the BCC field, or null.
     */
    public void setAddresses(Collection<String> toList, Collection<String> ccList, Collection<String> bccList) {
        initializeAddresses(toList, ccList, bccList, -1);
    }

    public void applyReplyAddresses(String from, MessageValue message, int action) {
        Set<String> toSet = new LinkedHashSet<String>(Arrays.asList(message.getAddressesByType(0)));
        Set<String> ccSet = new LinkedHashSet<String>(Arrays.asList(message.getAddressesByType(2)));
        Set<String> bccSet = new LinkedHashSet<String>(Arrays.asList(message.getAddressesByType(3)));
        Set<String> replySet = new LinkedHashSet<String>(Arrays.asList(message.getAddressesByType(4)));
        String from_mail = null;

        String[] fromStrings = message.getAddressesByType(1);
        if(fromStrings.length > 0) {
            from_mail = fromStrings[0];
        }

        // initEmailDomain only acts on its first call, so later calls with another from address
        // keep the first domain.
        initEmailDomain(from);

        Set<String> recipients = new LinkedHashSet<String>();

        // Reply-to addresses replace the sender when any are present.
        if (replySet.size() > 0) {
            recipients.addAll(replySet);
        } else {
            recipients.add(from_mail);
        }

        // The getAddresses calls above read index 0 into To, 1 into from, 2 into Cc, 3 into Bcc
        // and 4 into reply-to. Action 2 empties every field. Action 1 builds a reply to all.
        // Action 0 addresses only the reply targets. Any other value keeps the message's own To,
        // Cc and Bcc.
        switch (action) {
            case 2:
                toSet.clear();
                ccSet.clear();
                bccSet.clear();
                break;
            case 1:
                bccSet.clear();

                int size = toSet.size() + recipients.size();

                // size is used only as the initial capacity.
                Set<String> oldToAddresses = new LinkedHashSet<>(size);    // save off the old TO addresses
                oldToAddresses.addAll(toSet);

                // To is rebuilt so the reply targets come first and the old To addresses follow.
                // The set drops exact duplicates but keeps addresses that differ only in case.
                toSet.clear();
                // add the reply address to the top of the to list
                toSet.addAll(recipients);
                toSet.addAll(oldToAddresses);

                // Remove our address from To list if we're not the delegate of the message
                if (!AccountUtilities.isDelegateAccount(context, message.accountId)) {
                    // The own address is removed from To unless the account is a delegate for the
                    // message's account.
                    removeIgnoreCase(toSet.iterator(), from);
                }

                // An own address listed in reply-to is added back at the end of To, even after the
                // removal above.
                if (replySet.size() > 0) {
                    for (String addr : replySet) {
                        if (addr.equalsIgnoreCase(from)) {
                            toSet.add(addr);
                        }
                    }
                }
                // The own address is always removed from Cc, delegate or not.
                removeIgnoreCase(ccSet.iterator(), from);

                if (toSet.size() + ccSet.size() == 0) {
                    //If there's only one recipient, we always want him in the To: list
                    toSet.add(from_mail);
                }
                break;
            case 0:
                toSet.clear();
                ccSet.clear();
                bccSet.clear();
                toSet.addAll(recipients);
                break;
        }

        // The action is passed through so that 3 skips the account's automatic cc/bcc addresses.
        initializeAddresses(toSet, ccSet, bccSet, action);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.recipients_fragment, container, false);
        // The application context is first set here, so methods that use context need onCreateView
        // to have run.
        context = getActivity().getApplicationContext();
        bccView = (BccView) view.findViewById(IdsMain.bcc_view);
        showBccButton = (Button) view.findViewById(IdsMain.show_bcc_button);
        if (showBccButton != null) {
            showBccButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleBcc();
                }
            });
        }

        toField = (EmailTags) view.findViewById(IdsMain.to_field);
        ccField = (EmailTags) view.findViewById(IdsMain.cc_field);
        bccField = (EmailTags) view.findViewById(IdsMain.bcc_field);

        fieldsGroup = new CoupledTags(toField, ccField, bccField);

        // This is 3dp in pixels, truncated, so density 2.625 gives 7. It is subtracted from the
        // top and bottom padding, and the start padding is set to 0.
        int tagTextBottomPadding = (int) (getResources().getDisplayMetrics().density * 3);
        TagTextView toText = toField.getTextView();
        // The hint comes from each field's view tag, so the layout must set one; toString on a
        // null tag throws.
        toText.setHint(toField.getTag().toString());
        toText.setPaddingRelative(0, toText.getPaddingTop() - tagTextBottomPadding, toText.getPaddingEnd(), toText.getPaddingBottom() - tagTextBottomPadding);
        toText.setTypeface(Typeface.SANS_SERIF);

        TagTextView ccText = ccField.getTextView();
        ccText.setHint(ccField.getTag().toString());
        ccText.setPaddingRelative(0, ccText.getPaddingTop() - tagTextBottomPadding, ccText.getPaddingEnd(), ccText.getPaddingBottom() - tagTextBottomPadding);
        ccText.setTypeface(Typeface.SANS_SERIF);

        TagTextView bccText = bccField.getTextView();
        bccText.setHint(bccField.getTag().toString());
        bccText.setPaddingRelative(0, bccText.getPaddingTop() - tagTextBottomPadding, bccText.getPaddingEnd(), bccText.getPaddingBottom() - tagTextBottomPadding);
        bccText.setTypeface(Typeface.SANS_SERIF);

        // ORed onto the existing type so the text class bits stay.
        setInputTypeFlags(toText, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        setInputTypeFlags(ccText, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        setInputTypeFlags(bccText, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);

        // getStringArray returns null for a missing key. The two domain arrays are only ever saved
        // together.
        if (null != savedInstanceState) {
            // Restored before attachTagListeners so the Bcc listener matches the restored
            // visibility.
            bccView.setBccVisible(false, savedInstanceState.getBoolean("is_bcc_visible"));  // no anim
            String[] savedAllowed = savedInstanceState.getStringArray("allowed");
            String[] savedRestricted = savedInstanceState.getStringArray("restricted");
            if (savedAllowed != null || savedRestricted != null) {
                allowedDomains = savedAllowed != null ? savedAllowed : new String[]{};
                restrictedDomains = savedRestricted != null ? savedRestricted : new String[]{};
                applyDomainRestrictions();
            }
        }

        attachTagListeners();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("is_bcc_visible", isBccVisible());
        // Domains are saved only when a checker exists, that is, after setAccount loaded them
        // under an active policy or a restore applied them.
        if (domainChecker != null) {
            bundle.putStringArray("allowed", allowedDomains);
            bundle.putStringArray("restricted", restrictedDomains);
        }
    }

}
