// Stand-in for DiscreteScrollView 1.5.1 (com.yarolegovich:discrete-scrollview), which no registry serves: changes
// an item's look by its position, -1 (one item before the centre) .. 0 (centred) .. 1 (one item after).
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
