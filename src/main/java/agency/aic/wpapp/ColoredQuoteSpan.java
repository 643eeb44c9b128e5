package agency.aic.wpapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

/**
 * A quote span that fills its lines with a background colour and draws a vertical line in the
 * leading margin, in place of the thin grey bar of QuoteSpan.
 */
class ColoredQuoteSpan implements LeadingMarginSpan, LineBackgroundSpan {
    /**
     * Width of the line and gap between the line and the text, in pixels.
     */
    private static final int STRIPE_WIDTH = 10;
    private static final int GAP_WIDTH = 20;

    private final int backgroundColor;
    private final int lineColor;

    public ColoredQuoteSpan(int backgroundColor, int lineColor) {
        this.backgroundColor = backgroundColor;
        this.lineColor = lineColor;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return STRIPE_WIDTH + GAP_WIDTH;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        Paint.Style style = p.getStyle();
        int color = p.getColor();

        p.setStyle(Paint.Style.FILL);
        p.setColor(lineColor);
        c.drawRect(x, top, x + dir * STRIPE_WIDTH, bottom, p);

        p.setStyle(style);
        p.setColor(color);
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline, int bottom,
                               CharSequence text, int start, int end, int lnum) {
        int color = p.getColor();

        p.setColor(backgroundColor);
        c.drawRect(left, top, right, bottom, p);

        p.setColor(color);
    }
}
