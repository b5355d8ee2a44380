/*
 * Custom view that paints ten gray rectangles spread around its centre, each at the same tilt.
 * onSizeChanged derives the rectangle size from the view width and builds the one RectF that
 * onDraw reuses for every blade, so a size pass has to happen before the first draw.
 */
package com.torretec.streak.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sedigital.selogutil.SELogUtil;

public class ShutterButton extends View {

    SELogUtil log = new SELogUtil(ShutterButton.class);

    private Paint mRectPaint;

    private float mRectW;
    private float mRectY;

    private int mWidth;
    private int mHeight;

    private RectF mRect;

    public ShutterButton(Context context) {
        super(context);
        setup();
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup(){

        mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setColor(Color.GRAY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        // For a view 300 pixels wide, mRectW is 100 and mRectY is 100 × 0.65 × 0.5 = 32.5, so the
        // rectangle is 100 across and 65 high, with its right edge on the local origin.
        mRectW = mWidth /3f;
        mRectY = mRectW * 0.65f * 0.5f;
        mRect = new RectF(-mRectW, mRectY, 0, -mRectY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the shutter blades as rectangles spread evenly around the centre
        canvas.translate(mWidth * 0.5f, mHeight * 0.5f);
        int count = 10;

        for(int i = 0; i < count; i++){
            canvas.save(Canvas.MATRIX_SAVE_FLAG);

            canvas.translate(-mRectW, -mRectY);
            float rotation = 60;
            canvas.rotate(rotation);
            canvas.drawRect(mRect, mRectPaint);
            canvas.restore();

            // Only this rotation outlasts restore, so it adds up and blade i is drawn at i × 36
            // degrees.
            canvas.rotate(360f/count);
        }
    }
}
