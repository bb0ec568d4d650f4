// Stands in for the PDF viewer library (a renderer no registry serves): a View that shows which document it holds.
package pdftron.PDF;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PDFViewCtrl extends View {

    /** The match that FindTextProc's callback names; nothing here makes one. */
    public static class Selection {
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PDFDoc doc;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PDFViewCtrl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24);
    }

    public void setImageSmoothing(boolean smoothing) {
        textPaint.setAntiAlias(smoothing);
    }

    public void setDoc(PDFDoc doc) {
        this.doc = doc;
        setContentDescription(getText());
        invalidate();
    }

    private String getText() {
        return doc == null ? "No PDF document" : "PDF document: " + doc.getPageCount() + " pages";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        canvas.drawText(getText(), 20, 40, textPaint);
    }
}
