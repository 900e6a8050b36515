/*
 * Replacement of the receipt-drawing library com.github.danielfelgar.drawreceiptlib (not served
 * here). Own code written from the app's callers (utils/FileHelper.kt), with only the members they
 * use: items are stacked from top to bottom on a white bitmap of the given width, whose height is
 * the sum of the items' heights. A text added with newLine false shares its line with the next text.
 */
package com.github.danielfelgar.drawreceiptlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class ReceiptBuilder {

    private final int width;
    private final List<List<Item>> lines = new ArrayList<>();
    private List<Item> openLine = null;

    private int margin = 0;
    private int color = Color.BLACK;
    private float textSize = 12f;
    private Paint.Align align = Paint.Align.LEFT;
    private Typeface typeface = Typeface.DEFAULT;

    public ReceiptBuilder(int width) {
        this.width = width;
    }

    public ReceiptBuilder setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public ReceiptBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public ReceiptBuilder setAlign(Paint.Align align) {
        this.align = align;
        return this;
    }

    public ReceiptBuilder setDefaultTypeface() {
        this.typeface = Typeface.DEFAULT;
        return this;
    }

    public ReceiptBuilder setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    public ReceiptBuilder addText(String text) {
        return addText(text, true);
    }

    public ReceiptBuilder addText(String text, boolean newLine) {
        Item item = new Item();
        item.text = text == null ? "" : text;
        item.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        item.paint.setColor(color);
        item.paint.setTextSize(textSize);
        item.paint.setTextAlign(align);
        item.paint.setTypeface(typeface);
        item.align = align;
        if (openLine == null) {
            openLine = new ArrayList<>();
            lines.add(openLine);
        }
        openLine.add(item);
        if (newLine) {
            openLine = null;
        }
        return this;
    }

    public ReceiptBuilder addImage(Bitmap image) {
        Item item = new Item();
        item.image = image;
        item.align = align;
        addBlock(item);
        return this;
    }

    public ReceiptBuilder addBlankSpace(int height) {
        Item item = new Item();
        item.space = height;
        addBlock(item);
        return this;
    }

    public Bitmap build() {
        int height = 0;
        for (List<Item> line : lines) {
            height += lineHeight(line);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        int top = 0;
        for (List<Item> line : lines) {
            float ascent = 0;
            for (Item item : line) {
                if (item.text != null) {
                    ascent = Math.max(ascent, -item.paint.getFontMetrics().ascent);
                }
            }
            for (Item item : line) {
                if (item.text != null) {
                    canvas.drawText(item.text, textX(item.align), top + ascent, item.paint);
                } else if (item.image != null) {
                    canvas.drawBitmap(item.image, imageX(item.align, item.image.getWidth()), top, null);
                }
            }
            top += lineHeight(line);
        }
        return bitmap;
    }

    /** Images and blank spaces end any open text line and take a line of their own. */
    private void addBlock(Item item) {
        openLine = null;
        List<Item> line = new ArrayList<>();
        line.add(item);
        lines.add(line);
    }

    private int lineHeight(List<Item> line) {
        float ascent = 0;
        float descent = 0;
        int height = 0;
        for (Item item : line) {
            if (item.text != null) {
                Paint.FontMetrics metrics = item.paint.getFontMetrics();
                ascent = Math.max(ascent, -metrics.ascent);
                descent = Math.max(descent, metrics.descent);
            } else if (item.image != null) {
                height = item.image.getHeight();
            } else {
                height = item.space;
            }
        }
        return Math.max(height, (int) Math.ceil(ascent + descent));
    }

    private float textX(Paint.Align align) {
        if (align == Paint.Align.CENTER) {
            return width / 2f;
        }
        if (align == Paint.Align.RIGHT) {
            return width - margin;
        }
        return margin;
    }

    private float imageX(Paint.Align align, int imageWidth) {
        if (align == Paint.Align.CENTER) {
            return (width - imageWidth) / 2f;
        }
        if (align == Paint.Align.RIGHT) {
            return width - margin - imageWidth;
        }
        return margin;
    }

    private static class Item {
        String text;
        Paint paint;
        Bitmap image;
        int space;
        Paint.Align align;
    }
}
