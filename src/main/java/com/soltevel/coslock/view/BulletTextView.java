/*
 * Draws one line of text that scrolls right to left across the view and redraws itself every
 * frame. Size and colour come from styled attributes or from the setters, which update the shared
 * TextPaint and invalidate. onDraw paints the text at the current offset, advances the offset and
 * queues the next frame with no delay, so the loop keeps running until the content is empty.
 */
package com.soltevel.coslock.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.soltevel.coslock.R;

public class BulletTextView extends View {

    private float bulletSize;
    private int bulletColor;
    private TextPaint mPaint = new TextPaint();

    /**
     * Multiplier on the 5-pixel step that onDraw adds to offset each frame; speed 2 moves the text
     * 10 pixels per frame.
     */
    private long speed = 1;
    private String content = "";
    private float offset = 0f;

    public BulletTextView(Context context) {
        super(context);
    }

    public BulletTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BulletTextView);
        // getDimension returns pixels, so the fallback is 32 pixels, not 32sp.
        bulletSize = typedArray.getDimension(R.styleable.BulletTextView_bulletSize, 32);
        bulletColor = typedArray.getColor(R.styleable.BulletTextView_bulletColor, Color.WHITE);
        typedArray.recycle();

        mPaint = new TextPaint();
        mPaint.setTextSize(bulletSize);
        mPaint.setColor(bulletColor);
    }

    public BulletTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    public void setSpeed(long speed){
        this.speed = speed;
        invalidate();
    }

    public void setBulletSize(float bulletSize){
        this.bulletSize = bulletSize;

        mPaint.setTextSize(bulletSize);

        invalidate();
    }

    public void setBulletColor(int bulletColor){
        this.bulletColor = bulletColor;

        mPaint.setColor(bulletColor);

        invalidate();
    }
    public void setContent(String content){
        this.content = content;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (content == null || content.length() == 0)
            return;

        float contentWidth = mPaint.measureText(content);

        int  width = getWidth();
        int height = getHeight();

        Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
        // fontMetrics.top is negative, so the baseline sits bulletSize plus the half-sum of the
        // metrics above the bottom; e.g. height 100, top -34, bottom 9 and size 32 give 100 + 17 -
        // 4.5 - 32 = 80.
        int y = (int) (height - fontMetrics.top/2 - fontMetrics.bottom/2 - bulletSize);

        canvas.drawText(content, width - offset, y, mPaint);

        // scroll the text leftwards and restart once it has fully left the view
        offset += 5 * speed;

        // The text's right end is at width - offset + contentWidth, so this resets once it has
        // passed x = 0; with width 300, text 200 wide and speed 1 the reset comes when offset
        // reaches 505.
        if (offset > width + contentWidth)
            offset = 0;

        postInvalidateDelayed(0);
    }
}
