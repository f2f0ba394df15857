/*
 * Shows a base bitmap with an overlay bitmap drawn over it, and lets the user either pan the
 * visible region or draw strokes into the overlay. onSizeChanged sets the scale ratio and the
 * visible region. The touch listener maps screen points to bitmap points through ox, oy and ratio,
 * and onDraw copies that same region of both bitmaps to the screen. In eraser mode each white
 * stroke is followed by erase, which turns white overlay pixels transparent, and fixBitmap merges
 * the overlay into the base.
 */
package com.norraria.websample;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class EditView extends View {
    Bitmap bmp = null;
    Bitmap bmp2 = null;
    Canvas cvs = null;
    Canvas cvs2 = null;
    Paint p;
    int bmp_w;
    int bmp_h;
    /**
     * Previous touch point in view pixels; each move draws or pans from here and then becomes the
     * new start.
     */
    int sx, sy;
    int ex, ey;
    /**
     * Top-left corner of the visible region in bitmap pixels, kept between 0 and bitmap size minus
     * viewport size by the pan clamps.
     */
    int ox, oy;
    /**
     * Visible region size in bitmap pixels, which onSizeChanged never sets larger than the bitmap;
     * ratio is view pixels per bitmap pixel.
     */
    int viewport_w;
    int viewport_h;
    float ratio=1;
    Rect rect_bmp;
    Rect rect_view;

    boolean bDraw = false;
    boolean bErase = false;
    boolean bChange = false;

    public EditView(Context context, Bitmap _bmp, Bitmap _bmp2) {
        super(context);

        setBackgroundColor(Color.WHITE);

        p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.RED);
        p.setStrokeWidth(3);

        bmp = _bmp;
        bmp2 = _bmp2;
        cvs = new Canvas(bmp);
        cvs2 = new Canvas(bmp2);
        bmp_w = bmp.getWidth();
        bmp_h = bmp.getHeight();

        rect_bmp = new Rect(0,0,0,0);
        rect_view = new Rect(0,0,0,0);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN: {
                        sx = (int) event.getX();
                        sy = (int) event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        ex = (int) event.getX();
                        ey = (int) event.getY();

                        if (bDraw) {
                            setChange(true);
                            // Segment in bitmap coordinates: with ratio 2 and ox 100, a touch at x
                            // 40 lands at bitmap x 120.
                            cvs2.drawLine(ox + sx / ratio, oy + sy / ratio,
                                    ox + ex / ratio, oy + ey / ratio, p);
                            // The eraser first paints the segment white, then erase clears that
                            // white to transparent around it.
                            if (bErase) {
                                erase((int) (ox + sx / ratio), (int) (oy + sy / ratio),
                                        (int) (ox + ex / ratio), (int) (oy + ey / ratio));
                            }
                        } else {
                            // Dragging right moves the visible region left; with ratio 2, a 40
                            // pixel drag shifts ox by 20.
                            ox -= (ex - sx) / ratio;
                            if (ox<0) ox = 0;
                            if (ox+viewport_w> bmp_w) ox = bmp_w - viewport_w;
                            oy -= (ey - sy) / ratio;
                            if (oy<0) oy = 0;
                            if (oy+viewport_h> bmp_h) oy = bmp_h - viewport_h;
                        }
                        sx = ex;
                        sy = ey;
                        break;
                    }
                }
                // Returning true consumes ACTION_DOWN, which lets the later MOVE events reach this
                // listener.
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect_bmp.set(ox, oy, ox + viewport_w, oy + viewport_h);
        canvas.drawBitmap(bmp, rect_bmp, rect_view,null);
        canvas.drawBitmap(bmp2, rect_bmp, rect_view,null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A bitmap narrower than the view is scaled up to fill its width, so 400 wide in an 800
        // view gives ratio 2; otherwise ratio is 1 and a view-wide slice is shown.
        if (bmp.getWidth()<w) {
            viewport_w=bmp.getWidth();
            ratio = (float) w / viewport_w;
            rect_view.right = w;
        } else {
            viewport_w = w;
            rect_view.right = w;
            ratio = 1;
        }
        // If the scaled bitmap is shorter than the view, all of it shows: 300 tall at ratio 2 ends
        // at 600. Otherwise only h / ratio bitmap rows fit.
        if (bmp.getHeight() * ratio < h) {
            viewport_h = bmp.getHeight();
            rect_view.bottom= (int)(viewport_h * ratio);
        } else {
            viewport_h = (int)(h / ratio);
            rect_view.bottom = h;
        }
    }

    public void setDraw(boolean value) {
        bDraw = value;
    }

    public void setPen(long id) {
        // Width, antialiasing and eraser mode are reset first, so an id outside 0 to 3 gives a 3
        // pixel pen in the previous color.
        bErase = false;
        p.setStrokeWidth(3);
        p.setAntiAlias(true);
        if(id==0) {
            p.setColor(Color.RED);
        } else if (id==1) {
            p.setColor(Color.BLUE);
        } else if (id==2) {
            p.setColor(Color.BLACK);
        }
        if (id==3) {
            p.setColor(Color.WHITE);
            // Without antialiasing the eraser pixels are exactly white, which the equality test in
            // erase needs, and 50 wide matches its 25 pixel margin.
            p.setAntiAlias(false);
            p.setStrokeWidth(50);
            bErase = true;
        }
    }

    public void erase(int _x0, int _y0, int _x1, int _y1) {
        int x0 = _x0<=_x1 ? _x0 : _x1;
        int x1 = _x0<_x1 ? _x1 : _x0;
        int y0 = _y0<=_y1 ? _y0 : _y1;
        int y1 = _y0<_y1 ? _y1 : _y0;

        // Box around the segment, padded by half the eraser width and clipped to the bitmap:
        // (10,10) to (30,5) gives x 0 to 55 and y 0 to 35.
        x0 -= 25; x1 += 25;
        y0 -= 25; y1 += 25;
        if (x0<0) x0 = 0;
        if (y0<0) y0 = 0;
        if (x1>bmp2.getWidth()) x1 = bmp2.getWidth();
        if (y1>bmp2.getHeight()) y1 = bmp2.getHeight();
        int w = x1 - x0;
        int h = y1 - y0;
        // A stroke wholly outside the bitmap leaves an empty box, with nothing to erase.
        if (w <= 0 || h <= 0) return;

        // make white (eraser) pixels transparent
        int[] pixels = new int[w * h];
        bmp2.getPixels(pixels, 0, w, x0, y0, w, h);
        for (int iy = 0; iy < h; ++iy) {
            for (int ix = 0; ix < w; ++ix) {
                // Any exactly white overlay pixel in the box becomes transparent, whichever stroke
                // laid it.
                if (pixels[iy*w + ix] == Color.WHITE) {
                    pixels[iy*w + ix] = Color.TRANSPARENT;
                }
            }
        }
        bmp2.setPixels(pixels, 0, w, x0, y0, w, h);
    }

    public void fixBitmap() {
        // The overlay is not cleared, so strokes merged here stay in the base even if they are
        // later erased from the overlay.
        cvs.drawBitmap(bmp2,0,0,null);
    }

    public boolean isChange() {
        return bChange;
    }

    public void setChange(boolean bChange) {
        this.bChange = bChange;
    }
}
