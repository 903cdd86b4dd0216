/*
 * Holds one package choice with its name, an int id and a checked flag. It implements Parcelable
 * so a selection can be handed between Android components, and the write and read paths both use
 * the order name, flag byte, id.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectPackage implements Parcelable {

    private String package_name;
    /**
     * False until setCheck(true) is called; the parcel keeps it as a byte, so a round trip
     * preserves the selection.
     */
    private boolean isCheck;
    private int package_id;

    public int getPackage_id() {
        return package_id;
    }

    public String getPackage_name() {
        return package_name;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setPackage_id(int package_id) {
        this.package_id = package_id;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.package_name);
        dest.writeByte(this.isCheck ? (byte) 1 : (byte) 0);
        dest.writeInt(this.package_id);
    }

    public SelectPackage() {
    }

    protected SelectPackage(Parcel in) {
        this.package_name = in.readString();
        // Any nonzero byte reads as true, which matches the 1 written for a checked item.
        this.isCheck = in.readByte() != 0;
        this.package_id = in.readInt();
    }

    public static final Parcelable.Creator<SelectPackage> CREATOR = new Parcelable.Creator<SelectPackage>() {
        @Override
        public SelectPackage createFromParcel(Parcel source) {
            return new SelectPackage(source);
        }

        @Override
        public SelectPackage[] newArray(int size) {
            return new SelectPackage[size];
        }
    };
}
