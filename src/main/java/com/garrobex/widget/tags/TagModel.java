package com.garrobex.widget.tags;

/**
 * The model of an expanded tag's list.
 */
public final class TagModel {

    private TagModel() {
    }

    /**
     * One item of an expanded tag: the data it shows (an address of the contact, say).
     */
    public static class TagItem {
        private final Object data;

        public TagItem(Object data) {
            this.data = data;
        }

        public Object getData() {
            return data;
        }
    }
}
