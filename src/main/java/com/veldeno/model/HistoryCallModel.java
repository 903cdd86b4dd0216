/*
 * Holds a name, mobile number, timeAgo text and callType as strings and lets Android pass them
 * between components as a Parcelable. Objects are filled through the setters after the no-argument
 * constructor, or rebuilt by CREATOR from a Parcel.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryCallModel implements Parcelable {

    /**
     * timeAgo and callType are stored as given. This class does no time arithmetic and no check of
     * the type value.
     */
    private String name, mobileNumber, timeAgo, callType;

    public HistoryCallModel() {
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order name, mobileNumber, timeAgo, callType is the parcel format, and the
        // Parcel constructor reads it back in the same order. All four are strings, so a
        // mismatched read would not throw but would swap values between fields.
        dest.writeString(this.name);
        dest.writeString(this.mobileNumber);
        dest.writeString(this.timeAgo);
        dest.writeString(this.callType);
    }

    protected HistoryCallModel(Parcel in) {
        this.name = in.readString();
        this.mobileNumber = in.readString();
        this.timeAgo = in.readString();
        this.callType = in.readString();
    }

    /**
     * CREATOR delegates to the protected Parcel constructor, which lets Android build instances
     * and arrays outside this package.
     */
    public static final Creator<HistoryCallModel> CREATOR = new Creator<HistoryCallModel>() {
        @Override
        public HistoryCallModel createFromParcel(Parcel source) {
            return new HistoryCallModel(source);
        }

        @Override
        public HistoryCallModel[] newArray(int size) {
            return new HistoryCallModel[size];
        }
    };

}
