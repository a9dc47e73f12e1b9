/*
 * Immutable pair of a TimeUnit and a count that can be written to and rebuilt from an Android
 * Parcel.
 */
package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

/** A time duration given in a specified time unit (e.g. seconds, minutes, etc.). */
public class Duration implements Parcelable {
    public final TimeUnit unit;
    public final long value;

    public Duration(TimeUnit unit, long value) {
        this.unit = unit;
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints the count then the unit name, e.g. "5 MINUTES".
        return String.format("%d %s", value, unit.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The unit goes as its enum ordinal; createFromParcel reads the int then the long in this
        // same order and maps the ordinal back through TimeUnit.values().
        dest.writeInt(unit.ordinal());
        dest.writeLong(value);
    }

    public static final Parcelable.Creator<Duration> CREATOR = new Parcelable.Creator<Duration>() {
        @Override public Duration createFromParcel(Parcel in) {
            return new Duration(TimeUnit.values()[in.readInt()], in.readLong());
        }

        @Override public Duration[] newArray(int size) {
            return new Duration[size];
        }
    };

}
