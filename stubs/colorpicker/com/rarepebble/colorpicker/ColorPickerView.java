// Stands in for the rarepebble colour picker view: a hue (across) by brightness (down) field;
// touching it picks the colour under the finger and tells the observers.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * Has none of the real picker's alpha, hex or preview options.
 */
public class ColorPickerView extends View {
    public interface ColorObserver {
        void updateColor(ColorPickerView view);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final List<ColorObserver> observers = new ArrayList<>();
    private final Paint huePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private int color = Color.WHITE;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void addColorObserver(ColorObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        shadePaint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = Math.min(Math.max(event.getX() / Math.max(getWidth(), 1), 0f), 1f);
        float y = Math.min(Math.max(event.getY() / Math.max(getHeight(), 1), 0f), 1f);
        // Saturation is fixed at 1 and alpha at opaque, so only hue and brightness can be picked;
        // the real picker also has saturation and alpha controls.
        color = Color.HSVToColor(new float[] {360f * x, 1f, 1f - y});
        invalidate();
        for (ColorObserver observer : observers) {
            observer.updateColor(this);
        }
        return true;
    }
}
