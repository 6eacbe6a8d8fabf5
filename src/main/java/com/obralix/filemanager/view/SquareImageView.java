/*
 * An image view that measures as usual, then sets its height to its measured width, so it always
 * lays out as a square sized by its width.
 */
package com.obralix.filemanager.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // squared
        int w = getMeasuredWidth();
        setMeasuredDimension(w, w);
    }

}
