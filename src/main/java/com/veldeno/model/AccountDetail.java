/*
 * Holds an id, username, service_type and friendly_name as strings and lets Android pass them
 * between components as a Parcelable. Objects are filled through the setters after the no-argument
 * constructor, or rebuilt by CREATOR, which calls the Parcel constructor to read back what
 * writeToParcel wrote.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountDetail implements Parcelable {

    private String id, username, service_type, friendly_name;


    public AccountDetail() {
    }

    public String getFriendly_name() {
        return friendly_name;
    }

    public String getId() {
        return id;
    }

    public String getService_type() {
        return service_type;
    }

    public String getUsername() {
        return username;
    }

    public void setFriendly_name(String friendly_name) {
        this.friendly_name = friendly_name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, username, service_type, friendly_name is the parcel layout, and the Parcel
        // constructor reads in the same order. All four are strings, so a mismatch would not throw
        // but would move each value into the wrong field.
        dest.writeString(this.id);
        dest.writeString(this.username);
        dest.writeString(this.service_type);
        dest.writeString(this.friendly_name);
    }

    protected AccountDetail(Parcel in) {
        this.id = in.readString();
        this.username = in.readString();
        this.service_type = in.readString();
        this.friendly_name = in.readString();
    }

    /**
     * Android uses CREATOR to build instances and typed arrays from a Parcel, which is how it
     * reaches the protected constructor.
     */
    public static final Creator<AccountDetail> CREATOR = new Creator<AccountDetail>() {
        @Override
        public AccountDetail createFromParcel(Parcel source) {
            return new AccountDetail(source);
        }

        @Override
        public AccountDetail[] newArray(int size) {
            return new AccountDetail[size];
        }
    };

}
