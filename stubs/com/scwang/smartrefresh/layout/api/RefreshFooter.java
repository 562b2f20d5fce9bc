// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.api.RefreshFooter
// (SmartRefreshLayout 1.x is not served by any registry): a footer shown below the content.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {

    /** Shows (or stops showing) that there is nothing more to load; true if the footer handles it. */
    boolean setNoMoreData(boolean noMoreData);
}
