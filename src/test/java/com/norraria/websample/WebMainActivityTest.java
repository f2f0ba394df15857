package com.norraria.websample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import webview.ShadowPageWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPageWebView.class)
public class WebMainActivityTest {

    static WebMainActivity open(String url) {
        WebMainActivity main = Robolectric.buildActivity(WebMainActivity.class).setup().get();
        EditText field = (EditText) main.findViewById(R.id.url);
        field.setText(url);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        return main;
    }

    @Test
    public void goLoadsTheTypedUrlAndAnEmptyFieldNothing() {
        assertNull(shadowOf(open("").wv).getLastLoadedUrl());
        assertEquals("http://example.com/", shadowOf(open("http://example.com/").wv).getLastLoadedUrl());
    }

    @Test
    public void editCapturesThePageAndOpensTheEditScreen() throws Exception {
        WebMainActivity main = open("http://example.com/");
        shadowOf(main).clickMenuItem(R.id.edit);
        DisplayMetrics display = main.getResources().getDisplayMetrics();
        Bitmap capture = BitmapFactory.decodeStream(main.openFileInput("a.png"));
        assertEquals(display.widthPixels, capture.getWidth());
        assertEquals(display.heightPixels, capture.getHeight());
        assertEquals(Color.WHITE, capture.getPixel(10, 10));

        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(WebEditActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("http://example.com/", it.getStringExtra("URL"));
        assertEquals(main.wv.getTitle(), it.getStringExtra("DESC"));
        WebEditActivity edit = Robolectric.buildActivity(WebEditActivity.class, it).setup().get();
        assertEquals("http://example.com/", ((TextView) edit.findViewById(R.id.url)).getText().toString());
        assertEquals(display.widthPixels, edit.bm.getWidth());
    }
}
