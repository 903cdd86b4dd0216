/*
 * Holds an id and a mobile number as strings and passes them between Android components as a
 * Parcelable. Objects are filled through the setters or rebuilt by CREATOR through the Parcel
 * constructor.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectedDevice implements Parcelable{
    /**
     * These fields are package-private, so classes in com.veldeno.model can read and set them
     * directly without the accessors.
     */
    String id;
    String mobile_number;

    /**
     * Reads id and then mobile_number, matching the order in writeToParcel. Both are strings, so
     * swapping one side would not fail but would exchange the two values.
     */
    public ConnectedDevice(Parcel in) {
        this.id = in.readString();
        this.mobile_number = in.readString();
    }

    public ConnectedDevice(){

    }
    public String getId() {
        return id;
    }

    public String getMobile_number() {
        return mobile_number;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMobile_number(String mobile_number) {
        this.mobile_number = mobile_number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.mobile_number);
    }

    public static final Parcelable.Creator<ConnectedDevice> CREATOR = new Parcelable.Creator<ConnectedDevice>() {
        @Override
        public ConnectedDevice createFromParcel(Parcel source) {
            return new ConnectedDevice(source);
        }

        @Override
        public ConnectedDevice[] newArray(int size) {
            return new ConnectedDevice[size];
        }
    };
}
