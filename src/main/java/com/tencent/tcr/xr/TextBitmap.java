/*
 * Draws multi-line text onto a fixed 1280x720 ARGB_8888 bitmap and returns its pixels in a direct
 * ByteBuffer that reads from position zero. Each newline-separated line is centered horizontally.
 * The first line's box is centered vertically on the canvas middle, and each later line moves down
 * by 1.2 times the previous line's height. The buffer is also kept in a static field that each
 * call replaces.
 */
package com.tencent.tcr.xr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TextBitmap {
    private static ByteBuffer bitmapBuffer;

    public static ByteBuffer getByteBuffer(String content) {
        // A null or empty string returns null before any bitmap is allocated.
        if (TextUtils.isEmpty(content))
            return null;

        int width = 1280, height = 720;
        float textSize = 40f;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Rect canvasRect = new Rect();
        // On a fresh canvas the clip bounds are the whole bitmap, 0,0,1280,720. canvasRect is then
        // reused for each line's text bounds, which is why the canvas width is saved in textX
        // first.
        canvas.getClipBounds(canvasRect);

        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);

        String split = "\n";// 换行符
        float alignParam = canvasRect.height() / 2f;
        // 固定文字高度和矩形高度之间的行间距，设置为0.2
        double spacingMult = 1.2; // 行间距系数
        float textX = canvasRect.width();
        String[] lines = content.split(split);
        for (String line : lines) {
            textPaint.getTextBounds(line, 0, line.length(), canvasRect);
            // The text bounds are relative to the drawing origin, so subtracting left centers the
            // ink itself. Example: a width of 200 and left of 2 give x = 640 - 100 - 2 = 538.
            float textDrawX = textX / 2 - canvasRect.width() / 2f - canvasRect.left;
            // Taking the baseline as half the height plus alignParam minus bottom puts the line's
            // ink box centered on alignParam. For the first line that center is y = 360.
            float textDrawY = canvasRect.height() / 2f + alignParam - canvasRect.bottom;
            canvas.drawText(line, textDrawX, textDrawY, textPaint);
            // Each following line's center moves down by 1.2 times this line's height. Lines that
            // fall past the bottom edge are clipped.
            alignParam += canvasRect.height() * spacingMult;
        }

        // ARGB_8888 uses 4 bytes per pixel, so this allocates 1280 × 720 × 4 = 3,686,400 bytes.
        bitmapBuffer = ByteBuffer.allocateDirect(bitmap.getHeight()*bitmap.getWidth()*4);
        // Copying advances the buffer's position. The flip after it sets the limit to the bytes
        // written and resets the position to 0, so the caller can read from the start.
        bitmap.copyPixelsToBuffer(bitmapBuffer);
        ((Buffer) bitmapBuffer).flip();

        return bitmapBuffer;
    }
}
