/*
 * Draws count circles spaced evenly around the horizontal centre, filling the one at currentItem;
 * each setter calls invalidate so the next draw shows the change. A currentItem outside 0 to count
 * minus 1 leaves every dot hollow.
 */
package com.callavia.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** MyCircleIndicator
 *  One dot per page, the current one filled.
 */
public class MyCircleIndicator extends View {
    private int count = 0;
    private int currentItem = 0;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(0xFF555555);
        stroke.setStrokeWidth(2);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFF1E88E5);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the height minus 2, capped at 10 and raised to at least 4; a 30 px
        // tall view gives min(13, 10) = 10, a 6 px one gives max(4, 1) = 4.
        float radius = Math.max(4, Math.min(getHeight() / 2f - 2, 10));
        float gap = radius * 3;
        // Centres the row: with count 3, radius 10 (gap 30) and width 200, start = (200 - 60) / 2
        // = 70, so the dots sit at 70, 100 and 130.
        float start = (getWidth() - gap * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(start + i * gap, y, radius, i == currentItem ? fill : stroke);
        }
    }
}
