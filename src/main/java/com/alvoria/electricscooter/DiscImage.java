/*
 * Draws the battery level as a translucent arc in a square fixed once from screen width and
 * density. repaint sets the level, sweep and colour, then asks for a redraw; onDraw draws nothing
 * while the level is zero or below.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

public class DiscImage extends View {

    private int electricQuantity = 0;
    private Paint mPaint;

    private RectF rectF;
    private int sweepAngle;
    private Context context;

    public DiscImage(Context context, DisplayMetrics dm, float density) {
        super(context);
        this.context = context;

        battery(dm, density);
    }

    protected void onDraw(Canvas canvas) {
        if (electricQuantity > 0) {
            // A negative sweep runs counterclockwise from 51 degrees, which is measured clockwise
            // from three o'clock.
            canvas.drawArc(rectF, 51,  -sweepAngle,false, mPaint);
        }
    }

    public void repaint(int power){
        electricQuantity = power;
        // Half the level plus one, so 50 gives 26 degrees; any level above 100 is held at 51, the
        // same as 100.
        sweepAngle = power/2 + 1;
        if (power >= 100) {
            sweepAngle = 51 ;
        }
        if (power <= 20) {
            mPaint.setColor(Color.RED);
        }else if (power <= 80) {
            mPaint.setColor(getResources().getColor(R.color.colorMainOrange));
        }else{
            mPaint.setColor(Color.GREEN);
        }
        // setColor replaces alpha too, so the translucency is set again after each colour change.
        mPaint.setAlpha(100);
        postInvalidate();
    }

    private void battery(DisplayMetrics dm, float density) {
        int size = 5;
        float shift = size * density;
        int left = (int) (30 * density + 0.5f - shift);
        int top = (int) (52 * density + 0.5f - shift);
        float right = dm.widthPixels - left;
        // Height equals width minus both margins, so the box is square; density 2 on a 1080-pixel
        // screen gives left 50, top 94, right 1030, bottom 1074.
        float bottom = dm.widthPixels - left*2 + top;
        int strokeWidth = (int) (bottom - top) / 16;
        // The inset is half the stroke plus a thirtieth of the side, which keeps the stroke inside
        // the box; a side of 980 gives stroke 61 and inset 62.67.
        float f = strokeWidth / 2 + (bottom - top) / 30;
        rectF = new RectF(left + f, top + f, right - f, bottom - f);

        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.colorMainOrange));
        mPaint.setAlpha(100);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(strokeWidth);
    }
}
