// Stands in for the PDF viewer library (a renderer no registry serves): its checked exception.
package pdftron.Common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }
}
