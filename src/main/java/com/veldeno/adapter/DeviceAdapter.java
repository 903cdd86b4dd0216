/*
 * Lists ConnectedDevice entries in a RecyclerView, one row per device showing its mobile number
 * and a delete icon. onCreateViewHolder inflates the row, and the holder caches its views;
 * onBindViewHolder fills a new or recycled holder for a position. Clicking the icon only forwards
 * the bound position to the DeviceDeleteListener, and this adapter never changes the list itself.
 * The list is held by reference, so getItemCount follows its current size.
 */
package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.model.ConnectedDevice;
import com.veldeno.listener.DeviceDeleteListener;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>  {

    private Context context;
    private List<ConnectedDevice> devices;
    private DeviceDeleteListener listener;

    public DeviceAdapter(Context context, List<ConnectedDevice> devices, DeviceDeleteListener listener) {
        this.context = context;
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView mobileNumberView;
        private ImageView deleteIcon;

        public DeviceViewHolder(View view) {
            super(view);

            mobileNumberView = view.findViewById(R.id.txtDevice);
            deleteIcon = view.findViewById(R.id.imgDeleteDevice);

        }
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder,final int position) {
        final ConnectedDevice connectedDevice = devices.get(position);
        holder.mobileNumberView.setText(connectedDevice.getMobile_number());

        // The first device cannot be deleted
        if (holder.getAdapterPosition() == 0) {
            holder.deleteIcon.setVisibility(View.INVISIBLE);
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(position);
                }
            }
        });
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_connected_device, parent, false);
        return new DeviceViewHolder(view);
    }
}
