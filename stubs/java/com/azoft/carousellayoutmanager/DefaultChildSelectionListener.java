// Stand-in for CarouselLayoutManager 1.2.4 (com.azoft.carousellayoutmanager:carousel), which no registry serves: a tap on the centred item goes to the listener; a tap on another item scrolls it to the centre.
package com.azoft.carousellayoutmanager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DefaultChildSelectionListener {

    public interface OnCenterItemClickListener {
        void onCenterItemClicked(@NonNull RecyclerView recyclerView,
                                 @NonNull CarouselLayoutManager carouselLayoutManager, @NonNull View v);
    }

    private DefaultChildSelectionListener(final OnCenterItemClickListener listener,
                                          final RecyclerView recyclerView,
                                          final CarouselLayoutManager layoutManager) {
        final View.OnClickListener onClick = v -> {
            int position = recyclerView.getChildLayoutPosition(v);
            if (position == RecyclerView.NO_POSITION) return;
            if (position == layoutManager.getCenterItemPosition()) {
                listener.onCenterItemClicked(recyclerView, layoutManager, v);
            } else {
                recyclerView.smoothScrollToPosition(position);
            }
        };
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(onClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
            }
        });
    }

    public static DefaultChildSelectionListener initCenterItemListener(
            @NonNull OnCenterItemClickListener listener, @NonNull RecyclerView recyclerView,
            @NonNull CarouselLayoutManager layoutManager) {
        return new DefaultChildSelectionListener(listener, recyclerView, layoutManager);
    }
}
