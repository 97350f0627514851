package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The proxy card that is saved as an image: a message on top, the proxy's QR code in the middle
 * and its address below, dark on white. The proxy screen lays it out off screen and draws it into
 * a bitmap.
 */
public class ProxyView extends View {

    @Nullable
    private Bitmap qrCode;
    @Nullable
    private String address;
    @Nullable
    private String message;
    private final Paint textPaint;
    private final RectF qrRect = new RectF();

    public ProxyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void updateProxy(@Nullable Bitmap qrCode, @Nullable String address, @Nullable String message) {

        this.qrCode = qrCode;
        this.address = address;
        this.message = message;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.WHITE);

        // The QR code takes 60% of the width, centred. Example: 1080 x 2400 gives a 648 px square
        // from y = 876 to y = 1524, with the texts 54 px tall.
        float qrSize = 0.6f * getWidth();
        float left = 0.5f * (getWidth() - qrSize);
        float top = 0.5f * (getHeight() - qrSize);
        qrRect.set(left, top, left + qrSize, top + qrSize);
        textPaint.setTextSize(0.05f * getWidth());

        if (qrCode != null) {
            canvas.drawBitmap(qrCode, null, qrRect, null);
        }
        if (message != null) {
            canvas.drawText(message, 0.5f * getWidth(), top - textPaint.getTextSize(), textPaint);
        }
        if (address != null) {
            canvas.drawText(address, 0.5f * getWidth(), qrRect.bottom + 2.0f * textPaint.getTextSize(), textPaint);
        }
    }
}
