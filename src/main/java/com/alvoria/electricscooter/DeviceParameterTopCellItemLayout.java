/*
 * Compound view for one cell of the device-parameter top row. It inflates its own title and value
 * text views and draws a white frame over its children. The adapter fills it through setTitleText
 * and setValueText. onSizeChanged records the size that dispatchDraw uses for the frame, so the
 * frame is empty until the first layout.
 */
package com.alvoria.electricscooter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

public class DeviceParameterTopCellItemLayout extends ConstraintLayout {

    private TextView titleTextView;
    private TextView valueTextView;
    private Paint framePaint;
    private int viewWidth;
    private int viewHeight;

    public DeviceParameterTopCellItemLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this as root attaches the layout's children directly to this
        // ConstraintLayout, so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.device_parameter_top_cell_item, this);

        titleTextView = findViewById(R.id.device_parameter_top_cell_item_title);
        valueTextView = findViewById(R.id.device_parameter_top_cell_item_value);

        initPaint();
    }

    /**
     * White, 2-pixel, outline-only paint; the stroke is centered on the rectangle's edges, so half
     * of its width lies on the view's outer border.
     */
    private void initPaint() {
        framePaint = new Paint();
        framePaint.setColor(getResources().getColor(R.color.colorWhite));
        framePaint.setStrokeWidth(2.0f);
        framePaint.setStyle(Paint.Style.STROKE);
    }

    public void setTitleText(String text){
        titleTextView.setText(text);
    }

    public void setValueText(String text){
        valueTextView.setText(text);
    }

    @Override
    public void dispatchDraw(Canvas canvas){
        super.dispatchDraw(canvas);
        // Drawn after super.dispatchDraw, so the frame sits on top of the child views. Before the
        // first size change both sizes are 0 and nothing is drawn.
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, framePaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }
}
