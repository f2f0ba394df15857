/*
 * Robolectric tests for the edit screen, run with native graphics so bitmap pixels are real. Each
 * test writes a solid green PNG of a chosen size to a.png and starts WebEditActivity with the URL
 * and DESC extras, as the launcher does. The tests then drive it with touch drags, pen spinner
 * picks, toggle clicks and menu clicks. They check the overlay bitmap, the composed view, the
 * saved JPEG in DCIM/WebSample, its media store row, the toasts and the share intent.
 */
package com.norraria.websample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.ToggleButton;

import media.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebEditActivityTest {

    /** Starts the edit screen as the launcher does: a.png in the private files, URL and DESC. */
    static WebEditActivity start(int w, int h, String desc) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap capture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        capture.eraseColor(Color.GREEN);
        OutputStream out = context.openFileOutput("a.png", Context.MODE_PRIVATE);
        capture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent it = new Intent(context, WebEditActivity.class)
                .putExtra("URL", "http://example.com/").putExtra("DESC", desc);
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs anything it posted before the test touches it.
        WebEditActivity activity = Robolectric.buildActivity(WebEditActivity.class, it).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sends a down, a single move and an up, all with the same time stamp, so each drag reaches
     * the view as one step from (x0,y0) to (x1,y1).
     */
    static void drag(EditView ev, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        ev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        ev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
        ev.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * The idle lets the spinner's selection listener run before the next drag uses the new pen.
     */
    static void pickPen(WebEditActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.pen)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moveDragPansTheViewportInsideTheBitmap() throws Exception {
        WebEditActivity activity = start(1000, 2000, "page");
        EditView ev = activity.ev;
        assertTrue(((ToggleButton) activity.findViewById(R.id.move)).isChecked());
        // The finger moves by (-50,-100), and ox and oy are expected to become (50,100), the
        // opposite sign.
        drag(ev, 200, 200, 150, 100);
        assertEquals(50, ev.ox);
        assertEquals(100, ev.oy);
        // A drag far past the edges is expected to stop at the bitmap size minus viewport_w and
        // viewport_h one way, and at 0 the other way.
        drag(ev, 0, 0, -5000, -5000);
        assertEquals(1000 - ev.viewport_w, ev.ox);
        assertEquals(2000 - ev.viewport_h, ev.oy);
        drag(ev, 0, 0, 5000, 5000);
        assertEquals(0, ev.ox);
        assertEquals(0, ev.oy);
    }

    @Test
    public void drawDragPaintsThePickedColourAndTogglesStayExclusive() throws Exception {
        WebEditActivity activity = start(1000, 2000, "page");
        ToggleButton move = (ToggleButton) activity.findViewById(R.id.move);
        ToggleButton draw = (ToggleButton) activity.findViewById(R.id.draw);
        draw.performClick();
        assertFalse(move.isChecked());
        pickPen(activity, 1);
        // This drag along y=40 from x=10 to 200 crosses (100,40). Pen position 1 is expected to
        // paint blue there, and ox staying at 0 shows that drawing did not pan.
        drag(activity.ev, 10, 40, 200, 40);
        assertEquals(Color.BLUE, activity.bm2.getPixel(100, 40));
        assertEquals(0, activity.ev.ox);
        draw.performClick();
        assertTrue(move.isChecked());
        move.performClick();
        assertTrue(draw.isChecked());
        assertFalse(move.isChecked());
    }

    @Test
    public void eraserClearsTheStrokeSoTheCaptureShows() throws Exception {
        WebEditActivity activity = start(1000, 2000, "page");
        ((ToggleButton) activity.findViewById(R.id.draw)).performClick();
        drag(activity.ev, 10, 40, 200, 40);
        // The starting pen paints red. Position 3 then leaves fully transparent pixels, and
        // drawing the whole view shows the green capture through that hole.
        assertEquals(Color.RED, activity.bm2.getPixel(100, 40));
        pickPen(activity, 3);
        drag(activity.ev, 10, 40, 200, 40);
        assertEquals(0, Color.alpha(activity.bm2.getPixel(100, 40)));
        Bitmap shown = Bitmap.createBitmap(activity.ev.getWidth(), activity.ev.getHeight(), Bitmap.Config.ARGB_8888);
        activity.ev.draw(new Canvas(shown));
        assertEquals(Color.GREEN, shown.getPixel(100, 40));
    }

    @Test
    public void leavingTheEraserRestoresAThinPen() throws Exception {
        WebEditActivity activity = start(1000, 2000, "page");
        // Going from position 3 to 2 checks that the eraser settings are dropped: position 2 is
        // expected to give a 3-pixel, black, anti-aliased stroke.
        pickPen(activity, 3);
        pickPen(activity, 2);
        assertFalse(activity.ev.bErase);
        assertEquals(3f, activity.ev.p.getStrokeWidth(), 0f);
        assertTrue(activity.ev.p.isAntiAlias());
        assertEquals(Color.BLACK, activity.ev.p.getColor());
    }

    @Test
    public void eraseClampsItsBoxToTheBitmapEdgesInclusive() throws Exception {
        WebEditActivity activity = start(100, 80, "page");
        Bitmap overlay = activity.bm2;
        overlay.eraseColor(Color.WHITE);
        // From (0,0), the cleared area reaches (24,24) but not (25,0). From (99,79), it reaches
        // back to (74,54) but not (73,79). Neither call fails at the bitmap edges.
        activity.ev.erase(0, 0, 0, 0);
        assertEquals(0, overlay.getPixel(0, 0));
        assertEquals(0, overlay.getPixel(24, 24));
        assertEquals(Color.WHITE, overlay.getPixel(25, 0));
        activity.ev.erase(99, 79, 99, 79);
        assertEquals(0, overlay.getPixel(99, 79));
        assertEquals(0, overlay.getPixel(74, 54));
        assertEquals(Color.WHITE, overlay.getPixel(73, 79));
        ((ToggleButton) activity.findViewById(R.id.draw)).performClick();
        pickPen(activity, 3);
        // y=1000 lies far below the 80-pixel-high bitmap, so the eraser is expected to leave the
        // overlay untouched.
        drag(activity.ev, 10, 1000, 20, 1000);
        assertEquals(Color.WHITE, overlay.getPixel(50, 40));
    }

    @Test
    public void cancelClosesTheScreen() throws Exception {
        WebEditActivity activity = start(100, 80, "page");
        shadowOf(activity).clickMenuItem(R.id.cancel);
        assertTrue(activity.isFinishing());
    }

    /**
     * Matches what the save appends after the name: an underscore, a date and time as
     * yyyy-MM-dd_HH.mm.ss, and .jpg.
     */
    static final String DATE = "_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.jpg";

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/WebSample");
    }

    @Test
    public void saveWritesTheJpegWithTheStrokeAndItsMediaStoreRow() throws Exception {
        // Registers MediaStoreStandIn under the "media" authority, so the save's insert and this
        // test's query both reach a real table.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        WebEditActivity activity = start(400, 300, "My page");
        ((ToggleButton) activity.findViewById(R.id.draw)).performClick();
        pickPen(activity, 1);
        // Eleven drags, two pixels apart from y=30 to 50, paint a solid band. The pixel at
        // (100,40) therefore stays clearly blue after JPEG compression, and the check allows some
        // drift from exact blue.
        for (int y = 30; y <= 50; y += 2) {
            drag(activity.ev, 10, y, 200, y);
        }
        shadowOf(activity).clickMenuItem(R.id.save);
        String[] names = folder().list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("My_page" + DATE));
        File file = new File(folder(), names[0]);
        int stroke = BitmapFactory.decodeStream(new FileInputStream(file)).getPixel(100, 40);
        assertTrue(Color.blue(stroke) > 200 && Color.green(stroke) < 60);
        assertEquals(activity.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
        Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"description"}, "_data=?", new String[]{file.getPath()}, null);
        assertTrue(row.moveToFirst());
        assertEquals("My page", row.getString(0));

        // Saving the same image a second time is expected to show save_cancel and write no second
        // file.
        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(activity.getString(R.string.save_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(1, folder().list().length);
    }

    @Test
    public void saveNameTakesUnderscoresForReservedCharactersAndAtMostNineteen() throws Exception {
        // Slash, backslash, angle brackets, asterisk, bar, question mark, colon and space each
        // become an underscore. The name is then cut to 19 characters, which drops "KLMNO". A
        // description of exactly 19 characters keeps its full length.
        shadowOf(start(40, 30, "a/b\\c<d>e*f|g?h:i jKLMNO")).clickMenuItem(R.id.save);
        shadowOf(start(40, 30, "nineteen characters")).clickMenuItem(R.id.save);
        String[] names = folder().list();
        Arrays.sort(names);
        assertTrue(names[0], names[0].matches("a_b_c_d_e_f_g_h_i_j" + DATE));
        assertTrue(names[1], names[1].matches("nineteen_characters" + DATE));
    }

    @Test
    public void aFailedSaveSaysSoAndSendSharesNothing() throws Exception {
        // A null DESC is expected to make the save fail, so send shows save_ng and starts nothing.
        WebEditActivity activity = start(40, 30, null);
        shadowOf(activity).clickMenuItem(R.id.send);
        assertEquals(activity.getString(R.string.save_ng), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sendSavesThenSharesTheJpeg() throws Exception {
        WebEditActivity activity = start(400, 300, "My page");
        shadowOf(activity).clickMenuItem(R.id.send);
        File file = new File(folder(), folder().list()[0]);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertEquals(Uri.parse("file://" + file.getPath()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("http://example.com/ - My page", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
