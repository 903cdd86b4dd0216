// Stand-in for CarouselLayoutManager 1.2.4 (com.azoft.carousellayoutmanager:carousel), which no registry serves: when a scroll of a carousel comes to rest, it scrolls on until the nearest item is centred.
package com.azoft.carousellayoutmanager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        if (newState != RecyclerView.SCROLL_STATE_IDLE
                || !(recyclerView.getLayoutManager() instanceof CarouselLayoutManager)) {
            return;
        }
        CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
        int offset = layoutManager.getOffsetCenterView();
        if (offset == 0) return;
        if (layoutManager.getOrientation() == CarouselLayoutManager.VERTICAL) {
            recyclerView.smoothScrollBy(0, offset);
        } else {
            recyclerView.smoothScrollBy(offset, 0);
        }
    }
}
