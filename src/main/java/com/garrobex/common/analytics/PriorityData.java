/*
 * Holds the timing values, seven component scores, a deadline, an overall priority, category and
 * source bytes and engagement counters for one message, and carries them between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must use exactly the same order and
 * types, and CREATOR is the entry point Android uses to rebuild an instance. The flags and level
 * bytes are not part of the parcel, so a rebuilt copy always has them at 0.
 */
package com.garrobex.common.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to hold data used to calculate a message's priority.
 */
public class PriorityData implements android.os.Parcelable {
    /**
     * Starts at -1 while every other time and count field starts at 0, so an untouched instance
     * can be told apart by this value.
     */
    private long startTime = -1;

    private long endTime = 0;

    private float urgencyScore = 0;

    private float distanceScore = 0;

    private float recencyScore = 0;

    private float frequencyScore = 0;

    private float relevanceScore = 0;

    private float engagementScore = 0;

    private float qualityScore = 0;

    /**
     * Defaults to Long.MAX_VALUE, the largest long, until a caller sets it.
     */
    private long deadline = Long.MAX_VALUE;

    /** Overall priority */
    private float priority = -1.0f;

    private byte category = 0;

    private byte source = 0;

    private long firstSeen = 0;

    private long lastSeen = 0;

    private long totalDuration = 0;

    private long idleDuration = 0;

    private long openCount = 0;

    private long clickCount = 0;

    private long dismissCount = 0;

    private long shareCount = 0;

    /**
     * Not written to or read from a parcel.
     */
    private byte flags = 0;

    /**
     * Not written to or read from a parcel.
     */
    private byte level = 0;

    /**
     * Reads fields in the same order writeToParcel writes them. priority comes after the counters
     * rather than with the other floats, so a new field must go at the same position in both
     * methods or every later value is read from the wrong slot.
     */
    private PriorityData(Parcel in) {
        startTime       = in.readLong();
        endTime         = in.readLong();
        urgencyScore    = in.readFloat();
        distanceScore   = in.readFloat();
        recencyScore    = in.readFloat();
        frequencyScore  = in.readFloat();
        relevanceScore  = in.readFloat();
        engagementScore = in.readFloat();
        qualityScore    = in.readFloat();
        deadline        = in.readLong();
        firstSeen       = in.readLong();
        lastSeen        = in.readLong();
        totalDuration   = in.readLong();
        idleDuration    = in.readLong();
        openCount       = in.readLong();
        clickCount      = in.readLong();
        dismissCount    = in.readLong();
        shareCount      = in.readLong();
        priority        = in.readFloat();
        category        = in.readByte();
        source          = in.readByte();
    }

    /**
     * Leaves each field at its declared default, for example startTime -1, priority -1.0f and
     * deadline Long.MAX_VALUE.
     */
    public PriorityData() {}

    /**
     * Writes 21 values: 11 longs, 8 floats and 2 bytes. The flags parameter is the standard
     * Parcelable argument and is separate from the flags field, which is never written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeFloat(urgencyScore);
        dest.writeFloat(distanceScore);
        dest.writeFloat(recencyScore);
        dest.writeFloat(frequencyScore);
        dest.writeFloat(relevanceScore);
        dest.writeFloat(engagementScore);
        dest.writeFloat(qualityScore);
        dest.writeLong(deadline);
        dest.writeLong(firstSeen);
        dest.writeLong(lastSeen);
        dest.writeLong(totalDuration);
        dest.writeLong(idleDuration);
        dest.writeLong(openCount);
        dest.writeLong(clickCount);
        dest.writeLong(dismissCount);
        dest.writeLong(shareCount);
        dest.writeFloat(priority);
        dest.writeByte(category);
        dest.writeByte(source);
    }

    /**
     * Returns 0 because only primitive values are written and no file descriptors are included.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    // parcelable requirement
    public static final Creator<PriorityData> CREATOR =
            new Creator<PriorityData>() {
                // Delegates to the private constructor, which reads the fields back in write
                // order.
                public PriorityData createFromParcel(Parcel in) {
                    return new PriorityData(in);
                }

                public PriorityData[] newArray(int size) {
                    return new PriorityData[size];
                }
            };
}
