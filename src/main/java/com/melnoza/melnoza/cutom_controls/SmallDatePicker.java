/*
 * A DatePicker that measures itself with a fixed 30 px width and half the height its parent
 * offers, keeping the parent's measure modes. The three constructors pass their arguments straight
 * to DatePicker.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.DatePicker;

public class SmallDatePicker extends DatePicker {

    public SmallDatePicker(Context context) {
        super(context);
    }

    public SmallDatePicker(Context context, AttributeSet attribute) {
        super(context, attribute);
    }

    public SmallDatePicker(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Half the height the parent offers, in the parent's own modes.
        int scaledHeight = MeasureSpec.getSize(heightMeasureSpec) / 2;
        // The offered width is ignored. In EXACTLY mode the picker is forced to 30 px, in AT_MOST
        // mode it may take at most 30 px, and in UNSPECIFIED mode the 30 is only a hint.
        int scaledWidth = 30;
        // Example: a parent offering AT_MOST 800 px of height makes super measure against AT_MOST
        // 400. An UNSPECIFIED height, often sent as size 0, stays 0, which still means no limit.
        super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.getMode(widthMeasureSpec)),
                MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.getMode(heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(0xFF00FF00);
    }

}
