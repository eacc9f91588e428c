/*
 * SeekBar that draws a thin red rectangle at each bookmark's position on top of the normal bar.
 * The bookmark set is held by reference, and each onDraw scales positions against getMax across
 * the padded track width.
 */
package com.zenveno.dictation.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zenveno.dictation.model.Bookmark;

import java.util.Set;

/**
 * The position slider of a dictation, with a small mark at each bookmark. Bookmark positions are
 * in the same units as the progress, so a mark sits where the thumb would be at that progress.
 */
public class DictationSeekBar extends SeekBar {

    /**
     * Held by reference; null means no marks.
     */
    private Set<Bookmark> bookmarks;
    /**
     * Set up once by init, so drawing allocates no paint.
     */
    private final Paint bookmarkPaint = new Paint();

    public DictationSeekBar(Context context) {
        super(context);
        // Every constructor calls init, so the marks are red and filled however the view is
        // created.
        init();
    }

    public DictationSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DictationSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        bookmarkPaint.setColor(Color.RED);
        bookmarkPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The set is kept, not copied, so bookmarks added to it later show on the next redraw.
     */
    public void setBookmarks(Set<Bookmark> bookmarks) {
        this.bookmarks = bookmarks;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No marks without bookmarks, and none for max 0, since the scaling below divides by max.
        if (bookmarks == null || getMax() <= 0) {
            return;
        }
        // Sizes are in dp: each mark is 2 dp wide and 12 dp tall, for example 3 by 18 pixels at
        // density 1.5.
        float density = getResources().getDisplayMetrics().density;
        float halfWidth = 1f * density;
        float halfHeight = 6f * density;
        int left = getPaddingLeft();
        // The track is the view's width minus horizontal padding. For example, width 400 with 20
        // padding on each side gives 360.
        int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float centerY = getHeight() / 2f;
        for (Bookmark bookmark : bookmarks) {
            // Linear mapping: position 250 of max 1000 on that track gives 20 + 360*0.25 = 110.
            float x = left + trackWidth * ((float) bookmark.getPosition() / (float) getMax());
            canvas.drawRect(x - halfWidth, centerY - halfHeight, x + halfWidth, centerY + halfHeight, bookmarkPaint);
        }
    }
}
