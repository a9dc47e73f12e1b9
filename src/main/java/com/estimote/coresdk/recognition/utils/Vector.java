/*
 * Holds an immutable x, y, z triple of doubles that can be parcelled. writeToParcel and CREATOR
 * must agree on the x, y, z order.
 */
package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A three-axis reading, such as acceleration or a magnetic field.
 */
public class Vector implements Parcelable {

    public final double x;
    public final double y;
    public final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "Vector{x=" + x + ", y=" + y + ", z=" + z + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as x, then y, then z; createFromParcel depends on this order.
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(z);
    }

    public static final Parcelable.Creator<Vector> CREATOR = new Parcelable.Creator<Vector>() {
        @Override
        public Vector createFromParcel(Parcel in) {
            // The three reads are evaluated left to right, so they fill x, y and z in the same
            // order they were written.
            return new Vector(in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public Vector[] newArray(int size) {
            return new Vector[size];
        }
    };
}
