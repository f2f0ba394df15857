/*
 * WebView that also reports its horizontal scroll range as the content width.
 */
package com.norraria.websample;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MyWebView extends WebView {


    public MyWebView(Context context, AttributeSet attrs)    {
        super(context, attrs);
    }

    /**
     * The scroll range is the full content width in view pixels.
     */
    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
