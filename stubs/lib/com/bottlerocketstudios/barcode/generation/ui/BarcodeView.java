// Stand-in for the Bottle Rocket barcode library (com.bottlerocketstudios.barcode), which no
// registry serves here: a view that draws its text as a Code 128 barcode. The text is encoded
// with ZXing (com.google.zxing:core, Code128Writer) into a bitmap of black and white bars the
// width of the view, which is drawn filling the view; empty text draws nothing.
package com.bottlerocketstudios.barcode.generation.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

public class BarcodeView extends View {

    private final Paint paint = new Paint();
    private String barcodeText;
    private Bitmap barcode;

    public BarcodeView(Context context) {
        this(context, null);
    }

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setFilterBitmap(false);
    }

    public void setBarcodeText(String text) {
        barcodeText = text;
        barcode = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barcode = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (barcodeText == null || barcodeText.isEmpty() || width <= 0 || height <= 0) {
            return;
        }
        if (barcode == null) {
            barcode = encode(barcodeText, width, height);
            if (barcode == null) {
                return;
            }
        }
        canvas.drawBitmap(barcode, null, new Rect(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + width, getPaddingTop() + height), paint);
    }

    private static Bitmap encode(String text, int width, int height) {
        BitMatrix matrix;
        try {
            matrix = new Code128Writer().encode(text, BarcodeFormat.CODE_128, width, 1);
        } catch (WriterException | IllegalArgumentException e) {
            Log.w("BarcodeView", "cannot encode " + text, e);
            return null;
        }
        int[] row = new int[matrix.getWidth()];
        for (int x = 0; x < row.length; x++) {
            row[x] = matrix.get(x, 0) ? Color.BLACK : Color.WHITE;
        }
        Bitmap bitmap = Bitmap.createBitmap(row.length, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            bitmap.setPixels(row, 0, row.length, 0, y, row.length, 1);
        }
        return bitmap;
    }
}
