/*
 * Wraps a list of MyData so it can cross process or intent boundaries as a Parcelable.
 * writeToParcel writes the count and then each entry's five fields. The Parcel constructor reads
 * them back in that same order, so both sides must change together.
 */
package com.pellalix.nativeaccess.LocalNotification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The notification list as it travels to the service, as an intent extra or over the binder.
 */
public class DataParcelable implements Parcelable {
    public ArrayList<MyData> data = new ArrayList<MyData>();

    public DataParcelable() {
    }

    protected DataParcelable(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Java evaluates arguments left to right, so the reads run in the order timestamp,
            // title, body, type, package name, matching writeToParcel.
            data.add(new MyData(in.readLong(), in.readString(), in.readString(), in.readString(), in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(data.size());
        for (MyData d : data) {
            dest.writeLong(d.timestamp);
            dest.writeString(d.title);
            dest.writeString(d.body);
            dest.writeString(d.type);
            dest.writeString(d.pacageName);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<DataParcelable> CREATOR = new Creator<DataParcelable>() {
        @Override
        public DataParcelable createFromParcel(Parcel in) {
            return new DataParcelable(in);
        }

        @Override
        public DataParcelable[] newArray(int size) {
            return new DataParcelable[size];
        }
    };
}
