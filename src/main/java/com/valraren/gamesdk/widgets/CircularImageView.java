/*
 * Draws the image clipped to a circle centred in the padded area. Paint, matrix and path are
 * fields reused on every draw, while the shader is rebuilt on each draw, so a new bitmap needs no
 * extra call.
 */
package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image inside the largest circle that fits its content area. A
 * bitmap is scaled to fill the circle (centre crop); any other drawable is drawn as usual and
 * clipped to the circle.
 */
public class CircularImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Path path = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius comes from the shorter side. A 200×120 content area gives a radius of 60,
        // with the centre at the left padding plus 100 and the top padding plus 60.
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        Drawable drawable = getDrawable();
        // A view with no size yet, or with no drawable, gets nothing drawn here.
        if (radius <= 0 || drawable == null) {
            return;
        }
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            // Scaling the bitmap's shorter side to the diameter makes it cover the circle. A
            // 400×300 bitmap in a circle of radius 60 scales by 0.4 to 160×120.
            float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
            matrix.setScale(scale, scale);
            // Moves the scaled bitmap so its centre sits on the circle's centre; in the example it
            // is shifted to cx − 80. drawCircle cuts off the overflow on the longer side.
            matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, paint);
        } else {
            path.reset();
            path.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(path);
            // Non-bitmap drawables, and bitmaps with no pixels, are drawn by ImageView under a
            // circular clip, so its scale type still applies. save and restore keep that clip from
            // affecting later drawing.
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
