/*
 * A PDFTron PDFViewCtrl that turns on image smoothing in both constructors. Its static initializer
 * sets up PDFNet with the application context when the class is first loaded. A PDFNetException
 * becomes an IllegalStateException, which makes loading the class fail.
 */
package com.rentaria.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.rentaria.fiberizer.Application;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFNet;
import pdftron.PDF.PDFViewCtrl;

public class PdfView extends PDFViewCtrl {

    static {
        try {
            PDFNet.initialize(Application.current());
        } catch (PDFNetException e) {
            throw new IllegalStateException("Can't initialize PDF rendering controls", e);
        }
    }

    private void init() {
        // Both inflation constructors call this after super, so every instance gets smoothing.
        this.setImageSmoothing(true);
    }

    public PdfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PdfView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
