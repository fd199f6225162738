/*
 * GridView that, while its expanded flag is set, measures itself against the largest possible
 * height so all rows are laid out at full size instead of scrolling inside the view; otherwise it
 * measures like a plain GridView. The flag is read on every measure pass.
 */
package com.welvilia.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.Nullable;

import com.welvilia.Utills;

public class ExpandableHeightGridView extends GridView
{

    boolean expanded = false;
    public ExpandableHeightGridView(Context context)
    {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ExpandableHeightGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isExpanded()
    {
        return expanded;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (isExpanded())
        {
            // Calculate entire height by providing a very large height hint.
            // View.MEASURED_SIZE_MASK represents the largest height possible.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            ViewGroup.LayoutParams params = getLayoutParams();

            // The layout params height is set from the previous pass's measured height plus 40 dp,
            // before super.onMeasure runs, so it lags one measure pass behind the new result.
            params.height =  getMeasuredHeight() + Utills.convertDpToPixel(getContext(), 40);


            super.onMeasure(widthMeasureSpec, expandSpec);
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Only stores the flag and does not request a layout, so the change shows at the next measure
     * pass.
     */
    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;

    }
}
