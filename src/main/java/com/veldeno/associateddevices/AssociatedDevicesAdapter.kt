/*
 * Shows a fixed list of associated devices, one row each with its mobile number and a delete
 * button. Rows are inflated in onCreateViewHolder and filled in onBindViewHolder; a delete tap
 * passes the device's id to the callback, which decides what happens next.
 */
package com.veldeno.associateddevices

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.veldeno.R
import com.veldeno.model.AssociatedDevice

class AssociatedDevicesAdapter constructor(
    private val devices: List<AssociatedDevice>,
    private val callback: DeviceDeleteCallback
): RecyclerView.Adapter<AssociatedDevicesAdapter.DeviceViewHolder>() {


    override fun getItemCount(): Int {
        return this.devices.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = devices[position]

        holder.deviceNumberText.text = device.mobileNumber

        // The listener is set on every bind, so a recycled row's listener is replaced and always
        // refers to the device now shown at that position.
        holder.deleteButton.setOnClickListener{ onDeleteClicked(device, it) }
    }

    private fun onDeleteClicked(device: AssociatedDevice, view: View) {
        callback.deleteDevice(device.getId())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.row_associated_device, parent, false)
        return DeviceViewHolder(view)
    }


    inner class DeviceViewHolder constructor(itemView: View): RecyclerView.ViewHolder(itemView) {
        val deviceNumberText: TextView = itemView.findViewById(R.id.deviceTv)
        val deleteButton: ImageButton = itemView.findViewById(R.id.deviceDeleteTv)
    }


}
