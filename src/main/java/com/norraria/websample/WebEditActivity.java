/*
 * Opens a cached PNG from the app's private files and keeps a mutable copy of it as the base
 * image, with a same-size overlay that has alpha, both hosted in an EditView. Two toggle buttons
 * switch the view between panning and drawing, and a spinner picks the pen. Save merges the
 * overlay into the base, writes a JPEG under DCIM/WebSample on external storage named from the
 * description and the time, then registers it with the media store. Send saves first and then
 * shares that file, and path and bSave carry each save's result to the next save and to send.
 */
package com.norraria.websample;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class WebEditActivity extends ActionBarActivity {
    /*
    フォルダ
    /sdcard/DCIM/WebSample/
    */

    String strURL = "";
    String strDESC = "";
    /**
     * Set once this activity has written a JPEG; together with the view's change flag it decides
     * whether save skips.
     */
    boolean bSave = false;
    /**
     * Absolute path of the last JPEG written, or null when the latest save left none; send reads
     * it.
     */
    String path = null;
    Bitmap bm;
    /**
     * Overlay bitmap; ARGB_4444 has an alpha channel, so erased pixels can be transparent, which
     * RGB_565 cannot hold.
     */
    Bitmap bm2;
    EditView ev;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customOverflowMenu();
        setContentView(R.layout.edit);

        Intent it = getIntent();
        if (it != null) {
            strURL = it.getStringExtra("URL");
            strDESC = it.getStringExtra("DESC");

            TextView tv = (TextView) findViewById(R.id.url);
            tv.setText(strURL);

        }

        try {
            FileInputStream fis = openFileInput("a.png");
            bm = BitmapFactory.decodeStream(fis);
            if (!bm.isMutable()) {
                // mutable でないbitmapには描画できないため、RGB_565形式で複製する
                Bitmap bmc = bm.copy(Bitmap.Config.RGB_565, true);
                // Frees the immutable original's pixels once the mutable copy exists.
                bm.recycle();
                bm = bmc;
            }
            // Same size as the base, so the single source rectangle in onDraw covers matching
            // pixels in both.
            bm2 = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_4444);
            ev = new EditView(this, bm, bm2);
            // Starts unchanged; since bSave is also false, the first save still writes a file.
            ev.setChange(false);

            fis.close();

            // キャッシュファイルを削除する
            File fi = new File("a.png");
            fi.delete();
        } catch (IOException e) {}

        LinearLayout sl = (LinearLayout) findViewById(R.id.sublayout);
        sl.addView(ev);

        // move <-> draw
        ToggleButton btn_move = (ToggleButton) findViewById(R.id.move);
        // Starts in move mode, matching EditView's draw flag, which stays false until set.
        btn_move.setChecked(true);
        // The two toggles keep exactly one of them on: unchecking move while draw is off checks
        // draw, and draw's listener turns drawing on and unchecks move. setChecked with an
        // unchanged state fires no listener, so the pair does not loop.
        btn_move.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ev.setDraw(false);
                    ((ToggleButton) findViewById(R.id.draw)).setChecked(false);
                } else {
                    if (((ToggleButton) findViewById(R.id.draw)).isChecked() == false) {
                        ((ToggleButton) findViewById(R.id.draw)).setChecked(true);
                    }
                }
            }
        });
        ToggleButton btn_draw = (ToggleButton) findViewById(R.id.draw);
        btn_draw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ev.setDraw(true);
                    ((ToggleButton) findViewById(R.id.move)).setChecked(false);
                } else {
                    if (((ToggleButton) findViewById(R.id.move)).isChecked() == false) {
                        ((ToggleButton) findViewById(R.id.move)).setChecked(true);
                    }
                }
            }
        });

        // pen
        Spinner spinner = (Spinner) findViewById(R.id.pen);
        // Order matches setPen's ids, since ArrayAdapter's item id is the position: red is 0 and
        // the eraser is 3.
        String[] items = {
                getString(R.string.col_red),
                getString(R.string.col_blue),
                getString(R.string.col_black),
                getString(R.string.col_eraser)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.pen, items);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ev.setPen(id);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w("WebEditActivity", "onDestroy");
        // Frees both bitmaps' pixel memory as the activity ends.
        bm.recycle();
        bm2.recycle();
        ev = null;
        bm = null;
        bm2 = null;
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w("WebEditActivity", "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w("WebEditActivity", "onStop");
    }

    // メニュー選択時の処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item still falls through to the superclass call.
        switch (item.getItemId()) {
            case R.id.save:
                save();			break;
            case R.id.send:
                send();			break;
            case R.id.cancel:
                finish();		     break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void customOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets ViewConfiguration's private hardware menu key flag to false, so the action bar
            // shows an overflow button even on devices with a menu key. A missing field throws
            // NoSuchFieldException, which is only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.editmenu, menu);
        return true;
    }


    public void save(){

        // 変更がなく保存済みなら保存しない
        if (ev.isChange()==false && bSave == true) {
            Toast.makeText(WebEditActivity.this,
                    getString(R.string.save_cancel), Toast.LENGTH_LONG).show();
            return;
        }

        // 保存処理
        try{
            //SDカードパス
            String sdpath = Environment.getExternalStorageDirectory().getPath();
            //画像フォルダのパス
            String savepath = sdpath+"/DCIM/WebSample";

            //ファイル名に現在日時を使う
            long datetime = System.currentTimeMillis();
            // The name is accurate to the second. A second save within the same second finds the
            // file already there, and createNewFile returns false so nothing is written and the
            // save fails.
            String nowStr = DateFormat.format("yyyy-MM-dd_kk.mm.ss", datetime).toString();
            String baseName;
            String kaku;

            // If the DESC extra is absent this throws, and the outer catch ends the save with a
            // failure message.
            String desc = new String(strDESC);
            // Characters awkward in file names, and spaces, become underscores.
            desc = desc.replace('/', '_');
            desc = desc.replace('\\', '_');
            desc = desc.replace('<', '_');
            desc = desc.replace('>', '_');
            desc = desc.replace('*', '_');
            desc = desc.replace('|', '_');
            desc = desc.replace('?', '_');
            desc = desc.replace(':', '_');
            desc = desc.replace(' ', '_');

            // Descriptions of 20 or more characters keep their first 19, so a 25 character one
            // yields 19 characters, then an underscore and the time.
            if (desc.length()<20) {
                baseName = desc + "_" + nowStr;
            } else {
                baseName = desc.substring(0, 19) + "_" + nowStr;
            }
            kaku = ".jpg";
            String name = baseName + kaku;

            //フルパス
            path = savepath + "/" + name;

            //ディレクトリなかったら作る
            File fimage = new File(savepath);
            // The result of mkdirs is not checked; if the folder still does not exist,
            // createNewFile throws and the catch reports failure.
            if(!fimage.exists()){
                fimage.mkdirs();
            }

            //保存処理開始
            FileOutputStream fos = null;
            File file = new File(savepath, name);
            // False means a file of that name already exists, and the else branch turns that into
            // a failure.
            if (file.createNewFile()){
                fos = new FileOutputStream(file);
                // Merges the strokes into bm before compressing, so the quality 75 JPEG carries
                // them.
                ev.fixBitmap();
                bm.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                fos.flush();
                fos.close();
                // Marks this state as saved, so the next save is skipped until more is drawn.
                bSave = true;
                ev.setChange(false);

                //ファイル作成成功
                Toast.makeText(WebEditActivity.this,
                        getString(R.string.save_ok), Toast.LENGTH_LONG).show();

                //アンドロイドのデータベースへ登録
                //（登録しないとアンドロイドのギャラリーに表示されない）
                ContentResolver contentResolver = getContentResolver();
                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.TITLE, baseName);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, strDESC);
                values.put(MediaStore.Images.Media.DESCRIPTION, strDESC);
                // DATE_ADDED and DATE_MODIFIED are in seconds, DATE_TAKEN in milliseconds.
                values.put(MediaStore.Images.Media.DATE_ADDED, datetime / 1000);
                values.put(MediaStore.Images.Media.DATE_TAKEN, datetime);
                values.put(MediaStore.Images.Media.DATE_MODIFIED, datetime / 1000);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // _data holds the file path; WebListActivity finds this row by that path to read
                // its description.
                values.put("_data", path);

                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI , values);
            }else{
                //同じ名前のファイルがすでにあるから作れなかった
                throw new IOException(path);
            }
        }catch(Exception e){
            //失敗
            // Unless the JPEG itself was written and only its media store row failed, this save
            // left no file to send.
            if (ev.isChange() || !bSave) path = null;
            Toast.makeText(WebEditActivity.this,
                    getString(R.string.save_ng), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the path from the latest save. When save is skipped because nothing changed, the
     * earlier file is sent. When save fails before the JPEG is written, nothing is sent.
     */
    public void send(){
        // Saves first so the shared file includes the latest strokes.
        save();
        if (path == null) return;
        // URIの取得
        Uri attachments = Uri.parse("file://" + path);

        // 主に添付ファイルを送信
        // Intent の生成
        Intent it = new Intent(Intent.ACTION_SEND);
        // 件名
        it.putExtra(Intent.EXTRA_SUBJECT, "Android WebSample Reult");
        // 本文
        it.setType("text/plain");
        // Body text is the URL and the description joined by a dash.
        it.putExtra(Intent.EXTRA_TEXT, strURL + " - " + strDESC);
        // ファイル
        it.setType("image/jpeg");
        it.putExtra(Intent.EXTRA_STREAM, attachments);
        // インテントの実行
        startActivity(it);
    }
}
