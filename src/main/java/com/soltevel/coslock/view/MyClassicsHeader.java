/*
 * Supplies a pull-to-refresh header for the SmartRefreshLayout library, whose one text line is
 * inflated from layout_header_update and follows the refresh state. onStateChanged shows the
 * pulling, release and refreshing text while the user drags, and onFinish shows the success or
 * failure text when the refresh ends.
 */
package com.soltevel.coslock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.soltevel.coslock.R;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.internal.InternalAbstract;

public class MyClassicsHeader extends InternalAbstract implements RefreshHeader {

    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available; each string resource is resolved once per instance.
     */
    public String REFRESH_HEADER_PULLING = getContext().getString(R.string.pull_refresh);
    public String REFRESH_HEADER_LOADING = getContext().getString(R.string.refreshing);
    public String REFRESH_HEADER_RELEASE = getContext().getString(R.string.release_refresh);
    public String REFRESH_HEADER_FINISH = getContext().getString(R.string.refresh_suc);
    public String REFRESH_HEADER_FAILED = getContext().getString(R.string.refresh_fail);

    private TextView mTitleText;
    public MyClassicsHeader(Context context) {
        this(context, null);
    }

    public MyClassicsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public MyClassicsHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_header_update, this);
        mTitleText = view.findViewById(R.id.txt);
    }

    @Override
    public int onFinish(RefreshLayout layout, boolean success) {
        if (success){
            mTitleText.setText(REFRESH_HEADER_FINISH);
        }else {
            mTitleText.setText(REFRESH_HEADER_FAILED);
        }
        super.onFinish(layout, success);
        return 500;
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        // Only these three states change the text; every other state leaves the previous text in
        // place.
        switch (newState) {
            case PullDownToRefresh:
                mTitleText.setText(REFRESH_HEADER_PULLING);
                break;
            case ReleaseToRefresh:
                mTitleText.setText(REFRESH_HEADER_RELEASE);
                break;
            case Refreshing:
                mTitleText.setText(REFRESH_HEADER_LOADING);
                break;
        }
    }
}
