/*
 * Concrete wheel adapter for WheelData items. Each row shows the item's name and its price
 * followed by the lyd string. Inflated rows are reused through a ViewHolder kept in the view's
 * tag, and every bind rewrites all texts, tags, sizes and visibilities.
 */
package com.veldeno.wheel.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldeno.R;
import com.veldeno.util.AppUtils;
import com.veldeno.wheelview.common.WheelData;

/**
 * 通用WheelAdapter
 */
public class CommonWheelAdapter extends WheelAdapter<WheelData> {

    private Context context;

    public CommonWheelAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View createItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated against the parent for layout params but not attached; the list attaches
            // the returned view.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_whell, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameText.setText(items.get(position).getName());
        // The integer tags 101 and 102 are rewritten on every bind, so a recycled row always
        // carries them.
        holder.nameText.setTag(101);
        holder.container.setTag(102);
        // The price is concatenated directly in front of the lyd string; no separator is added
        // here.
        holder.lydText.setText(items.get(position).getPrice() + AppUtils.getStringSafe(context, R.string.lyd));

        // Text size is applied in raw pixels taken from the dimension resource, so it is not
        // scaled again.
        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.nameText.getContext().getResources().getDimensionPixelSize(R.dimen.adapter_select_unlimited_text));
        // Both views are forced visible on every bind, so a recycled row shows them whatever its
        // earlier state.
        holder.quotaText.setVisibility(View.VISIBLE);
        holder.lydText.setVisibility(View.VISIBLE);

        return convertView;
    }

    private static class ViewHolder {
        private LinearLayout container;
        private TextView nameText;
        private TextView quotaText;
        private TextView lydText;


        public ViewHolder(View view) {
            nameText = view.findViewById(R.id.item_name);
            container = view.findViewById(R.id.lnr);
            lydText = view.findViewById(R.id.txtLyd);
            quotaText = view.findViewById(R.id.txtGb);
        }

    }
}
