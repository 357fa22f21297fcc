/* Stand-in for the outside checkout base library (com.payu.base): only the members this project calls. */
package com.payu.base.models;

import android.os.Parcel;
import android.os.Parcelable;
import java.io.Serializable;
import java.util.function.IntFunction;

/** A model parcelled whole, as it is Serializable. */
abstract class ParcelledWhole implements Parcelable, Serializable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    /** Reads back what writeToParcel wrote. */
    static final class Creator<T> implements Parcelable.Creator<T> {
        private final IntFunction<T[]> newArray;

        Creator(IntFunction<T[]> newArray) {
            this.newArray = newArray;
        }

        @SuppressWarnings("unchecked")
        public T createFromParcel(Parcel in) {
            return (T) in.readSerializable();
        }

        public T[] newArray(int size) {
            return newArray.apply(size);
        }
    }
}
