/*
 * Holds four text values for one history record (start time, end time, actual volume and charge
 * amount) and makes them Parcelable so they can pass between Android components. writeToParcel and
 * the Parcel constructor must handle the fields in the same order, and CREATOR is what the
 * platform uses to rebuild instances.
 */
package com.veldeno.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryData implements Parcelable {

    private String startTime, endTime, actualVolume, chargeAmount;

    public String getActualVolume() {
        return actualVolume;
    }

    public String getChargeAmount() {
        return chargeAmount;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setActualVolume(String actualVolume) {
        this.actualVolume = actualVolume;
    }

    public void setChargeAmount(String chargeAmount) {
        this.chargeAmount = chargeAmount;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the four strings in a fixed order; a null field is written as null and comes back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeString(this.actualVolume);
        dest.writeString(this.chargeAmount);
    }

    public HistoryData() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding or reordering a field
     * on one side only would shift every later value.
     */
    protected HistoryData(Parcel in) {
        this.startTime = in.readString();
        this.endTime = in.readString();
        this.actualVolume = in.readString();
        this.chargeAmount = in.readString();
    }

    public static final Parcelable.Creator<HistoryData> CREATOR = new Parcelable.Creator<HistoryData>() {
        @Override
        public HistoryData createFromParcel(Parcel source) {
            return new HistoryData(source);
        }

        @Override
        public HistoryData[] newArray(int size) {
            return new HistoryData[size];
        }
    };

}
