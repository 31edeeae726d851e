/*
 * Stand-in for the wheel widget of the "boopathy.wheel.view" library, which no registry serves:
 * a plain View whose value, between -0.5 and 0.5, is moved by dragging it sideways.
 */
package boopathy.wheel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Wheel extends View {
    public interface OnScrollListener {
        void onScrollStarted(Wheel view, float value, int roundValue);
        void onScroll(Wheel view, float value, int roundValue);
        void onScrollFinished(Wheel view, float value, int roundValue);
    }

    private static final float MIN = -0.5f, MAX = 0.5f;
    private final Paint paint = new Paint();
    private OnScrollListener listener;
    private float value;
    private float lastX;

    public Wheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    public void setValue(float value, boolean animate) {
        this.value = Math.max(MIN, Math.min(MAX, value));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (listener != null) listener.onScrollStarted(this, value, Math.round(value));
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(value + (event.getX() - lastX) / Math.max(1, getWidth()), false);
                lastX = event.getX();
                if (listener != null) listener.onScroll(this, value, Math.round(value));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onScrollFinished(this, value, Math.round(value));
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.YELLOW);
        float x = (value - MIN) / (MAX - MIN) * getWidth();
        canvas.drawRect(x - 8, 0, x + 8, getHeight(), paint);
    }
}
