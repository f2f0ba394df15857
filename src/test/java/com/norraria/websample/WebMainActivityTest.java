/*
 * Robolectric tests for the launcher and the list screen. ShadowPageWebView gives every page the
 * display's size and a white fill. open() builds the launcher, types a URL and fires the editor
 * action. The tests then check what was loaded, the captured a.png, and the intent to the edit
 * screen. They also check the list screen's JavaScript interface "and" against files saved through
 * WebEditActivityTest.start.
 */
package com.norraria.websample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;

import media.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import webview.ShadowPageWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPageWebView.class)
public class WebMainActivityTest {

    static WebMainActivity open(String url) {
        WebMainActivity main = Robolectric.buildActivity(WebMainActivity.class).setup().get();
        EditText field = (EditText) main.findViewById(R.id.url);
        field.setText(url);
        // Calling onEditorAction on the field delivers the action to the listener the launcher
        // set, as pressing Go would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        return main;
    }

    @Test
    public void goLoadsTheTypedUrlAndAnEmptyFieldNothing() {
        // An empty field is expected to load nothing, so the last loaded URL stays null.
        assertNull(shadowOf(open("").wv).getLastLoadedUrl());
        assertEquals("http://example.com/", shadowOf(open("http://example.com/").wv).getLastLoadedUrl());
    }

    @Test
    public void editCapturesThePageAndOpensTheEditScreen() throws Exception {
        WebMainActivity main = open("http://example.com/");
        shadowOf(main).clickMenuItem(R.id.edit);
        DisplayMetrics display = main.getResources().getDisplayMetrics();
        Bitmap capture = BitmapFactory.decodeStream(main.openFileInput("a.png"));
        // Under ShadowPageWebView the content height is display height divided by density, and the
        // scale is the density. For example, 800 pixels at density 2 gives 400 page pixels, and
        // times 2 that is back to 800.
        assertEquals(display.widthPixels, capture.getWidth());
        assertEquals(display.heightPixels, capture.getHeight());
        assertEquals(Color.WHITE, capture.getPixel(10, 10));

        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(WebEditActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("http://example.com/", it.getStringExtra("URL"));
        assertEquals(main.wv.getTitle(), it.getStringExtra("DESC"));
        // Building the edit screen from the exact intent the launcher sent checks that its extras
        // and a.png match what WebEditActivity reads.
        WebEditActivity edit = Robolectric.buildActivity(WebEditActivity.class, it).setup().get();
        assertEquals("http://example.com/", ((TextView) edit.findViewById(R.id.url)).getText().toString());
        assertEquals(display.widthPixels, edit.bm.getWidth());
    }

    @Test
    public void listShowsEachSavedCaptureWithItsDescription() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        shadowOf(WebEditActivityTest.start(40, 30, "first")).clickMenuItem(R.id.save);
        shadowOf(WebEditActivityTest.start(40, 30, "second")).clickMenuItem(R.id.save);
        WebMainActivity main = open("");
        shadowOf(main).clickMenuItem(R.id.list);
        WebListActivity list = Robolectric.buildActivity(WebListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/top.html", shadowOf(list.wv).getLastLoadedUrl());
        assertTrue(new Scanner(list.getAssets().open("top.html")).useDelimiter("\\A").next()
                .contains("and.getFileNum()"));

        WebListActivity.JsObj and = (WebListActivity.JsObj) shadowOf(list.wv).getJavascriptInterface("and");
        // Each public method of JsObj must carry @JavascriptInterface, because on API 17 and later
        // page script cannot call methods without it.
        for (Method method : WebListActivity.JsObj.class.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                assertTrue(method.getName(), method.isAnnotationPresent(JavascriptInterface.class));
            }
        }
        assertEquals(2, and.getFileNum());
        Set<String> descs = new HashSet<String>();
        // getDesc() takes no index, so successive calls are expected to return one description per
        // file in order. Each description is the prefix of that file's name, and the two are
        // distinct.
        for (int i = 0; i < 2; i++) {
            File file = new File(and.getFileName(i));
            assertTrue(file.exists());
            assertTrue(file.getName().startsWith(and.getDesc() + "_"));
            descs.add(and.getDesc());
        }
        assertEquals(2, descs.size());
    }

    @Test
    public void listCopesWithNoFolderAndAFileTheMediaStoreHasNot() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        WebListActivity list = Robolectric.buildActivity(WebListActivity.class).setup().get();
        WebListActivity.JsObj and = (WebListActivity.JsObj) shadowOf(list.wv).getJavascriptInterface("and");
        // With no DCIM/WebSample folder the count is 0. A file created by hand, with no media
        // store row, is still counted, and its description comes back empty.
        assertEquals(0, and.getFileNum());
        File folder = WebEditActivityTest.folder();
        assertTrue(folder.mkdirs() && new File(folder, "copied.jpg").createNewFile());
        assertEquals(1, and.getFileNum());
        assertEquals(new File(folder, "copied.jpg").getPath(), and.getFileName(0));
        assertEquals("", and.getDesc());
    }
}
