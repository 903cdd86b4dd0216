/*
 * Holds one pending order entry as text: a day number, a month name, an order name, an order date,
 * a status string and a dateConvert string. The class is Parcelable, so instances can be put into
 * Intents or Bundles; writeToParcel and the Parcel constructor process the six strings in the same
 * order. No field is parsed or checked, and any of them may be null.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingOrdersModel implements Parcelable {

    private String dateNumber;
    private String monthName;
    private String pendingOrdersName;
    private String pendingOrdersDate;
    /**
     * The status is free text; no set of allowed values is enforced here, so comparing it against
     * fixed strings is left to the caller.
     */
    private String pendingOrdersStatus;
    /**
     * Named dateConvert here, while the history models use convertDate, so code that maps between
     * them must use each name as it stands.
     */
    private String dateConvert;

    public String getDateConvert() {
        return dateConvert;
    }

    public String getDateNumber() {
        return dateNumber;
    }

    public String getMonthName() {
        return monthName;
    }

    public String getPendingOrdersDate() {
        return pendingOrdersDate;
    }

    public String getPendingOrdersName() {
        return pendingOrdersName;
    }

    public String getPendingOrdersStatus() {
        return pendingOrdersStatus;
    }

    public void setDateConvert(String dateConvert) {
        this.dateConvert = dateConvert;
    }

    public void setDateNumber(String dateNumber) {
        this.dateNumber = dateNumber;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    public void setPendingOrdersDate(String pendingOrdersDate) {
        this.pendingOrdersDate = pendingOrdersDate;
    }

    public void setPendingOrdersName(String pendingOrdersName) {
        this.pendingOrdersName = pendingOrdersName;
    }

    public void setPendingOrdersStatus(String pendingOrdersStatus) {
        this.pendingOrdersStatus = pendingOrdersStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dateNumber);
        dest.writeString(this.monthName);
        dest.writeString(this.pendingOrdersName);
        dest.writeString(this.pendingOrdersDate);
        dest.writeString(this.pendingOrdersStatus);
        dest.writeString(this.dateConvert);
    }

    public PendingOrdersModel() {
    }

    /**
     * The read order matches writeToParcel exactly; a missing or swapped read would silently
     * shift, for example, the status into dateConvert.
     */
    protected PendingOrdersModel(Parcel in) {
        this.dateNumber = in.readString();
        this.monthName = in.readString();
        this.pendingOrdersName = in.readString();
        this.pendingOrdersDate = in.readString();
        this.pendingOrdersStatus = in.readString();
        this.dateConvert = in.readString();
    }

    public static final Parcelable.Creator<PendingOrdersModel> CREATOR = new Parcelable.Creator<PendingOrdersModel>() {
        @Override
        public PendingOrdersModel createFromParcel(Parcel source) {
            return new PendingOrdersModel(source);
        }

        @Override
        public PendingOrdersModel[] newArray(int size) {
            return new PendingOrdersModel[size];
        }
    };

}
