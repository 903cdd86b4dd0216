/*
 * Holds one RecyclerView item that looks up a looping view pager and its circle page indicator by
 * id, so that binding code can fill the pager and attach the indicator.
 */
package com.veldeno.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.asksira.loopingviewpager.LoopingViewPager;
import com.veldeno.R;
import com.viewpagerindicator.CirclePageIndicator;

public class SliderViewHolder extends RecyclerView.ViewHolder {

    public LoopingViewPager sliderViewPager;
    CirclePageIndicator sliderIndicator;

    public SliderViewHolder(View itemView) {
        super(itemView);
        sliderViewPager = itemView.findViewById(R.id.sliderViewPager);
        sliderIndicator = itemView.findViewById(R.id.sliderIndicator);
    }
}
