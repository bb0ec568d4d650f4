// Stands in for the PDF viewer library (a renderer no registry serves): reads a document and counts its pages.
package pdftron.PDF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pdftron.Common.PDFNetException;

public class PDFDoc {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final int pageCount;

    public PDFDoc(InputStream stream) throws PDFNetException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        String text = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new PDFNetException("Not a PDF document");
        }
        int count = 0;
        // Counts raw /Type /Page markers in the bytes, where the real library reads the document's
        // page tree.
        Matcher matcher = PAGE_OBJECT.matcher(text);
        while (matcher.find()) {
            count++;
        }
        pageCount = count;
    }

    public int getPageCount() {
        return pageCount;
    }
}
