/*
 * Carries the text fields of one payment history entry: a day number and month name kept apart
 * from the full payment date, a payment name, a currency type and amount, and a convertDate
 * string. Every value is a String, so nothing is parsed or checked here. Instances travel between
 * Android components as a Parcelable, with writeToParcel and the Parcel constructor agreeing on
 * field order.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryPaymentModel implements Parcelable {

    /**
     * Stored separately from paymentDate; nothing here derives one from the other, so callers must
     * keep them consistent.
     */
    private String dateNumber;
    private String monthName;

    private String paymentName;

    private String paymentDate;

    private String paymentCurrencyType;

    private String paymentCurrencyAmount;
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

    public String getPaymentCurrencyAmount() {
        return paymentCurrencyAmount;
    }

    public String getPaymentCurrencyType() {
        return paymentCurrencyType;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getPaymentName() {
        return paymentName;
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

    public void setPaymentCurrencyAmount(String paymentCurrencyAmount) {
        this.paymentCurrencyAmount = paymentCurrencyAmount;
    }

    public void setPaymentCurrencyType(String paymentCurrencyType) {
        this.paymentCurrencyType = paymentCurrencyType;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dateNumber);
        dest.writeString(this.monthName);
        dest.writeString(this.paymentName);
        dest.writeString(this.paymentDate);
        // The amount is written before the currency type, the reverse of the order the fields are
        // declared in; the Parcel constructor reads them in this same order, which is what
        // matters.
        dest.writeString(this.paymentCurrencyAmount);
        dest.writeString(this.paymentCurrencyType);
        dest.writeString(this.convertDate);
    }

    public HistoryPaymentModel() {
    }

    /**
     * Mirrors writeToParcel field by field; a mismatch in order would, for example, put the amount
     * into the currency type without raising any error.
     */
    protected HistoryPaymentModel(Parcel in) {
        this.dateNumber = in.readString();
        this.monthName = in.readString();
        this.paymentName = in.readString();
        this.paymentDate = in.readString();
        this.paymentCurrencyAmount = in.readString();
        this.paymentCurrencyType = in.readString();
        this.convertDate = in.readString();
    }

    public static final Parcelable.Creator<HistoryPaymentModel> CREATOR = new Parcelable.Creator<HistoryPaymentModel>() {
        @Override
        public HistoryPaymentModel createFromParcel(Parcel source) {
            return new HistoryPaymentModel(source);
        }

        // Lets the platform allocate typed arrays when it unparcels lists; the entries start out
        // null.
        @Override
        public HistoryPaymentModel[] newArray(int size) {
            return new HistoryPaymentModel[size];
        }
    };

}
