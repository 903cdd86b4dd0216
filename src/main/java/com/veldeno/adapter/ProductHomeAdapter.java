/*
 * Shows a list of product images, one per row, and reports row taps to an optional listener. Each
 * holder attaches its click handler when it is created, and onBindViewHolder loads the item's
 * image with Glide.
 */
package com.veldeno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldeno.R;
import com.veldeno.model.ProductHomeModel;

import java.util.ArrayList;

public class ProductHomeAdapter extends RecyclerView.Adapter<ProductHomeAdapter.ProductViewHolder> {

    private Context context;
    private ArrayList<ProductHomeModel> products;
    private OnItemClickListener listener;

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;

        public ProductViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_tourist_spot_card_image);
            // The listener field is read at click time, so a listener set after rows exist still
            // receives taps; with none set, taps are ignored. getAdapterPosition can be
            // RecyclerView.NO_POSITION if the row is being removed.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    public ProductHomeAdapter(ArrayList<ProductHomeModel> arrayList, Context context) {
        products = arrayList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.products.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder productViewHolder, int position) {
        ProductHomeModel productHomeModel = products.get(position);

        // fitCenter scales the image to fit inside the view, dontAnimate skips the fade on load,
        // and the placeholder drawable shows until the load finishes.
        com.bumptech.glide.Glide.with(context)
                .load(productHomeModel.getImage())
                .apply(new com.bumptech.glide.request.RequestOptions().fitCenter().dontAnimate()
                        .placeholder(R.drawable.placeholder)).into(productViewHolder.image);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_product_item, viewGroup, false);
        return new ProductViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Replaces any earlier listener; passing null stops click reports.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
