/*
 * Draws a grid of equal square cells, one per entry of a boolean array, filled when true and in
 * the empty colour when false. onMeasure fits as many whole columns as the width allows, derives
 * the rows from the piece count and centres the grid with a horizontal offset. onDraw reads those
 * values, so nothing is drawn until measuring has run. setPieces stores the array and then asks
 * for either a redraw or a relayout.
 */
package tormelin.torrdroid.details;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import tormelin.torrdroid.AppUtils;
import tormelin.torrdroid.R;

import androidx.core.content.ContextCompat;

public class PiecesView extends View {

    public boolean[] pieces;
    public int pieceCount = 0;
    public Paint emptyPaint, filledPaint;
    public int cellSize;
    public int inset;
    public int columns = 0;
    public int rows = 0;
    public int pitch;
    public int offset = 0;

    public PiecesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inset = AppUtils.dpToPx(getContext(), 1.0F);
        cellSize = AppUtils.dpToPx(getContext(), 20.0F);
        pitch = cellSize + inset;
        emptyPaint = new Paint();
        emptyPaint.setColor(ContextCompat.getColor(getContext(), R.color.spinnerGrey));
        filledPaint = new Paint();
        filledPaint.setColor(ContextCompat.getColor(getContext(), R.color.pieceHighlight));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(pieces==null) return;

        int pieceNumber = 0;
        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < columns; x++) {
                if(pieceNumber >= pieces.length)
                    break;
                Paint pieceColour = pieces[pieceNumber] ? filledPaint : emptyPaint;
                int left = x * pitch + inset + offset;
                int top = y * pitch + inset;
                // Each cell spans from left+inset to left+pitch-inset, so it is pitch-2*inset
                // wide; with cellSize 20, inset 1 (pitch 21) and offset 8, cell 0 covers 10 to 29
                // and cell 1 starts at 31.
                int right = left + pitch - (2 * inset) + inset;
                int bottom = top + pitch - (2 * inset) + inset;

                canvas.drawRect(left + inset, top + inset, right, bottom, pieceColour);
                ++pieceNumber;
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Example: width 100 and pitch 21 give 4 columns and an offset of (100-84)/2 = 8, and 10
        // pieces then need 3 rows.
        columns = width / pitch;
        rows = columns > 0 ? (int) Math.ceil((float) pieceCount / columns) : 0;

        int contractedWidth = pitch * columns;
        offset = (width - contractedWidth) / 2;

        int height = rows * pitch;
        // The view is never shorter than it is wide, so 3 rows of 21 in a width of 100 still
        // measure 100 tall.
        height = Math.max(width, height);

        setMeasuredDimension(width, height);
    }

    public void setPieces(boolean[] pieces) {
        if(pieces==null) return;
        int oldSize = this.pieces != null ? this.pieces.length : 0;
        pieceCount = pieces.length;
        this.pieces = pieces;
        // The same length keeps rows valid, so a redraw is enough; a new length needs onMeasure to
        // recompute rows.
        if (oldSize == pieces.length)
            invalidate();
        else
            requestLayout();
    }
}
