package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable offer for an extra package: id, amount, price and serviceId, all held as strings.
 */
public class ExtraPackage implements Parcelable {

    private String id,amount,price,serviceId;

    public ExtraPackage() {
    }

    public String getAmount() {
        return amount;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, amount, price, serviceId is the parcel format. The Parcel constructor reads
        // the same four strings in the same sequence.
        dest.writeString(this.id);
        dest.writeString(this.amount);
        dest.writeString(this.price);
        dest.writeString(this.serviceId);
    }

    /**
     * Reads back id, amount, price and serviceId in the order writeToParcel writes them.
     */
    protected ExtraPackage(Parcel in) {
        this.id = in.readString();
        this.amount = in.readString();
        this.price = in.readString();
        this.serviceId = in.readString();
    }

    public static final Creator<ExtraPackage> CREATOR = new Creator<ExtraPackage>() {
        @Override
        public ExtraPackage createFromParcel(Parcel source) {
            return new ExtraPackage(source);
        }

        @Override
        public ExtraPackage[] newArray(int size) {
            return new ExtraPackage[size];
        }
    };
}
