/*
 * Plain stand-in for the WebView's page renderer, which Robolectric does not have: a Robolectric
 * shadow of WebView that gives every page the display's size (width and height in pixels, scale =
 * density) and paints it white. The launcher screen's tests name it in @Config(shadows = ...).
 */
package webview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    static DisplayMetrics display() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
    }

    @Implementation
    protected int computeHorizontalScrollRange() {
        return display().widthPixels;
    }

    /** In page pixels, as a WebView gives it: getScale() turns it back into display pixels. */
    @Implementation
    protected int getContentHeight() {
        return (int) (display().heightPixels / display().density);
    }

    @Implementation
    protected float getScale() {
        return display().density;
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }
}
