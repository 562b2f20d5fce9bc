// Stand-in for SwipeRecyclerView 1.x's com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView (the
// real recyclerview-swipe AAR is built on the old support library): an androidx RecyclerView whose
// rows get the menus made by the SwipeMenuCreator. A horizontal swipe on a row (right to left for
// the right menu, left to right for the left menu) or a long press (right menu first) opens the
// row's menu as a small popup over the row's edge; a click on a menu item goes to the
// SwipeMenuItemClickListener with a SwipeMenuBridge.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SwipeMenuRecyclerView extends RecyclerView {

    public static final int LEFT_DIRECTION = 1;
    public static final int RIGHT_DIRECTION = -1;

    private SwipeMenuCreator mSwipeMenuCreator;
    private SwipeMenuItemClickListener mSwipeMenuItemClickListener;
    private GestureDetector gestureDetector;
    private final int touchSlop;
    private PopupWindow openMenu;
    /** A menu opened during the current touch gesture: the rest of the gesture is not the row's. */
    private boolean menuOpenedInGesture;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View row = findChildViewUnder(e.getX(), e.getY());
                if (row == null) return;
                if (!openMenu(row, RIGHT_DIRECTION)) openMenu(row, LEFT_DIRECTION);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (e1 == null || menuOpenedInGesture) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                if (Math.abs(dx) <= touchSlop * 2 || Math.abs(dx) <= Math.abs(dy)) return false;
                View row = findChildViewUnder(e1.getX(), e1.getY());
                return row != null && openMenu(row, dx < 0 ? RIGHT_DIRECTION : LEFT_DIRECTION);
            }
        });
    }

    public void setSwipeMenuCreator(SwipeMenuCreator swipeMenuCreator) {
        mSwipeMenuCreator = swipeMenuCreator;
    }

    public void setSwipeMenuItemClickListener(SwipeMenuItemClickListener swipeMenuItemClickListener) {
        mSwipeMenuItemClickListener = swipeMenuItemClickListener;
    }

    /** Closes the menu that is open, if any. */
    public void smoothCloseMenu() {
        if (openMenu != null) {
            PopupWindow menu = openMenu;
            openMenu = null;
            menu.dismiss();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean intercept = super.onInterceptTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) menuOpenedInGesture = false;
        gestureDetector.onTouchEvent(e);
        return intercept || menuOpenedInGesture;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // after a down that no row took, the rest of the gesture comes here without passing
        // onInterceptTouchEvent (the down itself always passes it)
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) gestureDetector.onTouchEvent(e);
        if (menuOpenedInGesture) return true;
        return super.onTouchEvent(e);
    }

    @Override
    protected void onDetachedFromWindow() {
        smoothCloseMenu();
        super.onDetachedFromWindow();
    }

    /** Builds the row's menu on that side and shows it; false when that side has no items. */
    private boolean openMenu(View row, final int direction) {
        final int adapterPosition = getChildAdapterPosition(row);
        if (mSwipeMenuCreator == null || adapterPosition == NO_POSITION || getAdapter() == null) return false;
        int viewType = getAdapter().getItemViewType(adapterPosition);
        SwipeMenu leftMenu = new SwipeMenu(viewType);
        SwipeMenu rightMenu = new SwipeMenu(viewType);
        mSwipeMenuCreator.onCreateMenu(leftMenu, rightMenu, viewType);
        SwipeMenu menu = direction == RIGHT_DIRECTION ? rightMenu : leftMenu;
        if (!menu.hasMenuItems()) return false;

        smoothCloseMenu();
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        int rowHeight = row.getHeight();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            button.setGravity(Gravity.CENTER);
            button.setText(item.getText());
            button.setTextColor(item.getTextColor());
            if (item.getTextSize() > 0) button.setTextSize(item.getTextSize());
            button.setBackground(item.getBackground());
            int height = item.getHeight() > 0 ? item.getHeight() : rowHeight;
            content.addView(button, new LinearLayout.LayoutParams(item.getWidth() > 0 ? item.getWidth()
                    : LinearLayout.LayoutParams.WRAP_CONTENT, height > 0 ? height : LinearLayout.LayoutParams.WRAP_CONTENT));
            final int position = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSwipeMenuItemClickListener != null) {
                        mSwipeMenuItemClickListener.onItemClick(
                                new SwipeMenuBridge(SwipeMenuRecyclerView.this, direction, position, adapterPosition));
                    }
                }
            });
        }
        content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int menuWidth = content.getMeasuredWidth();
        int menuHeight = content.getMeasuredHeight();
        PopupWindow popup = new PopupWindow(content, menuWidth, menuHeight, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                openMenu = null;
            }
        });
        openMenu = popup;
        menuOpenedInGesture = true;
        int x = direction == RIGHT_DIRECTION ? row.getWidth() - menuWidth : 0;
        popup.showAsDropDown(row, x, -rowHeight);
        return true;
    }
}
