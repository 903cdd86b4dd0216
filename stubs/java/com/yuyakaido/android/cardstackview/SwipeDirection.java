// Stand-in for CardStackView 1.0.0-beta9 (com.yuyakaido.android:card-stack-view), which no registry serves:
// the way a card left the stack.
package com.yuyakaido.android.cardstackview;

public enum SwipeDirection {
    Left, Right, Top, Bottom
}
