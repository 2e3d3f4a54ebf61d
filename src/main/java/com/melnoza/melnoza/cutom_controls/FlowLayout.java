/*
 * Wraps its visible children into rows: onMeasure and onLayout walk the children with the same
 * row-breaking rule, onMeasure to size the layout and onLayout to place each child. GONE children
 * take no space, and each row is as tall as its tallest child.
 */
package com.melnoza.melnoza.cutom_controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melnoza.melnoza.R;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit the
 * width. Children are spaced by the flowlayout_horizontal_padding and
 * flowlayout_vertical_padding dimens.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Gap between children in a row, read once from a dimen.
     */
    private int horizontalSpacing;
    /**
     * Gap between rows.
     */
    private int verticalSpacing;

    public FlowLayout(Context context) {
        super(context);
        init();
    }
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        horizontalSpacing = getResources().getDimensionPixelSize(R.dimen.flowlayout_horizontal_padding);
        verticalSpacing = getResources().getDimensionPixelSize(R.dimen.flowlayout_vertical_padding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // With no width limit everything goes on one row.
        final boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // Width left for children inside the padding.
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            // x > 0 keeps a child wider than the row from leaving an empty row before it; it gets
            // a row of its own. Example: maxWidth 300, spacing 10, widths 100, 120, 90: x goes 0,
            // 110, 240, and 240 + 90 > 300 sends the third child to a new row.
            if (x > 0 && !unbounded && x + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight + verticalSpacing;
                x = 0;
                rowHeight = 0;
            }
            // width is taken before the trailing spacing is added, so a row's last gap never
            // counts; in the example width ends at 230.
            width = Math.max(width, x + child.getMeasuredWidth());
            x += child.getMeasuredWidth() + horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row has no following gap.
        height += rowHeight;

        // resolveSize fits the wanted size into the parent's spec, for example capping it at an
        // AT_MOST limit.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Same row breaking as onMeasure, on the width this layout was given.
        final int maxWidth = r - l - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            // There is no unbounded case here; rows always break on the width this layout got.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                y += rowHeight + verticalSpacing;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + child.getMeasuredWidth(), getPaddingTop() + y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
