/*
 * Represents one selectable account type with its type text, an image string, an int id and a
 * checked flag, and can be passed between Android components as a Parcelable. writeToParcel and
 * the Parcel constructor share a fixed field order: the type string, the flag byte, the id int,
 * then the image string.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectAccountType implements Parcelable {

    private String account_type;
    /**
     * The explicit false matches the Java default, so every constructor starts the item unchecked.
     */
    private boolean isCheck = false;
    private int id;
    private String image;

    public SelectAccountType() {
    }

    /**
     * Sets only the type text; id stays 0, image stays null and the flag stays false.
     */
    public SelectAccountType(String account_type) {
        this.account_type = account_type;
    }

    public String getAccount_type() {
        return account_type;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public boolean isCheck() {
        return isCheck;
    }


    public void setAccount_type(String account_type) {
        this.account_type = account_type;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.account_type);
        // The boolean goes out as a byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte(this.isCheck ? (byte) 1 : (byte) 0);
        dest.writeInt(this.id);
        dest.writeString(this.image);
    }

    protected SelectAccountType(Parcel in) {
        this.account_type = in.readString();
        this.isCheck = in.readByte() != 0;
        this.id = in.readInt();
        this.image = in.readString();
    }

    public static final Parcelable.Creator<SelectAccountType> CREATOR = new Parcelable.Creator<SelectAccountType>() {
        @Override
        public SelectAccountType createFromParcel(Parcel source) {
            return new SelectAccountType(source);
        }

        @Override
        public SelectAccountType[] newArray(int size) {
            return new SelectAccountType[size];
        }
    };
}
