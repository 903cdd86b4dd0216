/*
 * Shows a list of sales packages using one of four row designs. The type string given to the
 * constructor picks the family: the phone family when it equals "phone" ignoring case, otherwise
 * the other family. Each item's Packages.ItemType then picks one of the two layouts in that
 * family. getItemViewType turns the item type into 1 or 2, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder casts the holder back by the same rule and
 * hands it to one bind method. Each bind method reads the item at the position itself and fills in
 * text and an image loaded through AppUtils.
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
import com.veldeno.util.AppUtils;
import com.veldeno.model.Packages;

import java.util.ArrayList;
import java.util.Locale;

public class PackagesAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<Packages> packages;
    /**
     * Compared with "phone" case-insensitively in both onCreateViewHolder and onBindViewHolder. It
     * is set only in the constructor, so both methods pick the same family and the casts in
     * onBindViewHolder match the holders created.
     */
    private String type;

    public PackagesAdapter(ArrayList<Packages> packages, Context context, String type) {
        this.packages = packages;
        this.context = context;
        this.type = type;
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    /**
     * Maps ONE_ITEM to 1 and TWO_ITEM to 2; any other type gives -1, which has no case in either
     * switch below.
     */
    @Override
    public int getItemViewType(int position) {
        Packages packages = this.packages.get(position);
        if (packages.getType() == Packages.ItemType.ONE_ITEM)
        {
            return 1;
        }
        else if (packages.getType() == Packages.ItemType.TWO_ITEM)
        {
            return 2;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The view type read from the holder is the value getItemViewType returned when the holder
        // was created. For type "phone", 1 means PhoneMonthlyViewHolder and 2 means
        // PhonePaygViewHolder; otherwise 1 and 2 mean PackageViewHolder and PackagePaygViewHolder.
        if (type.equalsIgnoreCase("phone")) {
            switch (viewHolder.getItemViewType()) {
                case 1:
                    bindMonthlyPackage((PhoneMonthlyViewHolder) viewHolder, position);
                    break;
                case 2:
                    bindCallsPackage((PhonePaygViewHolder) viewHolder, position);
                    break;
            }
        } else {
            switch (viewHolder.getItemViewType()) {
                case 1:
                    bindPopupPackage((PackageViewHolder) viewHolder, position);
                    break;
                case 2:
                    bindPaygPackage((PackagePaygViewHolder) viewHolder, position);
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_product_package_vertical, viewGroup, false);
        RecyclerView.ViewHolder viewHolder = null;

        // Same family test as onBindViewHolder; the layout and holder class chosen here must stay
        // paired with the cast made there.
        if (type.equalsIgnoreCase("phone")) {
            switch (viewType) {
                case 1:
                    view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.row_product_libya_monthly, viewGroup, false);
                    viewHolder = new PhoneMonthlyViewHolder(view);
                    break;

                case 2:
                    view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.row_product_libya_payg, viewGroup, false);
                    viewHolder = new PhonePaygViewHolder(view);
                    break;
            }
        } else {
            switch (viewType) {
                case 1:
                    view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.row_product_package_vertical, viewGroup, false);
                    viewHolder = new PackageViewHolder(view);
                    break;

                case 2:
                    view = LayoutInflater.from(viewGroup.getContext())
                            .inflate(R.layout.row_product_all_service_payg, viewGroup, false);
                    viewHolder = new PackagePaygViewHolder(view);
                    break;
            }
        }
        return viewHolder;
    }

    /**
     * Bind pop up package
     */
    private void bindPopupPackage(PackageViewHolder v, int position) {
        final Packages packages = this.packages.get(position);
        AppUtils.loadImage(context, packages.getPackages(), v.imageView);

        // Each value view is shown or hidden together with its label view. Both branches set
        // visibility, so a recycled row does not keep the state of an earlier item. A quota of 5
        // reads as "5 " followed by the gb string.
        if (packages.getQuota() != null) {
            v.gbLabel.setText(packages.getQuota() + " " + AppUtils.getStringSafe(context, R.string.gb));
            v.gbLabel.setVisibility(View.VISIBLE);
            v.quota.setVisibility(View.VISIBLE);
        } else {
            v.gbLabel.setVisibility(View.GONE);
            v.quota.setVisibility(View.GONE);
        }

        if (packages.getSpeed() != null) {
            try {
                // A whole number such as "10" becomes "10 " plus the mbps_cap string; text that
                // fails to parse falls into the catch.
                int speed = Integer.parseInt(packages.getSpeed());
                v.mbpsLabel.setText(speed + " " + AppUtils.getStringSafe(context, R.string.mbps_cap));
            } catch (Exception e) {

                // Matched without regard to case, so "unlimited" or "UNLIMITED" both show the
                // localized unlimited string; any other non-numeric speed is shown as given.
                if (packages.getSpeed().equalsIgnoreCase("Unlimited")) {
                    v.mbpsLabel.setText(context.getResources().getString(R.string.unlimited));
                } else {
                    v.mbpsLabel.setText(packages.getSpeed());
                }
            }
            v.mbpsLabel.setVisibility(View.VISIBLE);
            v.speed.setVisibility(View.VISIBLE);
        } else {
            v.mbpsLabel.setVisibility(View.GONE);
            v.speed.setVisibility(View.GONE);
        }

        try {
            // Whole-number prices are padded to two digits: "5" becomes "05" and "120" stays
            // "120". Locale.US keeps the digits Western whatever the device locale is. A price
            // that does not parse, such as "7.5", is shown unchanged.
            int price = Integer.parseInt(packages.getPrice());
            v.price.setText(String.format(Locale.US, "%02d", price));
        } catch (Exception e) {
            v.price.setText(packages.getPrice());
        }
    }

    /**
     * Bind payg package
     */
    private void bindPaygPackage(PackagePaygViewHolder v, int position) {
        final Packages packages = this.packages.get(position);
        AppUtils.loadImage(context, packages.getPackages(), v.imageView);
        // Peak and off-peak lines share one pattern: a price of "3" gives "3 " + the lyd string +
        // "/1" + the gb string, with no space before the gb string. Prices are not parsed or
        // padded here.
        v.peakPrice.setText(packages.getPrice() + " " + AppUtils.getStringSafe(context, R.string.lyd)
                + "/1" + AppUtils.getStringSafe(context, R.string.gb));
        v.offPeakPrice.setText(packages.getPrice_off_peak() + " "
                + AppUtils.getStringSafe(context, R.string.lyd) + "/1" + AppUtils.getStringSafe(context, R.string.gb));
    }

    /**
     * Bind monthly packages
     */
    private void bindMonthlyPackage(PhoneMonthlyViewHolder v, int position) {
        final Packages packages = this.packages.get(position);
        AppUtils.loadImage(context, packages.getPackages(), v.imageView);

        // Minutes, SMS and MMS quotas are shown as given; only the GPRS quota gets the mb_text
        // suffix.
        v.minutes.setText(packages.getMinutes_quota());
        v.sms.setText(packages.getSms_quota());
        v.mms.setText(packages.getMms_quota());
        v.internet.setText(packages.getGprs_quota() + " " + AppUtils.getStringSafe(context, R.string.mb_text));
        // Same two-digit padding and fallback as in bindPopupPackage.
        try {
            int price = Integer.parseInt(packages.getPrice());
            v.price.setText(String.format(Locale.US, "%02d", price));
        } catch (Exception e) {
            v.price.setText(packages.getPrice());
        }
    }

    /**
     * Bind calls package
     */
    private void bindCallsPackage(PhonePaygViewHolder v, int position) {
        // Call, MMS and SMS prices are shown raw, with no unit or padding.
        final Packages packages = this.packages.get(position);
        AppUtils.loadImage(context, packages.getPackages(), v.imageView);
        v.calls.setText(packages.getCalls_price());
        v.mms.setText(packages.getMms_price());
        v.sms.setText(packages.getSms_price());
    }

    /**
     * Holder for the non-phone type-1 layout row_product_package_vertical. The quota and speed
     * views are shown or hidden alongside gbLabel and mbpsLabel but are never given text here.
     */
    public class PackageViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView quota, gbLabel, speed, mbpsLabel, price;

        public PackageViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imgview);
            quota = view.findViewById(R.id.txtPopUpQuota);
            gbLabel = view.findViewById(R.id.txtPopupGb);
            speed = view.findViewById(R.id.txtPopUpSpeed);
            mbpsLabel = view.findViewById(R.id.txtMbps);
            price = view.findViewById(R.id.txtLydPrice);
        }
    }

    /**
     * Holder for row_product_all_service_payg, used for non-phone type-2 items.
     */
    public class PackagePaygViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView peakPrice, offPeakPrice;

        public PackagePaygViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imgview);
            peakPrice = view.findViewById(R.id.txtpeakprice);
            offPeakPrice = view.findViewById(R.id.txtoffpeakprice);
        }
    }

    /**
     * Holder for row_product_libya_monthly. It shares the txtLydPrice id with PackageViewHolder,
     * and both price views get the same formatting.
     */
    public class PhoneMonthlyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView minutes, sms, mms, internet, price;

        public PhoneMonthlyViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imgview);
            minutes = view.findViewById(R.id.txtMin);
            sms = view.findViewById(R.id.txtsms);
            mms = view.findViewById(R.id.txtmms);
            internet = view.findViewById(R.id.txtinternet);
            price = view.findViewById(R.id.txtLydPrice);
        }
    }

    /**
     * Holder for row_product_libya_payg. Its SMS view id is txtSms, unlike the txtsms used by
     * PhoneMonthlyViewHolder, so each id must match its own layout.
     */
    public class PhonePaygViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView calls, sms, mms;

        public PhonePaygViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imgview);
            calls = view.findViewById(R.id.txtCalls);
            sms = view.findViewById(R.id.txtSms);
            mms = view.findViewById(R.id.txtmms);
        }
    }
}
