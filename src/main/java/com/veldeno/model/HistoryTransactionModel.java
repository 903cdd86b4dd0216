/*
 * Holds the five text values of one transaction history entry: a day number, a month name, a
 * transaction name, a transaction date and a convertDate string. It is Parcelable so it can be
 * passed between Android components, and both the write and the read path handle the five strings
 * in declaration order.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryTransactionModel implements Parcelable {

    /**
     * The day number and month name are kept as separate strings next to transactionDate; no code
     * here derives them from it.
     */
    private String dateNumber;
    private String monthName;
    private String transactionName;
    private String transactionDate;
    private String convertDate;

    public String getConvertDate() {
        return convertDate;
    }

    public String getDateNumber() {
        return dateNumber;
    }

    public String getMonthName() {
        return monthName;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionName() {
        return transactionName;
    }

    public void setConvertDate(String convertDate) {
        this.convertDate = convertDate;
    }

    public void setDateNumber(String dateNumber) {
        this.dateNumber = dateNumber;
    }

    public void setMonthName(String monthName) {
        this.monthName = monthName;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionName(String transactionName) {
        this.transactionName = transactionName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field is parcelled as null and comes back as null.
        dest.writeString(this.dateNumber);
        dest.writeString(this.monthName);
        dest.writeString(this.transactionName);
        dest.writeString(this.transactionDate);
        dest.writeString(this.convertDate);
    }

    public HistoryTransactionModel() {
    }

    /**
     * Reads in the same order writeToParcel writes; both sides must change together when a field
     * is added, or later fields receive the wrong values.
     */
    protected HistoryTransactionModel(Parcel in) {
        this.dateNumber = in.readString();
        this.monthName = in.readString();
        this.transactionName = in.readString();
        this.transactionDate = in.readString();
        this.convertDate = in.readString();
    }

    public static final Parcelable.Creator<HistoryTransactionModel> CREATOR = new Parcelable.Creator<HistoryTransactionModel>() {
        @Override
        public HistoryTransactionModel createFromParcel(Parcel source) {
            return new HistoryTransactionModel(source);
        }

        @Override
        public HistoryTransactionModel[] newArray(int size) {
            return new HistoryTransactionModel[size];
        }
    };

}
