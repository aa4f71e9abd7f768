/*
 * Draws a frame of four solid bands along the edges of a LinearLayout, on top of its normal
 * content. The bands are filled with one horizontal gradient from startColor at the left to
 * endColor at the right. The colours come from app resources, and the band width defaults to 7
 * pixels.
 */
package overlay;

import com.garrobex.hub.R;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.LinearLayout;

class GradientEdgeView extends LinearLayout
{
    private int edgeWidth;
    private int endColor;
    private int startColor;
    private boolean drawEdges = true;

    public GradientEdgeView(Context context) { this(context, null); }

    public GradientEdgeView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        startColor = getResources().getColor(R.color.color_primary);
        endColor = getResources().getColor(R.color.color_accent);

        edgeWidth = 7;
    }

    /**
     * These setters do not invalidate the view, so new values show on the next draw.
     */
    public void setEdgeWidth(int edgeWidth) { this.edgeWidth = edgeWidth; }

    public void setColors(int startColor, int endColor)
    {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if(drawEdges){
            final int w = getMeasuredWidth();
            final int h = getMeasuredHeight();

            Paint paint = new Paint();

            // The gradient spans the full width, so the top and bottom bands fade across, while
            // the left band stays near startColor and the right band near endColor.
            final LinearGradient linearGradient = new LinearGradient(0, 0, w, 0, startColor, endColor, Shader.TileMode.MIRROR);
            paint.setShader(linearGradient);

            Rect r = new Rect();
            // With w=100, h=50 and width 7, the bands are: left x 0..7, top y 0..7, right x
            // 93..100 and bottom y 43..50; the corners are painted twice.
            r.set(0, 0, edgeWidth, h);
            canvas.drawRect(r, paint);

            r.set(0, 0, w, edgeWidth);
            canvas.drawRect(r, paint);

            r.set(w - edgeWidth, 0, w, h);
            canvas.drawRect(r, paint);

            r.set(0, h - edgeWidth, w, h);
            canvas.drawRect(r, paint);
        }
    }
}
