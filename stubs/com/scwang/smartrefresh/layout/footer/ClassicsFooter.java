// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.footer.ClassicsFooter
// (SmartRefreshLayout 1.x is not served by any registry): the classic footer, a line of text
// telling the load state (the library's Chinese texts, replaceable through the protected fields).
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.scwang.smartrefresh.layout.internal.InternalAbstract;

/**
 * Only the title text is shown. The library's classic footer also draws an arrow and a spinning
 * progress image beside the text.
 */
public class ClassicsFooter extends InternalAbstract implements RefreshFooter {

    protected String mTextPulling = "上拉加载更多";
    protected String mTextRelease = "释放立即加载";
    protected String mTextLoading = "正在加载...";
    protected String mTextRefreshing = "正在刷新...";
    protected String mTextFinish = "加载完成";
    protected String mTextFailed = "加载失败";
    protected String mTextNothing = "没有更多数据了";

    protected TextView mTitleText;
    protected boolean mNoMoreData = false;
    protected int mFinishDuration = 500;

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassicsFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics()));
        mTitleText = new TextView(context);
        mTitleText.setTextColor(0xff666666);
        mTitleText.setTextSize(16);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mTitleText, params);
        mTitleText.setText(mTextPulling);
    }

    public ClassicsFooter setSpinnerStyle(SpinnerStyle style) {
        mSpinnerStyle = style;
        return this;
    }

    @Override
    public void setPrimaryColors(int... colors) {
        if (colors.length > 0) {
            setBackgroundColor(colors[0]);
            mTitleText.setTextColor(colors.length > 1 ? colors[1]
                    : (colors[0] == Color.WHITE ? 0xff666666 : Color.WHITE));
        }
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        if (mNoMoreData) return;
        switch (newState) {
            case None:
            case PullUpToLoad:
                mTitleText.setText(mTextPulling);
                break;
            case Loading:
                mTitleText.setText(mTextLoading);
                break;
            case ReleaseToLoad:
                mTitleText.setText(mTextRelease);
                break;
            case Refreshing:
                mTitleText.setText(mTextRefreshing);
                break;
            default:
                break;
        }
    }

    @Override
    public int onFinish(RefreshLayout refreshLayout, boolean success) {
        if (!mNoMoreData) mTitleText.setText(success ? mTextFinish : mTextFailed);
        return mFinishDuration;
    }

    @Override
    public boolean setNoMoreData(boolean noMoreData) {
        if (mNoMoreData != noMoreData) {
            mNoMoreData = noMoreData;
            mTitleText.setText(noMoreData ? mTextNothing : mTextPulling);
        }
        return true;
    }
}
