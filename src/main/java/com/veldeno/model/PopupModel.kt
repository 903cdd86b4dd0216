/*
 * Describes a popup read from Gson-mapped JSON, turning its type and frequency strings into an
 * action kind and a day threshold. It implements Parcelable by hand, so writeToParcel and CREATOR
 * must handle the nine fields in the same order. lastDisplayDayInJulian defaults to 0 and is the
 * only mutable field.
 */
package com.veldeno.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
data class PopupModel(
    val id: String,
    @SerializedName("display_frequency")
    val displayFrequency: String,
    @SerializedName("display_logic")
    val displayLogic: String,
    @SerializedName("image_url")
    val imageUrl: String,
    val type: String,
    @SerializedName("related_id")
    val relatedId: Int,
    @SerializedName("action_text")
    val actionText: String,
    @SerializedName("last_updated")
    val lastUpdated: String,
    var lastDisplayDayInJulian: Long = 0
) : Parcelable {

    fun getCallToActionType(): CallToActionTypes {
        // Only the exact string public_promotion maps to PUBLISH_PROMOTION; any other type,
        // including a different case, yields UNKNOWN.
        return if (type == "public_promotion")
            CallToActionTypes.PUBLISH_PROMOTION
        else
            CallToActionTypes.UNKNOWN
    }
    fun getDisplayThresholdInDays(): Int {
        // Maps frequency to days: daily gives 1, weekly 7, anything else 0.
        return when (displayFrequency) {
            "daily" -> 1
            "weekly" -> 7
            else -> 0
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order here must match the read order in createFromParcel exactly.
        out.writeString(id)
        out.writeString(displayFrequency)
        out.writeString(displayLogic)
        out.writeString(imageUrl)
        out.writeString(type)
        out.writeInt(relatedId)
        out.writeString(actionText)
        out.writeString(lastUpdated)
        out.writeLong(lastDisplayDayInJulian)
    }

    companion object CREATOR : Parcelable.Creator<PopupModel> {
        override fun createFromParcel(parcel: Parcel): PopupModel {
            // Each !! throws if a string field was written as null.
            return PopupModel(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<PopupModel?> {
            return arrayOfNulls(size)
        }
    }
}
