package com.garrobex.hub.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

/**
 * A pair whose contents can be parcelled into a {@link Parcel}.
 *
 * @param <F> the first element type
 * @param <S> the second element type
 */
public class ParcelablePair<F, S> implements Parcelable {

    /**
     * {@link Creator} to allow instances of this class to be reconstituted from a
     * {@link Parcel}.
     */
    public static final Creator<ParcelablePair> CREATOR = new Creator<ParcelablePair>() {
        // Rebuilds a pair by reading the class name and value of each element, in the order
        // writeToParcel wrote them.
        @Override
        public ParcelablePair createFromParcel(Parcel p) {
            return new ParcelablePair(p);
        }

        @Override
        public ParcelablePair[] newArray(int size) {
            return new ParcelablePair[size];
        }
    };

    /**
     * The first element in the pair.
     */
    public final F first;

    /**
     * The second element in the pair.
     */
    public final S second;

    /**
     * Instantiates a new Pair from the supplied elements.
     *
     * @param first the first element
     * @param second the second element
     */
    public ParcelablePair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Instantiates a new Pair from the supplied {@link Parcel}.
     *
     * @param p the parcel containing the data for the first and second elements.
     */
    public ParcelablePair(Parcel p) {
        try {
            // Unchecked casts: F and S are erased at run time.
            first = (F) p.readValue(Class.forName(p.readString()).getClassLoader());
            second = (S) p.readValue(Class.forName(p.readString()).getClassLoader());
        } catch (final ClassNotFoundException e) {
            e.printStackTrace();
            // A class that cannot be found aborts unparcelling rather than leaving a half-built
            // pair.
            throw new IllegalStateException("Could not find class when unparcelling.");
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof ParcelablePair)) {
            return false;
        }
        final ParcelablePair<?, ?> that = (ParcelablePair<?, ?>) o;
        return Objects.equal(that.first, first) && Objects.equal(that.second, second);
    }

    @Override
    public int hashCode() {
        return ((first == null) ? 0 : first.hashCode()) ^ ((second == null) ? 0 : second.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads each element's runtime class, so both elements must be non-null here.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Name then value, first element before second; the Parcel constructor depends on this
        // exact order.
        parcel.writeString(first.getClass().getName());
        parcel.writeValue(first);
        parcel.writeString(second.getClass().getName());
        parcel.writeValue(second);
    }
}
