// Stand-in for SwipeRecyclerView 1.x's com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator (the
// real recyclerview-swipe AAR is built on the old support library): fills the left and right
// menus of a row of the given view type.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuCreator {

    void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType);
}
