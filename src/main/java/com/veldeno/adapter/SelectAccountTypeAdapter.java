/*
 * Shows account-type images in a list where only the item at selectedPosition is in full color and
 * every other item is grayscale. The caller changes the selection with setSelectedPosition and
 * must rebind rows to see the change.
 */
package com.veldeno.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.util.AppUtils;
import com.veldeno.model.SelectAccountType;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class SelectAccountTypeAdapter extends RecyclerView.Adapter<SelectAccountTypeAdapter.AccountTypeViewHolder> {
    private Context context;
    private List<SelectAccountType> accountTypes;
    /**
     * Starts at 0, so the first item appears selected before any call to setSelectedPosition. A
     * value outside the list leaves every item gray.
     */
    private int selectedPosition = 0;

    @Override
    public int getItemCount() {
        return accountTypes.size();
    }

    @Override
    public void onBindViewHolder(AccountTypeViewHolder holder, int position) {
        SelectAccountType data = accountTypes.get(position);
        if (selectedPosition != position) {
            AppUtils.loadImage(context, data.getImage(), holder.image);
            // Unselected items are shown in grayscale
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.image.setColorFilter(filter);
        } else {
            AppUtils.loadImage(context, data.getImage(), holder.image);
            // The filter is cleared here because a recycled holder may still carry the grayscale
            // filter from an unselected item.
            holder.image.setColorFilter(null);
        }
    }

    @Override
    public AccountTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_select_account_type_list, parent, false);
        return new AccountTypeViewHolder(view);
    }

    public class AccountTypeViewHolder extends RecyclerView.ViewHolder {
        private RoundedImageView image;

        public AccountTypeViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.imgSelectContent);
        }
    }

    /**
     * Only stores the index and does not notify the adapter. Bound rows keep their old look until
     * they are rebound, for example after notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public SelectAccountTypeAdapter(Context context, List<SelectAccountType> accountTypes) {
        this.context = context;
        this.accountTypes = accountTypes;
    }
}
