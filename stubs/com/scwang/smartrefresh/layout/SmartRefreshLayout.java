// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.SmartRefreshLayout
// (SmartRefreshLayout 1.x is not served by any registry): a layout around its content that, when
// the content is at its top and is pulled down past the header's height, refreshes (header shown,
// OnRefreshListener called until finishRefresh), and when the content is at its end and is pulled
// up past the footer's height, loads more (footer shown, OnLoadMoreListener called until
// finishLoadMore) unless load-more is off or there is no more data.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Every child, header and footer included, is moved by the same translation whatever SpinnerStyle
 * the header or footer reports. The library instead moves a header or footer according to its
 * SpinnerStyle, for example scaling rather than sliding it.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    /** How much of the finger's travel the content follows. */
    private static final float DRAG_RATE = 0.5f;
    private static final int REBOUND_DURATION = 250;

    private RefreshHeader mRefreshHeader;
    private RefreshFooter mRefreshFooter;
    private RefreshState mState = RefreshState.None;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private int[] mPrimaryColors;

    private boolean mEnableRefresh = true;
    private boolean mEnableLoadMore = false;
    private boolean mManualLoadMore = false;
    private boolean mNoMoreData = false;

    /** The content's offset: above 0 the header shows, below 0 the footer. */
    private int mSpinner = 0;
    private ValueAnimator mReboundAnimator;
    private long mLastOpenTime = 0;

    private final int mTouchSlop;
    private float mDownY;
    private float mDragStartY;
    private boolean mIsBeingDragged;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // ---- set-up ----

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (mRefreshHeader == null && child instanceof RefreshHeader) {
                mRefreshHeader = (RefreshHeader) child;
            } else if (mRefreshFooter == null && child instanceof RefreshFooter) {
                mRefreshFooter = (RefreshFooter) child;
                if (!mManualLoadMore) mEnableLoadMore = true;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With no header or footer in the layout, this stub falls back to ClassicsHeader and
        // ClassicsFooter. The library's built-in defaults are BezierRadarHeader and
        // BallPulseFooter.
        if (mRefreshHeader == null) setRefreshHeader(new ClassicsHeader(getContext()));
        if (mRefreshFooter == null) {
            boolean enableLoadMore = mEnableLoadMore;
            setRefreshFooter(new ClassicsFooter(getContext()));
            mEnableLoadMore = enableLoadMore;
        }
    }

    public SmartRefreshLayout setRefreshHeader(RefreshHeader header) {
        if (mRefreshHeader != null) removeView(mRefreshHeader.getView());
        mRefreshHeader = header;
        if (header != null) {
            addView(header.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            if (mPrimaryColors != null) header.setPrimaryColors(mPrimaryColors);
        }
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(RefreshFooter footer) {
        if (mRefreshFooter != null) removeView(mRefreshFooter.getView());
        mRefreshFooter = footer;
        if (footer != null) {
            addView(footer.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            if (mPrimaryColors != null) footer.setPrimaryColors(mPrimaryColors);
            footer.setNoMoreData(mNoMoreData);
            if (!mManualLoadMore) mEnableLoadMore = true;
        }
        return this;
    }

    public SmartRefreshLayout setPrimaryColorsId(int... primaryColorId) {
        int[] colors = new int[primaryColorId.length];
        for (int i = 0; i < primaryColorId.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), primaryColorId[i]);
        }
        return setPrimaryColors(colors);
    }

    public SmartRefreshLayout setPrimaryColors(int... colors) {
        mPrimaryColors = colors;
        if (mRefreshHeader != null) mRefreshHeader.setPrimaryColors(colors);
        if (mRefreshFooter != null) mRefreshFooter.setPrimaryColors(colors);
        return this;
    }

    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        mManualLoadMore = true;
        mEnableLoadMore = enabled;
        return this;
    }

    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (mRefreshFooter != null) mRefreshFooter.setNoMoreData(noMoreData);
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    public RefreshState getState() {
        return mState;
    }

    // ---- finishing ----

    @Override
    public SmartRefreshLayout finishRefresh() {
        return finishRefresh(minOpenTime());
    }

    @Override
    public SmartRefreshLayout finishRefresh(int delayed) {
        return finishRefresh(delayed, true);
    }

    public SmartRefreshLayout finishRefresh(int delayed, final boolean success) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState != RefreshState.Refreshing) return;
                finish(mRefreshHeader, RefreshState.RefreshFinish, success);
            }
        }, Math.max(0, delayed));
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadMore() {
        return finishLoadMore(minOpenTime());
    }

    @Override
    public SmartRefreshLayout finishLoadMore(int delayed) {
        return finishLoadMore(delayed, true);
    }

    public SmartRefreshLayout finishLoadMore(int delayed, final boolean success) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState != RefreshState.Loading) return;
                finish(mRefreshFooter, RefreshState.LoadFinish, success);
            }
        }, Math.max(0, delayed));
        return this;
    }

    /** The finished state stays for as long as the header or footer asks, then the content slides back. */
    private void finish(RefreshInternal internal, RefreshState finishedState, boolean success) {
        int hold = internal == null ? 0 : internal.onFinish(this, success);
        setState(finishedState);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateSpinner(0, RefreshState.None);
            }
        }, Math.max(0, hold));
    }

    /** A refresh or load stays open for at least 300 ms. */
    private int minOpenTime() {
        return (int) Math.max(0, 300 - (System.currentTimeMillis() - mLastOpenTime));
    }

    // ---- layout ----

    private boolean isInternal(View child) {
        return (mRefreshHeader != null && child == mRefreshHeader.getView())
                || (mRefreshFooter != null && child == mRefreshFooter.getView());
    }

    /** The first child that is neither header nor footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isInternal(child)) return child;
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int height = bottom - top;
        if (mRefreshHeader != null) {
            View header = mRefreshHeader.getView();
            int h = header.getMeasuredHeight();
            header.layout(getPaddingLeft(), getPaddingTop() - h, getPaddingLeft() + header.getMeasuredWidth(), getPaddingTop());
        }
        if (mRefreshFooter != null) {
            View footer = mRefreshFooter.getView();
            int h = footer.getMeasuredHeight();
            int footerTop = height - getPaddingBottom();
            footer.layout(getPaddingLeft(), footerTop, getPaddingLeft() + footer.getMeasuredWidth(), footerTop + h);
        }
        moveSpinner(mSpinner);
    }

    private int headerHeight() {
        return mRefreshHeader == null ? 0 : mRefreshHeader.getView().getMeasuredHeight();
    }

    private int footerHeight() {
        return mRefreshFooter == null ? 0 : mRefreshFooter.getView().getMeasuredHeight();
    }

    private void moveSpinner(int spinner) {
        mSpinner = spinner;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(spinner);
        }
    }

    // ---- pulling ----

    private boolean canLoadMore() {
        return mEnableLoadMore && !mNoMoreData && mRefreshFooter != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState != RefreshState.None || mIsBeingDragged || content == null) break;
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && mEnableRefresh && mRefreshHeader != null && !content.canScrollVertically(-1)) {
                    startDrag(ev.getY(), RefreshState.PullDownToRefresh);
                } else if (dy < -mTouchSlop && canLoadMore() && !content.canScrollVertically(1)) {
                    startDrag(ev.getY(), RefreshState.PullUpToLoad);
                }
                break;
            default:
                break;
        }
        return mIsBeingDragged || super.onInterceptTouchEvent(ev);
    }

    private void startDrag(float y, RefreshState state) {
        mIsBeingDragged = true;
        mDragStartY = y;
        if (mReboundAnimator != null) mReboundAnimator.cancel();
        setState(state);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mIsBeingDragged) {
            // nothing below took the touch: the layout can still be pulled from its own area
            return event.getActionMasked() == MotionEvent.ACTION_DOWN || onInterceptTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                // The offset here is the finger's travel times 0.5, linear and without an upper
                // limit. The library damps a pull once it goes past the header or footer height
                // and caps it at a maximum drag height.
                int spinner = (int) ((event.getY() - mDragStartY) * DRAG_RATE);
                if (mState == RefreshState.PullDownToRefresh || mState == RefreshState.ReleaseToRefresh) {
                    spinner = Math.max(0, spinner);
                    moveSpinner(spinner);
                    setState(spinner >= headerHeight() ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
                } else if (mState == RefreshState.PullUpToLoad || mState == RefreshState.ReleaseToLoad) {
                    spinner = Math.min(0, spinner);
                    moveSpinner(spinner);
                    setState(-spinner >= footerHeight() ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                if (mState == RefreshState.ReleaseToRefresh) {
                    startRefresh();
                } else if (mState == RefreshState.ReleaseToLoad) {
                    startLoadMore();
                } else {
                    animateSpinner(0, RefreshState.None);
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        mLastOpenTime = System.currentTimeMillis();
        animateSpinner(headerHeight(), RefreshState.Refreshing);
        if (mRefreshListener != null) mRefreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        mLastOpenTime = System.currentTimeMillis();
        animateSpinner(-footerHeight(), RefreshState.Loading);
        if (mLoadMoreListener != null) mLoadMoreListener.onLoadMore(this);
    }

    /** Slides the content to the given offset; the state changes at once. */
    private void animateSpinner(int target, RefreshState state) {
        if (mReboundAnimator != null) mReboundAnimator.cancel();
        setState(state);
        if (mSpinner == target) return;
        final ValueAnimator animator = ValueAnimator.ofInt(mSpinner, target);
        animator.setDuration(REBOUND_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveSpinner((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mReboundAnimator == animator) mReboundAnimator = null;
            }
        });
        mReboundAnimator = animator;
        animator.start();
    }

    private void setState(RefreshState state) {
        RefreshState oldState = mState;
        if (oldState == state) return;
        mState = state;
        if (mRefreshHeader != null) mRefreshHeader.onStateChanged(this, oldState, state);
        if (mRefreshFooter != null) mRefreshFooter.onStateChanged(this, oldState, state);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mReboundAnimator != null) mReboundAnimator.cancel();
        super.onDetachedFromWindow();
    }
}
