/*
 * Stand-in for the CustomGauge view library, which no registry here serves: a plain arc gauge with
 * only the members the app calls. It draws the stroke arc and, over it, the value's share of it;
 * the value runs from 0 to 1000.
 */
package pl.pawelkleczkowski.customgauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class CustomGauge extends View {
    private static final int END_VALUE = 1000;
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value;
    private int strokeColor;
    private int pointStartColor;
    private int pointEndColor;

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(END_VALUE, value));
        invalidate();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setPointStartColor(int pointStartColor) {
        this.pointStartColor = pointStartColor;
        invalidate();
    }

    public void setPointEndColor(int pointEndColor) {
        this.pointEndColor = pointEndColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float strokeWidth = Math.min(getWidth(), getHeight()) / 10f;
        float inset = strokeWidth / 2;
        RectF oval = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setStrokeWidth(strokeWidth);

        paint.setShader(null);
        paint.setColor(strokeColor);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);

        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, pointStartColor, pointEndColor, Shader.TileMode.CLAMP));
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * value / END_VALUE, false, paint);
    }
}
