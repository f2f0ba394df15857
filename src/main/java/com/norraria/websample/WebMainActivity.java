/*
 * Runs the launcher screen. Typing into the URL field and pressing the editor action loads that
 * address into the MyWebView found at R.id.web. The options menu either captures the loaded page
 * or opens WebListActivity. The capture renders the view into a bitmap, writes it as a PNG to the
 * private file a.png, then starts WebEditActivity with the page's URL and title as the URL and
 * DESC extras, so the file is always written before the edit screen reads it.
 */
package com.norraria.websample;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start screen: opens the URL typed into its field, captures the whole page into the private
 * file "a.png" for WebEditActivity, and opens the list of saved captures.
 */
public class WebMainActivity extends ActionBarActivity {
    MyWebView wv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        wv = (MyWebView) findViewById(R.id.web);
        // Links open inside the view.
        wv.setWebViewClient(new WebViewClient());

        EditText et = (EditText) findViewById(R.id.url);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = v.getText().toString();
                // An empty field loads nothing, but the listener still returns true, so the action
                // is consumed either way.
                if (url.length() > 0) {
                    wv.loadUrl(url);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                edit();			break;
            case R.id.list:
                startActivity(new Intent(this, WebListActivity.class));		break;
        }
        // Both handled items also fall through to the superclass, and its result is what is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    public void edit() {
        // getContentHeight() is in page pixels, so the scale turns it into view pixels.
        Bitmap bm = Bitmap.createBitmap(wv.getContentWidth(),
                (int) (wv.getContentHeight() * wv.getScale()), Bitmap.Config.ARGB_8888);
        wv.draw(new Canvas(bm));
        // If writing a.png throws an IOException, the method returns here and no edit screen is
        // opened.
        try {
            FileOutputStream fos = openFileOutput("a.png", MODE_PRIVATE);
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            return;
        }
        bm.recycle();

        Intent it = new Intent(this, WebEditActivity.class);
        it.putExtra("URL", wv.getUrl());
        it.putExtra("DESC", wv.getTitle());
        startActivity(it);
    }
}
