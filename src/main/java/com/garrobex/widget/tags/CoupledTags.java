/*
 * Groups two or more BaseTags objects behind one shared listener, through which any member can
 * refresh every member or collect all their tags into one list. The constructor checks the whole
 * array first, then keeps a copy and hands the same listener to each member.
 */
package com.garrobex.widget.tags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CoupledTags {
    private CoupledListenerImpl listener = new CoupledListenerImpl();
    private BaseTags[] tags;

    public CoupledTags(BaseTags... tags) {
        if (tags == null) {
            throw new IllegalArgumentException("tags must not be null");
        }

        if (tags.length < 2) {
            throw new IllegalArgumentException(
                    "CoupledTags requires at least 2 BaseTags objects to function. Disabling.");
        }

        // Every member is checked before any listener is set, so a rejected array leaves every tag
        // unchanged.
        for (BaseTags currTag : tags) {
            if (currTag == null) {
                throw new IllegalArgumentException("Each BaseTags object must not be null");
            }

            if (currTag.getCoupledTagsListener() != null) {
                throw new IllegalArgumentException(
                        "Each BaseTags object can belong to at most one CoupledTags object");
            }
        }

        // Because this is a copy, later changes to the caller's array cannot alter the group.
        this.tags = Arrays.copyOf(tags, tags.length);

        for (BaseTags currTag : tags) {
            currTag.setCoupledTagsListener(listener);
        }
    }

    interface CoupledListener {
        List<Object> collectTags();

        void refresh();
    }

    class CoupledListenerImpl implements CoupledListener {

        @Override
        public void refresh() {
            for (BaseTags currTag : tags) {
                currTag.refreshTags();
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public List<Object> collectTags() {
            // Concatenates getTags(1) from each member in array order; tags that appear in more
            // than one member are kept twice.
            List tags = new ArrayList();
            for (BaseTags currTag : CoupledTags.this.tags) {
                tags.addAll(currTag.getTags(1));
            }
            return tags;
        }

    }
}
