// Stands in for the PDF viewer library (a renderer no registry serves): nothing native to load.
package soldebex.PDF;

import android.content.Context;

import soldebex.Common.PDFNetException;

public class PDFNet {

    public static void initialize(Context context) throws PDFNetException {
    }
}
