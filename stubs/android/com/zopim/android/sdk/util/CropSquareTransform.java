// Stand-in for the Zopim chat SDK's CropSquareTransform: a Picasso transformation that cuts the
// centred square out of an image and rounds its corners by the given radius in pixels.
package com.zopim.android.sdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropSquareTransform implements Transformation {
    private final int radius;

    public CropSquareTransform(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
        if (square != source) {
            source.recycle();
        }
        if (radius <= 0) {
            return square;
        }
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        square.recycle();
        return rounded;
    }

    @Override
    public String key() {
        return "CropSquareTransform(radius=" + radius + ")";
    }
}
