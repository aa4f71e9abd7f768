/*
 * Account2 adds a flag read from the "show_splat" column to a cursor-backed account record. It
 * also holds a folder source and a mime-type source, which are attached after construction through
 * package-private setters. Folder and mime-type queries go to those sources keyed by the record
 * id. They fall back to null or to a new empty list while a source is unset. CONVERTER turns
 * cursor rows into instances, and equality and hashing extend the parent's with the flag.
 */
package app.account;

import android.content.Context;
import android.database.Cursor;

import app.account2.AccountRecord;
import app.folders.query.FolderLookup;
import app.query.CursorMapper;
import app.util.Predicate;

import cache.mimetype.MimeTypeSource;

import com.garrobex.hub.folders.PimFolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Account record read from a cursor, with optional folder and address sources.
 */
public class Account2 extends AccountRecord {

    static final String[] ID_PROJECTION = {
            "_id"
    };

    /**
     * Includes "show_splat", which the constructor reads, so a cursor built from this projection
     * carries every column Account2 itself needs.
     */
    public static final String[] FULL_PROJECTION = {
            "_id",
            "display_name",
            "type",
            "name",
            "application_name",
            "application_icon",
            "color",
            "package_name",
            "status",
            "capabilities",
            "show_splat",
            "application_icon_res_name",
            "automatic_add_addresses_field_type",
            "automatic_add_addresses_list",
            "profile_id"
    };

    /**
     * The one-argument map passes a null context through to the constructor, so the superclass
     * must accept a missing context for cursor-only mapping.
     */
    public static final CursorMapper<Account2> CONVERTER = new CursorMapper<Account2>() {
        @Override
        public Account2 map(Cursor cursor, Context context) {
            return new Account2(cursor, context);
        }

        @Override
        public Account2 map(Cursor cursor) {
            return map(cursor, null);
        }

        @Override
        public String toString() {
            return "Account ContentConverter";
        }

    };

    private final boolean showSplat;
    private FolderLookup folderSource;
    private MimeTypeSource mimeTypeSource;

    public Account2(Cursor cursor, Context context) {
        super(cursor, context);

        // Only the lowest bit of the stored value counts: 3 gives true, while 2 gives false.
        showSplat = (cursor.getLong(cursor.getColumnIndex("show_splat")) &
                1L) > 0;
    }

    public boolean getShowSplat() {
        return showSplat;
    }

    public boolean isUnifiedDisplayed() {
        return ChooserModel.isUnifiedDisplayed(this);
    }

    @Override
    public boolean equals(Object o) {
        boolean retVal;
        if (this == o) {
            retVal = true;
        } else if (o == null || o.getClass() != this.getClass()) {
            retVal = false;
        } else {
            Account2 account = (Account2) o;
            // Equal objects must have the same runtime class, match by the parent's rules and have
            // the same flag. hashCode mixes in that same flag to stay consistent.
            retVal = super.equals(o) && (showSplat == account.getShowSplat());
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + (showSplat ? 1 : 0);
    }

    @Override
    public PimFolder loadEntity(long entityId) {
        // Returns null until setFolderSource has given a lookup.
        if (folderSource != null) {
            return folderSource.getFolder(recordId, entityId);
        }
        return null;
    }

    public Collection<PimFolder> getFilteredFolders(Predicate<PimFolder> filter) {
        if (folderSource != null) {
            // With no folder source this returns a new empty list rather than null, so callers can
            // iterate without checking.
            return folderSource.getFolders(getRecordId(), filter);
        }
        return new ArrayList<>();
    }

    List<String> getSendableMimeTypes() {
        List<String> retVal = new ArrayList<>();
        if (mimeTypeSource != null) {
            // The result is always a new mutable list: a copy of the source's list, or empty when
            // no mime type source was set.
            retVal = new ArrayList<>(mimeTypeSource.getSendableMimeTypes(recordId));
        }
        return retVal;
    }

    List<String> getViewableMimeTypes() {
        List<String> retVal = new ArrayList<>();
        if (mimeTypeSource != null) {
            retVal = new ArrayList<>(mimeTypeSource.getViewableMimeTypes(recordId));
        }
        return retVal;
    }

    public boolean isUnifiedCapable() {
        return ChooserModel.isUnifiedCapable(this);
    }

    /**
     * Nothing enforces when these setters are called, and passing null here puts the queries back
     * on their empty fallbacks.
     */
    void setFolderSource(FolderLookup folderLookup) {
        folderSource = folderLookup;
    }

    void setMimeTypeSource(MimeTypeSource source) {
        mimeTypeSource = source;
    }
}
