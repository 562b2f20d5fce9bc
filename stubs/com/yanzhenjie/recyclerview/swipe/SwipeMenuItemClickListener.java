// Stand-in for SwipeRecyclerView 1.x's com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener
// (the real recyclerview-swipe AAR is built on the old support library): told which menu item of
// which row was clicked.
package com.yanzhenjie.recyclerview.swipe;

public interface SwipeMenuItemClickListener {

    void onItemClick(SwipeMenuBridge menuBridge);
}
