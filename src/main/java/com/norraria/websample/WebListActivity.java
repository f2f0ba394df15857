/*
 * Shows a bundled HTML page full screen in a WebView with JavaScript on, and gives its scripts a
 * JsObj named and that reads the saved images folder on external storage. Scripts get the file
 * count, then a file's path by index, then its description. getFileName stores that description in
 * shared state, and getDesc returns it.
 */
package com.norraria.websample;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class WebListActivity extends Activity {
    WebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String homepage = "file:///android_asset/top.html";

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        wv = new WebView(this);
        setContentView(wv);

        // Passing true also deletes disk-cached files, so the bundled page loads fresh.
        wv.clearCache(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDefaultTextEncodingName("UTF-8");
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // この2行でJavascriptからJavaのインスタンスにアクセスできる。
        JsObj jo = new JsObj(this);
        // Added before loadUrl because the interface is visible only to pages loaded after it is
        // added.
        wv.addJavascriptInterface(jo, "and");

        wv.loadUrl(homepage);
        wv.requestFocus();

        // A plain WebViewClient keeps link navigation inside this WebView instead of opening a
        // browser.
        wv.setWebViewClient(new WebViewClient() {
        });
    }

    //-----
    // Java側のクラス(JsObj)
    class JsObj {
        private Context con;
        private String sd = "";
        private File file;
        private String desc = "";

        public JsObj(Context con) {
            this.con = con;
            sd = Environment.getExternalStorageDirectory().getPath();
            file = new File(sd + "/DCIM/WebSample");
        }

        @JavascriptInterface
        public int getFileNum() {
            String[] list = file.list();
            // list is null when the folder is missing, which counts as no files.
            return list == null ? 0 : list.length;
        }
        @JavascriptInterface
        public String getFileName(int no)  {
            // no indexes the current folder listing; valid values run from 0 to getFileNum() minus
            // 1.
            String fname = file.list()[no];
            String path = file.getPath() + "/" + fname;

            Cursor c = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DESCRIPTION},
                    "_data=?",
                    new String[]{path},
                    null);
            // A file with no media store row has an empty description.
            desc = c.moveToFirst()
                    ? c.getString(c.getColumnIndex(MediaStore.Images.Media.DESCRIPTION)) : "";
            return path;
        }
        @JavascriptInterface
        public String getDesc() {
            // Description set by the latest getFileName call, or empty before any call.
            return desc;
        }
    }
}
