// Stands in for the PDF viewer library (a renderer no registry serves): nothing native to load.
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

    public static void initialize(Context context) throws PDFNetException {
    }
}
