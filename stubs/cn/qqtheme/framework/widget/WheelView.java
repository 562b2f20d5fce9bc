// Stand-in for AndroidPicker's cn.qqtheme.framework.widget.WheelView (AndroidPicker is not served
// by any registry): a View that draws its items as a wheel, visibleItemCount rows with the
// selected one in the middle between two divider lines. Dragging turns the wheel one row per row
// height, a tap on a row brings it to the middle, and when the wheel comes to rest the
// OnItemSelectListener gets the selected index. With cycling disabled the wheel stops at the ends.
package cn.qqtheme.framework.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    public interface OnItemSelectListener {
        void onSelected(int index);
    }

    private final List<String> items = new ArrayList<>();
    private int selectedIndex = 0;
    private int visibleItemCount = 5;
    private boolean cycleDisable = false;
    private int textColorNormal = 0xFFBBBBBB;
    private int textColorFocus = 0xFF0288CE;
    private int dividerColor = 0xFF83CDE6;
    private float textSize = 16;
    private float lineSpaceMultiplier = 2.0f;
    private boolean useWeight = false;
    private OnItemSelectListener onItemSelectListener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private float downY;
    private float lastY;
    private float offset;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        applyTextSize();
    }

    public void setItems(List<?> list, int index) {
        items.clear();
        if (list != null) {
            for (Object item : list) items.add(String.valueOf(item));
        }
        selectedIndex = items.isEmpty() ? 0 : Math.max(0, Math.min(index, items.size() - 1));
        offset = 0;
        requestLayout();
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        onItemSelectListener = listener;
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    /** An odd number of rows, so that the selected one is in the middle. */
    public void setVisibleItemCount(int count) {
        if (count < 1) count = 1;
        visibleItemCount = count % 2 == 0 ? count + 1 : count;
        requestLayout();
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
        invalidate();
    }

    public void setTextColor(int colorNormal, int colorFocus) {
        textColorNormal = colorNormal;
        textColorFocus = colorFocus;
        invalidate();
    }

    /** In dp. */
    public void setTextSize(float size) {
        if (size > 0) {
            textSize = size;
            applyTextSize();
            requestLayout();
        }
    }

    public float getTextSize() {
        return textSize;
    }

    /** A row is the text size times this. */
    public void setLineSpaceMultiplier(float multiplier) {
        if (multiplier >= 1.0f) {
            lineSpaceMultiplier = multiplier;
            requestLayout();
        }
    }

    public float getLineSpaceMultiplier() {
        return lineSpaceMultiplier;
    }

    /** Whether the wheel takes a weight of its row when placed in a LinearLayout with others. */
    public void setUseWeight(boolean useWeight) {
        this.useWeight = useWeight;
    }

    public boolean isUseWeight() {
        return useWeight;
    }

    private void applyTextSize() {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, textSize,
                getResources().getDisplayMetrics()));
    }

    private float itemHeight() {
        return textPaint.getTextSize() * lineSpaceMultiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (String item : items) widest = Math.max(widest, textPaint.measureText(item));
        int width = resolveSize((int) widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (itemHeight() * visibleItemCount) + getPaddingTop() + getPaddingBottom(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /** The item index this many rows from the selected one, or -1 past an end. */
    private int indexAt(int rowsFromSelected) {
        int index = selectedIndex + rowsFromSelected;
        if (items.isEmpty()) return -1;
        if (cycleDisable) return index >= 0 && index < items.size() ? index : -1;
        return ((index % items.size()) + items.size()) % items.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = itemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        int half = visibleItemCount / 2 + 1;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baselineShift = -(metrics.ascent + metrics.descent) / 2f;
        for (int row = -half; row <= half; row++) {
            int index = indexAt(row);
            if (index < 0) continue;
            float y = centerY + row * itemHeight + offset;
            textPaint.setColor(row == 0 ? textColorFocus : textColorNormal);
            canvas.drawText(items.get(index), centerX, y + baselineShift, textPaint);
        }
        dividerPaint.setColor(dividerColor);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) return super.onTouchEvent(event);
        float itemHeight = itemHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) dragging = true;
                if (dragging) {
                    offset += event.getY() - lastY;
                    // a row dragged past half its height becomes the selected one
                    while (offset > itemHeight / 2f && indexAt(-1) >= 0) {
                        selectedIndex = indexAt(-1);
                        offset -= itemHeight;
                    }
                    while (offset < -itemHeight / 2f && indexAt(1) >= 0) {
                        selectedIndex = indexAt(1);
                        offset += itemHeight;
                    }
                    offset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, offset));
                    invalidate();
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    int rows = Math.round((event.getY() - getHeight() / 2f) / itemHeight);
                    int index = indexAt(rows);
                    if (index >= 0) selectedIndex = index;
                    performClick();
                }
                // The wheel snaps to the selected row as soon as the finger lifts, with no fling
                // momentum or smooth scroll. AndroidPicker's WheelView instead keeps turning after
                // a fling and eases into place before reporting the selection.
                settle();
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The wheel comes to rest on the selected row and says so. */
    private void settle() {
        dragging = false;
        offset = 0;
        invalidate();
        if (onItemSelectListener != null) onItemSelectListener.onSelected(selectedIndex);
    }
}
