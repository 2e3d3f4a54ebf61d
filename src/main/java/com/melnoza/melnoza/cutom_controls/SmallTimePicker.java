package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * TimePicker subclass that overrides both measuring and drawing.
 */
public class SmallTimePicker extends TimePicker {

    public SmallTimePicker(Context context) {
        super(context);
    }

    public SmallTimePicker(Context context, AttributeSet attribute) {
        super(context, attribute);
    }

    public SmallTimePicker(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getHeight() and getWidth() come from the last layout pass, so both are 0 before the view
        // has first been laid out.
        int scaledHeight = super.getHeight() / 2;
        int scaledWidth = super.getWidth() / 2;
        super.onMeasure(scaledWidth, scaledHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(0xFFFF0000);
    }

}
