package com.garrobex.common.content.query;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;

import data.query.SqlUtils;

/**
 * ContentQuery holds the values seen in a normal query to a content provider.
 *
 * These values can be represented as both parts of a SQL statement and as
 * normal content provider parameters.
 */
public class ContentQuery implements Parcelable
{
    /** The Uri to run the query against */
    private final Uri uri;

    /** The columns to be returned for each row returned by the query */
    private final String[] projection;

    /** Used to filter the rows returned */
    private final String selection;

    /** Arguments to match {@code selection} */
    private final String[] selectionArgs;

    /** How to sort the returned rows */
    private final String sortOrder;

    /**
     * Create a new immutable ContentQuery
     */
    public ContentQuery(final Uri uri, final String[] projection, final String selection,
                        final List<Object> selectionArgs, final String sortOrder)
    {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = SqlUtils.toStringArray(selectionArgs);
        this.sortOrder = sortOrder;
    }

    /**
     * Unlike the other getters, the projection is returned as stored: null and empty are both
     * passed through.
     */
    public String[] getProjection()
    {
        return projection;
    }

    public String getSelection()
    {
        // An empty selection comes back as null, like the selection args and sort order below, so
        // callers pass null to the provider rather than an empty value.
        return selection == null || selection.length() == 0 ? null : selection;
    }

    public String[] getSelectionArgs()
    {
        return selectionArgs == null || selectionArgs.length == 0 ? null : selectionArgs;
    }

    public String getSortOrder()
    {
        return sortOrder == null || sortOrder.length() == 0 ? null : sortOrder;
    }

    public Uri getUri()
    {
        return uri;
    }

    /**
     * Builds SQL-like text for display, with the URI standing in as the table. WHERE appears only
     * when there are args, so a selection with no args is left out. ORDER BY is checked for null
     * only, so an empty sort order still prints it.
     */
    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();

        s.append("SELECT ");

        if(projection == null || projection.length == 0)
        {
            s.append("*");
        }
        else
        {
            s.append(TextUtils.join(", ", projection));
        }

        if(uri != null)
        {
            s.append(" FROM ");
            s.append(uri.toString());
        }

        if(selection != null && selectionArgs != null && selectionArgs.length != 0)
        {
            s.append(" WHERE ");
            s.append(SqlUtils.formatWithArgs(selection, selectionArgs));
        }

        if(sortOrder != null)
        {
            s.append(" ORDER BY ");
            s.append(sortOrder);
        }

        return s.toString();
    }

    // ===========================================================================
    // Parcelable specific code

    /**
     * Parcelable requirement
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Parcelable requirement
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // uri is used without a null check here. The write order must match the parcel
        // constructor.
        uri.writeToParcel(out, flags);
        out.writeStringArray(projection);
        out.writeString(selection);
        out.writeStringArray(selectionArgs);
        out.writeString(sortOrder);
    }

    /**
     * Parcelable requirement
     */
    public static final Creator<ContentQuery> CREATOR =
        new Creator<ContentQuery>()
        {
            public ContentQuery createFromParcel(Parcel in)
            {
                return new ContentQuery(in);
            }

            public ContentQuery[] newArray(int size)
            {
                return new ContentQuery[size];
            }
        };

    /**
     * Parcel Constructor
     */
    public ContentQuery(final Parcel in)
    {
        // Args read back are already strings, so SqlUtils.toStringArray is not applied again.
        this.uri = Uri.CREATOR.createFromParcel(in);
        this.projection = in.createStringArray();
        this.selection = in.readString();
        this.selectionArgs = in.createStringArray();
        this.sortOrder =  in.readString();
    }
}
