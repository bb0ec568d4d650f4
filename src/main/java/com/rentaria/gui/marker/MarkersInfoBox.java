/*
 * A table of name/value text rows shows measurements for markers, turning relative marker
 * coordinates into length and level through the range of the current SorHandle. Subclasses add
 * rows and then fill the value column by row index from their listener callback. Text color and
 * size come from the layout attributes.
 */
package com.rentaria.gui.marker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rentaria.fiberizer.R;
import com.rentaria.sor.SorHandle;
import com.rentaria.sor.StringFormatter;

abstract public class MarkersInfoBox extends TableLayout implements MarkerLayer.OnMarkerPositionChangedListener {

    /**
     * White and 10 sp unless the layout sets android:color and android:textSize.
     */
    private int color = Color.WHITE;
    private float textSize = 10.0f;

    private SorHandleHolder sorHandleHolder;
    private StringFormatter stringFormatter;

    public MarkersInfoBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MarkerInfoBox);
        color = a.getColor(R.styleable.MarkerInfoBox_android_color, color);
        // The fallback is converted from sp to pixels so that it and the attribute are both in
        // pixels, matching the COMPLEX_UNIT_PX used in addRow.
        textSize = a.getDimension(R.styleable.MarkerInfoBox_android_textSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));

        a.recycle();
    }

    public void setStringFormatter(StringFormatter stringFormatter) {
        this.stringFormatter = stringFormatter;
    }

    public void setSorHandle(SorHandle sorHandle) {
        // A null handle clears the holder, which makes markerToKm and markerToDb return 0.
        sorHandleHolder = sorHandle != null ? new SorHandleHolder(sorHandle) : null;
    }

    public SorHandle getSorHandle() {
        return sorHandleHolder != null ? sorHandleHolder.sorHandle : null;
    }

    public StringFormatter getStringFormatter() {
        return stringFormatter;
    }

    /**
     * Appends a row at the next index; column 0 holds the name and column 1 an empty value that
     * setRowValueText fills later.
     */
    public void addRow(String name) {
        Context context = getContext();
        TableRow tr = new TableRow(context);
        TextView nameTV = new TextView(context);
        nameTV.setPadding(5, 0, 5, 0);

        nameTV.setText(name);
        nameTV.setTextColor(color);
        nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tr.addView(nameTV);

        TextView valueTV = new TextView(context);
        valueTV.setPadding(5, 0, 5, 0);

        valueTV.setTextColor(color);
        valueTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        tr.addView(valueTV);

        addView(tr, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * row is the position in the order addRow was called, starting at 0.
     */
    public void setRowValueText(int row, String value) {
        TableRow tr = (TableRow) getChildAt(row);
        TextView valueTV = (TextView) tr.getChildAt(1);
        valueTV.setText(value);
    }

    public void setRowName(int row, String name) {
        TableRow tr = (TableRow) getChildAt(row);
        TextView nameTV = (TextView) tr.getChildAt(0);
        nameTV.setText(name);
    }

    protected double markerToKm(Marker marker) {
        if (sorHandleHolder == null) {
            return 0;
        }
        // A linear map of x over the length range: with min 0, max 10 and x 0.25 the result is
        // 2.5.
        return sorHandleHolder.getMinLength() + sorHandleHolder.getLength() * marker.getX();
    }

    protected double markerToDb(Marker marker) {
        if (sorHandleHolder == null) {
            return 0;
        }
        // y is inverted, so y 0 gives the maximum level; with min -5, max 35 and y 0.25 the result
        // is -5 + 40 * 0.75 = 25.
        return sorHandleHolder.getMinLevel() + sorHandleHolder.getLevel() * (1 - marker.getY());
    }
}
