// Stand-in for CarouselLayoutManager 1.2.4 (com.azoft.carousellayoutmanager:carousel), which no registry serves: how the post-layout listener scales and shifts one item.
package com.azoft.carousellayoutmanager;

public class ItemTransformation {
    final float scaleX;
    final float scaleY;
    final float translationX;
    final float translationY;

    public ItemTransformation(float scaleX, float scaleY, float translationX, float translationY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.translationX = translationX;
        this.translationY = translationY;
    }
}
