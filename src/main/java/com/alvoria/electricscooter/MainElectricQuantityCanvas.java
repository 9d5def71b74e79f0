/*
 * Draws a battery fill by stacking one-pixel-high copies of a level image upward from a fixed
 * bottom edge. Each bitmap is squeezed to a set width and one pixel of height. repaint picks the
 * image by level and the number of rows, and updateOffset moves the position. Both methods request
 * a redraw, and onDraw then repeats the same row imageHeight times.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

public class MainElectricQuantityCanvas extends View {

    private Bitmap bitmap;
    private float left;
    private float bottom;
    private int imageHeight;
    private int maxImageHeight;
    private Context context;
    private Resources res;
    private int bitImageWidth;

    public MainElectricQuantityCanvas(Context context, float offsetWidth, float top, float dense) {
        super(context);
        this.context = context;
        // The anchor sits 5.67 density units right of the offset, and the bottom row sits 52.3
        // units below top.
        left = (float) (offsetWidth + dense * 5.67);
        bottom = top + dense * 54-dense*1.7f;
        // The full fill is 47 density units, rounded; density 3 gives 141 rows.
        maxImageHeight = (int) (dense * 47 + 0.5);
        bitImageWidth = (int) (dense * 22 + 0.5f);
        res = context.getResources();
        bitmap = BitmapFactory.decodeResource(res, R.mipmap.img_dc_100);
        // One pixel high, so each drawBitmap call in onDraw paints exactly one row.
        bitmap = setImgSize(bitmap, bitImageWidth, 1);
    }

    public void updateOffset(float offsetWidth, float top, float dense) {
        left = (float) (offsetWidth + dense * 5.67);
        bottom = top + dense * 54-dense*1.7f;

        postInvalidate();
    }

    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        for (int i = 0; i< imageHeight; i++) {
            // bottom is the bottom row's y; each pass moves one pixel up.
            canvas.drawBitmap(bitmap, left, bottom-i, paint);
        }
    }

    public void repaint(int power) {
        // A proportion of the full height, truncated: 141 rows at level 50 gives 70. A level of
        // zero or below draws no rows, and a level above 100 draws more than the full height.
        imageHeight = (int) (maxImageHeight /100.0 * power);
        // Same bands as the arc: 20 or less, up to 80, and above 80.
        if (power <= 20) {
            bitmap = BitmapFactory.decodeResource(res, R.mipmap.img_dc_20);
        }else if (power <= 80) {
            bitmap = BitmapFactory.decodeResource(res, R.mipmap.img_dc_40);
        }else{
            bitmap = BitmapFactory.decodeResource(res, R.mipmap.img_dc_100);
        }
        // A freshly decoded image must be squeezed again before it is drawn.
        bitmap = setImgSize(bitmap, bitImageWidth, 1);
        postInvalidate();
    }

    /***
     * 缩放图片到指定宽高
     * @param bm
     *            原图
     * @param newWidth
     *            新图的宽
     * @param newHeight
     *            新图的高
     * @return 新的bitmap
     */
    public Bitmap setImgSize(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // Each axis is scaled on its own; an 88 by 100 source aimed at 66 by 1 scales by 0.75 and
        // 0.01.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // The last argument turns on filtering, so the many source rows are blended into the
        // single row.
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
    }

}
