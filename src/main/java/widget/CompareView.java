package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

/**
 * Then-and-now slider: the base image fills the view and the overlay image covers the part right
 * of the divider. Both are scaled alike to cover the view, centred.
 */
public class CompareView extends View {

    private Bitmap baseBitmap;
    private Bitmap overlayBitmap;
    /** Divider position as a fraction of the width, 0 (all overlay) to 1 (all base). */
    private float overlayRegion = 0.5f;
    private final Matrix matrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dividerPaint = new Paint();

    public CompareView(Context context) {
        super(context);
        dividerPaint.setColor(Color.WHITE);
        dividerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBaseBitmap(Bitmap bitmap) {
        baseBitmap = bitmap;
        invalidate();
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlayBitmap = bitmap;
        invalidate();
    }

    public void setOverlayRegion(float fraction) {
        overlayRegion = Math.max(0f, Math.min(1f, fraction));
        invalidate();
    }

    /** Drops the bitmaps; they belong to the image loader, so they are not recycled here. */
    public void release() {
        baseBitmap = null;
        overlayBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (baseBitmap != null) {
            drawCovering(canvas, baseBitmap, width, height);
        }
        float dividerX = overlayRegion * width;
        if (overlayBitmap != null) {
            canvas.save();
            canvas.clipRect(dividerX, 0, width, height);
            drawCovering(canvas, overlayBitmap, width, height);
            canvas.restore();
            canvas.drawLine(dividerX, 0, dividerX, height, dividerPaint);
        }
    }

    private void drawCovering(Canvas canvas, Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2f, (height - bitmap.getHeight() * scale) / 2f);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
    }
}
