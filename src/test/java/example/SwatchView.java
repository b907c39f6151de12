package example;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.cmcm.gl.view.GLView;

/**
 * The caller's view in the example layouts: fills its bounds with one colour.
 */
public class SwatchView extends GLView {
    private final Paint paint = new Paint();

    public SwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF3366CC);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
