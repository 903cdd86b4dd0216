/*
 * Holds one extra package choice, made up of a name string, an int id and a checked flag. It is
 * Parcelable so that a list of choices can be passed between Android components with their checked
 * state intact.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectExtraPackage implements Parcelable {

    private String account_name;
    private boolean isCheck;
    /**
     * Stays 0 until setExtra_package_id is called, so a value of 0 cannot be told apart from an
     * unset id.
     */
    private int extra_package_id;

    public String getAccount_name() {
        return account_name;
    }

    public int getExtra_package_id() {
        return extra_package_id;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setExtra_package_id(int extra_package_id) {
        this.extra_package_id = extra_package_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.account_name);
        // The flag is encoded as a single byte, 1 for true and 0 for false, and must be read back
        // at this same position.
        dest.writeByte(this.isCheck ? (byte) 1 : (byte) 0);
        dest.writeInt(this.extra_package_id);
    }

    public SelectExtraPackage() {
    }

    /**
     * Reads the string, the byte and the int in the order they were written.
     */
    protected SelectExtraPackage(Parcel in) {
        this.account_name = in.readString();
        this.isCheck = in.readByte() != 0;
        this.extra_package_id = in.readInt();
    }

    public static final Parcelable.Creator<SelectExtraPackage> CREATOR = new Parcelable.Creator<SelectExtraPackage>() {
        @Override
        public SelectExtraPackage createFromParcel(Parcel source) {
            return new SelectExtraPackage(source);
        }

        @Override
        public SelectExtraPackage[] newArray(int size) {
            return new SelectExtraPackage[size];
        }
    };
}
