/*
 * Describes a set of query conditions that can be sent across processes as a Parcelable: an
 * optional type and subtype plus a list of column criteria. Callers build a filter with the
 * no-argument constructor and the add methods, which append to criteria and return the new
 * criterion for further setup. When parceled, the list is written with writeList, so each element
 * carries its class and is read back through that subclass's own CREATOR. Each subclass writes the
 * base column first and then its own fields, and its Parcel constructor reads them back in the
 * same order.
 */
package com.garrobex.message.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter implements Parcelable {
    public MessageFilter() {
        criteria = new ArrayList<Criterion>();
    }

    /**
     * Nullable; null survives a Parcel round trip, but a negative value does not (see the Parcel
     * constructor).
     */
    public Integer type;
    public Integer subtype;

    /**
     * May mix base and subclass instances; the no-argument constructor starts it empty so the add
     * methods can append straight away.
     */
    public List<Criterion> criteria;

    /**
     * The values array is kept as given, not copied, so an array passed in directly stays shared
     * with the caller.
     */
    public NumberCriterion addNumberCriterion(String column, long... values) {
        NumberCriterion criterion = new NumberCriterion();
        criterion.column = column;
        criterion.values = values;
        criteria.add(criterion);
        return criterion;
    }

    /**
     * Works like addNumberCriterion; matchType stays 0 until set on the returned object.
     */
    public StringCriterion addStringCriterion(String column, String... values) {
        StringCriterion criterion = new StringCriterion();
        criterion.column = column;
        criterion.values = values;
        criteria.add(criterion);
        return criterion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // -1 marks an unset type or subtype
        dest.writeInt(type != null ? type : -1);
        dest.writeInt(subtype != null ? subtype : -1);
        dest.writeList(criteria);
    }

    public static final Parcelable.Creator<MessageFilter> CREATOR = new Parcelable.Creator<MessageFilter>() {
        public MessageFilter createFromParcel(Parcel in) {

            return new MessageFilter(in);
        }

        public MessageFilter[] newArray(int size) {

            return new MessageFilter[size];
        }
    };

    public MessageFilter(Parcel in) {
        // Any negative value read back becomes null, so a type of -5 set by a caller arrives as
        // null, while 3 arrives as 3.
        type = in.readInt();
        if (type < 0)
            type = null;
        subtype = in.readInt();
        if (subtype < 0)
            subtype = null;

        // Each element was written with its class name, so the list comes back holding the same
        // subclasses, provided this loader can resolve them.
        criteria = in.readArrayList(Criterion.class.getClassLoader());
    }

    public static class Criterion implements Parcelable {
        public String column;

        public Criterion() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(column);
        }

        public Criterion(Parcel in) {
            column = in.readString();
        }

        public static final Parcelable.Creator<Criterion> CREATOR = new Parcelable.Creator<Criterion>() {
            public Criterion createFromParcel(Parcel in) {

                return new Criterion(in);
            }

            public Criterion[] newArray(int size) {

                return new Criterion[size];
            }
        };
    }

    public static class NumberCriterion extends Criterion {
        public NumberCriterion() {
        }

        public long[] values;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // A null array is written as a length marker and comes back as null from
            // createLongArray.
            dest.writeLongArray(values);
        }

        public NumberCriterion(Parcel in) {
            super(in);
            values = in.createLongArray();
        }

        public static final Parcelable.Creator<NumberCriterion> CREATOR = new Parcelable.Creator<NumberCriterion>() {
            public NumberCriterion createFromParcel(Parcel in) {

                return new NumberCriterion(in);
            }

            public NumberCriterion[] newArray(int size) {

                return new NumberCriterion[size];
            }
        };
    }

    public static class StringCriterion extends Criterion {
        public StringCriterion() {
        }

        public String[] values;
        public int matchType;
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeStringArray(values);
            // matchType follows the array, matching the read order in the Parcel constructor.
            dest.writeInt(matchType);
        }

        public StringCriterion(Parcel in) {
            super(in);
            values = in.createStringArray();
            matchType = in.readInt();
        }

        public static final Parcelable.Creator<StringCriterion> CREATOR = new Parcelable.Creator<StringCriterion>() {
            public StringCriterion createFromParcel(Parcel in) {

                return new StringCriterion(in);
            }

            public StringCriterion[] newArray(int size) {

                return new StringCriterion[size];
            }
        };
    }

    public static class MaskCriterion extends Criterion {
        public MaskCriterion() {
        }

        public int mask;
        public int value;
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // mask is written before value, and the Parcel constructor must read them in this
            // order.
            dest.writeInt(mask);
            dest.writeInt(value);
        }

        public MaskCriterion(Parcel in) {
            super(in);
            mask = in.readInt();
            value = in.readInt();
        }

        public static final Parcelable.Creator<MaskCriterion> CREATOR = new Parcelable.Creator<MaskCriterion>() {
            public MaskCriterion createFromParcel(Parcel in) {

                return new MaskCriterion(in);
            }

            public MaskCriterion[] newArray(int size) {

                return new MaskCriterion[size];
            }
        };
    }

    public static class RangeCriterion extends Criterion {
        public RangeCriterion() {
        }

        public Long min;
        public Long max;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // min and max are unboxed here, so both must be non-null before the criterion is
            // parceled; after reading they are always non-null.
            dest.writeLong(min);
            dest.writeLong(max);
        }

        public RangeCriterion(Parcel in) {
            super(in);
            min = in.readLong();
            max = in.readLong();
        }

        public static final Parcelable.Creator<RangeCriterion> CREATOR = new Parcelable.Creator<RangeCriterion>() {
            public RangeCriterion createFromParcel(Parcel in) {

                return new RangeCriterion(in);
            }

            public RangeCriterion[] newArray(int size) {

                return new RangeCriterion[size];
            }
        };
    }
}
