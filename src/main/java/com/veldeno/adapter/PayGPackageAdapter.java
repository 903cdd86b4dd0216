/*
 * Shows pay-as-you-go packages as RecyclerView rows with speed, quota, and peak and off-peak
 * prices. A tap toggles the check flag on the shared PackagesDetail objects, sends a local
 * "selectPackagePayG" broadcast, reports the choice to the DialogResultListener as type "payg" and
 * redraws the list. A receiver for "selectPackage" lets a selection made in another list update
 * these rows. That receiver is registered in the constructor, so the owner must call
 * unregisterReceiver when the list is no longer shown.
 */
package com.veldeno.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldeno.R;
import com.veldeno.model.PackagesDetail;
import com.veldeno.listener.DialogResultListener;

import java.util.List;

public class PayGPackageAdapter extends RecyclerView.Adapter<PayGPackageAdapter.PayGPackageViewHolder> {

    private Context context;
    private List<PackagesDetail> packages;
    private DialogResultListener listener;
    /**
     * Position of the last tapped row, or -1 before any tap. Binding applies it first, but the
     * check-flag branch at the end of onBindViewHolder overwrites the selected state, so the check
     * flag decides what is shown.
     */
    int selectedPosition = -1;

    public PayGPackageAdapter(Context context, List<PackagesDetail> packages,final DialogResultListener listener) {
        this.context = context;
        this.packages = packages;
        this.listener=listener;

        LocalBroadcastManager.getInstance(context).registerReceiver(selectPayGReceiver, new IntentFilter("selectPackage"));
    }

    /**
     * The row whose id matches ignoring case takes the sent check value, and every other row is
     * cleared. A null or unknown id therefore unchecks every row, and a missing "check" extra
     * reads as false.
     */
    private BroadcastReceiver selectPayGReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedId = intent.getStringExtra("id");
            boolean isChecked = intent.getBooleanExtra("check", false);

            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).getId().equalsIgnoreCase(receivedId)) {
                    packages.get(i).setCheck(isChecked);
                } else {
                    packages.get(i).setCheck(false);
                }
            }
            notifyDataSetChanged();
        }
    };

    /**
     * This action differs from the "selectPackage" action this adapter listens for, so its own
     * taps do not come back to it.
     */
    private void broadcastSelection(String id, boolean isChecked) {
        Intent intent = new Intent("selectPackagePayG");
        intent.putExtra("id", id);
        intent.putExtra("check", isChecked);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    public void unregisterReceiver() {
        if (selectPayGReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(selectPayGReceiver);
        }
    }

    @Override
    public void onBindViewHolder(final PayGPackageAdapter.PayGPackageViewHolder holder, final int position) {

        if(selectedPosition==position){
            holder.mainLayout.setSelected(true);
        }
        else{
            holder.mainLayout.setSelected(false);
        }

        final PackagesDetail packageDetail = packages.get(position);


        // "Unlimited", compared ignoring case, shows the localized word. Any other value is shown
        // with the per-second unit appended, so "20" becomes 20 followed by the mb_per_s string.
        if(packageDetail.getSpeed().equalsIgnoreCase("Unlimited")) {
            holder.speedText.setText(context.getResources().getString(R.string.unlimited));
        }else{
            holder.speedText.setText(packageDetail.getSpeed()+context.getResources().getString(R.string.mb_per_s));
        }

        // Both quota fields always show a literal 1 followed by the GB unit, whatever the package
        // holds.
        holder.quotaText.setText("1"+context.getResources().getString(R.string.gb));
        holder.quotaOffText.setText("1"+context.getResources().getString(R.string.gb));

        holder.priceText.setText(packageDetail.getPrice_peak()+context.getResources().getString(R.string.lyd));
        holder.priceOffText.setText(packageDetail.getPrice_off_peak()+context.getResources().getString(R.string.lyd));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedPosition = position;

                // Tapping an unchecked row clears every row and then checks it. Tapping the
                // checked row unchecks it and leaves none checked. For example, with A checked,
                // tapping B leaves only B checked, and tapping B again leaves none.
                if(!packageDetail.isCheck()) {
                    for (int i = 0; i < packages.size(); i++)
                        packages.get(i).setCheck(false);

                    packageDetail.setCheck(true);
                }
                else{
                    packageDetail.setCheck(false);
                }

                // The broadcast and the listener both receive the state after the toggle.
                broadcastSelection(packageDetail.getId(), packageDetail.isCheck());

                if(listener != null){
                    listener.onPackageSelected(position,packageDetail.getId(),"payg",packageDetail.isCheck(), packageDetail.getTitle());
                }

                notifyDataSetChanged();
            }
        });

        // The tick is hidden with INVISIBLE rather than GONE, so the row keeps the same layout
        // whether or not it is checked.
        if(packageDetail.isCheck()){
            holder.mainLayout.setSelected(true);
            holder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.check_add_account));
            holder.checkImage.setVisibility(View.VISIBLE);

        }else {
            holder.mainLayout.setSelected(false);
            holder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.uncheck_add_account));
            holder.checkImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public PayGPackageAdapter.PayGPackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_package_payg, parent,false);
        PayGPackageAdapter.PayGPackageViewHolder vh = new PayGPackageAdapter.PayGPackageViewHolder(root);
        return vh;
    }

    public class PayGPackageViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mainLayout;
        private ImageView checkImage;
        private TextView quotaText,quotaOffText;
        private TextView priceText, priceOffText;
        private TextView speedText;


        public PayGPackageViewHolder(final View itemView) {
            super(itemView);
            this.checkImage = itemView.findViewById(R.id.imgCheckPackage);
            this.quotaText = itemView.findViewById(R.id.txtQuotaValue);
            this.mainLayout = itemView.findViewById(R.id.lnrMain);
            this.speedText = itemView.findViewById(R.id.txtSpeed);
            this.priceText = itemView.findViewById(R.id.txtPriceValue);
            this.quotaOffText=itemView.findViewById(R.id.txtQuotaValueOff);
            this.priceOffText = itemView.findViewById(R.id.txtPriceValueOff);

        }
    }

}
