/*
 * Shows monthly packages as RecyclerView rows with a logo, speed, quota and price, and sizes each
 * logo from the screen width and the number of packages. A tap toggles the check flag on the
 * shared PackagesDetail objects, sends a local "selectPackage" broadcast, reports the choice to
 * the DialogResultListener as type "monthly" and redraws the list. Two receivers registered in the
 * constructor apply the same update for "selectPackage" and "selectPackagePayG" broadcasts. The
 * owner must call unregisterReceivers once the list is gone.
 */
package com.veldeno.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.veldeno.R;
import com.veldeno.model.PackagesDetail;
import com.veldeno.listener.DialogResultListener;

import java.util.List;

public class SelectPackageAdapter extends RecyclerView.Adapter<SelectPackageAdapter.SelectPackageViewHolder> {

    private Context context;
    private List<PackagesDetail> packages;
    private DialogResultListener listener;
    /**
     * Position of the last tapped row, or -1 before any tap. The check-flag branch later in
     * binding sets the selected state again, so the check flag decides what is shown.
     */
    private int selectedPosition = -1;

    public SelectPackageAdapter(Context context, List<PackagesDetail> packages, DialogResultListener listener) {
        this.context = context;
        this.packages = packages;
        this.listener = listener;

        // ربط الـ Receiver
        LocalBroadcastManager.getInstance(context).registerReceiver(selectPackageReceiver, new IntentFilter("selectPackage"));
        LocalBroadcastManager.getInstance(context).registerReceiver(selectPackagePayGReceiver, new IntentFilter("selectPackagePayG"));
    }

    // تعريف الـ Receiver لاستقبال التغييرات
    private BroadcastReceiver selectPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedId = intent.getStringExtra("id");
            boolean isChecked = intent.getBooleanExtra("check", false);

            // تحديث البيانات المحلية للأداء هذا
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).getId().equalsIgnoreCase(receivedId)) {
                    packages.get(i).setCheck(isChecked);
                } else {
                    // إلغاء التحديد لباقي العناصر في هذا الأداء
                    packages.get(i).setCheck(false);
                }
            }
            // تحديث واجهة المستخدم داخل الأداء هذا
            notifyDataSetChanged();
        }
    };

    /**
     * This receiver is driven by the pay-as-you-go adapter's broadcasts. Unless a monthly package
     * shares the sent id, the update clears every row here, so a pay-as-you-go choice deselects
     * any monthly one.
     */
    private BroadcastReceiver selectPackagePayGReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedId = intent.getStringExtra("id");
            boolean isChecked = intent.getBooleanExtra("check", false);

            // تحديث البيانات المحلية للأداء هذا
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).getId().equalsIgnoreCase(receivedId)) {
                    packages.get(i).setCheck(isChecked);
                } else {
                    // إلغاء التحديد لباقي العناصر في هذا الأداء
                    packages.get(i).setCheck(false);
                }
            }
            // تحديث واجهة المستخدم داخل الأداء هذا
            notifyDataSetChanged();
        }
    };

    // دالة لإرسال Broadcast عند اختيار عنصر في هذا الأداء
    private void broadcastSelection(String id, boolean isChecked) {
        // Both selectPackageReceiver in this adapter and the pay-as-you-go adapter receive this
        // action. Here it reapplies the state the tap already set, and there it clears or sets
        // that adapter's rows.
        Intent intent = new Intent("selectPackage");
        intent.putExtra("id", id);
        intent.putExtra("check", isChecked);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    // إلغاء تسجيل الـ Receiver
    public void unregisterReceivers() {
        if (selectPackageReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(selectPackageReceiver);
        }
        if (selectPackagePayGReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(selectPackagePayGReceiver);
        }
    }

    @Override
    public void onBindViewHolder(final SelectPackageAdapter.SelectPackageViewHolder holder, final int position) {

        if(selectedPosition==position){
            holder.mainLayout.setSelected(true);
        }
        else{
            holder.mainLayout.setSelected(false);
        }

        final PackagesDetail packageDetail = packages.get(position);

        // "Unlimited", compared ignoring case, shows the localized word. Any other speed is shown
        // with the per-second unit appended.
        if(packageDetail.getSpeed().equalsIgnoreCase("Unlimited")) {
            holder.speedText.setText(context.getResources().getString(R.string.unlimited));
        }else{
            holder.speedText.setText(packageDetail.getSpeed()+context.getResources().getString(R.string.mb_per_s));
        }

        holder.quotaText.setText(packageDetail.getQuota()+context.getResources().getString(R.string.gb));
        holder.priceText.setText(packageDetail.getPrice()+context.getResources().getString(R.string.lyd));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedPosition = position;

                // Tapping an unchecked row clears every row and checks it, and tapping the checked
                // row unchecks it. For example, with A checked, tapping B leaves only B checked,
                // and tapping B again leaves none.
                if(!packageDetail.isCheck()) {
                    for (int i = 0; i < packages.size(); i++)
                        packages.get(i).setCheck(false);

                    packageDetail.setCheck(true);
                }
                else{
                    packageDetail.setCheck(false);
                }

                // إرسال إشعار بأن هذا العنصر تم اختياره
                broadcastSelection(packageDetail.getId(), packageDetail.isCheck());

                // The listener receives the position captured when this row was bound, together
                // with the check state after the toggle.
                if(listener != null){
                    listener.onPackageSelected(position,packageDetail.getId(),"monthly",packageDetail.isCheck(), packageDetail.getTitle());
                }

                notifyDataSetChanged();
            }
        });

        // The tick is hidden with INVISIBLE rather than GONE, so checked and unchecked rows keep
        // the same layout.
        if(packageDetail.isCheck()){
            holder.mainLayout.setSelected(true);
            holder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.check_add_account));
            holder.checkImage.setVisibility(View.VISIBLE);

        }else {
            holder.mainLayout.setSelected(false);
            holder.checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.uncheck_add_account));
            holder.checkImage.setVisibility(View.INVISIBLE);
        }

        // The logo width depends on the list size, and the padding dimension is subtracted each
        // time. Two packages get half the screen, one gets the full width, and more than two get
        // width/2.2. For example, a 1080 px screen with 40 px padding gives 500, 1040 or
        // (int)490.9−40 = 450 px. An empty list never reaches binding.
        if(packages.size()==2){
            // The context passed to the constructor must be an Activity, because the window
            // manager is reached through a cast.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            ViewGroup.LayoutParams params=holder.packageImage.getLayoutParams();
            int padding = (int) context.getResources().getDimension(R.dimen.adapter_select_padding_size);
            params.width=(width/2)-padding;
            holder.packageImage.setLayoutParams(params);
        }else if(packages.size()==1){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            ViewGroup.LayoutParams params=holder.packageImage.getLayoutParams();
            int padding = (int) context.getResources().getDimension(R.dimen.adapter_select_padding_size);
            params.width=width-padding;
            holder.packageImage.setLayoutParams(params);
        }
        else if(packages.size()>2){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            ViewGroup.LayoutParams params=holder.packageImage.getLayoutParams();
            int padding = (int) context.getResources().getDimension(R.dimen.adapter_select_padding_size);
            params.width=(int)(width/2.2)-padding;
            holder.packageImage.setLayoutParams(params);
        }

        // Glide loads the logo into the resized view with animation turned off, so a recycled row
        // shows the new logo without a transition.
        Glide.with(context)
                .load(packageDetail.getLogo())
                .apply(new RequestOptions().dontAnimate())
                .into(holder.packageImage);
    }

    @Override
    public SelectPackageAdapter.SelectPackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_package, parent,false);
        SelectPackageAdapter.SelectPackageViewHolder vh = new SelectPackageAdapter.SelectPackageViewHolder(root);
        return vh;
    }

    public class SelectPackageViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout mainLayout, offPeakLayout;
        private ImageView checkImage;
        private TextView quotaText;
        private TextView priceText;
        private TextView speedText;
        private ImageView packageImage;


        public SelectPackageViewHolder(final View itemView) {
            super(itemView);
            this.checkImage = itemView.findViewById(R.id.imgCheckPackage);
            this.quotaText = itemView.findViewById(R.id.txtQuotaValue);
            this.packageImage = itemView.findViewById(R.id.img);
            this.mainLayout = itemView.findViewById(R.id.lnrMain);
            this.speedText = itemView.findViewById(R.id.txtSpeedValue);
            this.priceText = itemView.findViewById(R.id.txtPriceValue);
            this.offPeakLayout = itemView.findViewById(R.id.lntMain);


        }
    }

}
