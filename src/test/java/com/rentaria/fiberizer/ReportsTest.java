/*
 * Robolectric tests of trace reports, built on the three sample traces at the root of the
 * preferred local service. TraceReporter's PDFs are checked by text searches for pages, page size
 * and plot images. The input panel is driven by broadcasts until a brief report lands in the data
 * folder and opens in ReportActivity. A full report of an edited trace is decoded to check its
 * cells.
 */
package com.rentaria.fiberizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rentaria.fiberizer.activities.FilesystemViewModelFactory;
import com.rentaria.fiberizer.activities.handheld.ReportActivity;
import com.rentaria.fiberizer.document.ReportDocument;
import com.rentaria.fiberizer.document.SorDocument;
import com.rentaria.fiberizer.viewmodels.ReportInputPanelViewModel;
import com.rentaria.fiberizer.viewmodels.ReportsScreenFilesystemViewModel;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.gui.PdfView;
import com.rentaria.report.ReportException;
import com.rentaria.report.TraceReporter;
import com.rentaria.sor.SorInfo;
import com.rentaria.utils.common.StreamUtils;
import com.rentaria.utils.observer.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private final ServicesContainer services = Application.current().getServicesContainer();

    @Test
    public void briefIsPortraitFullIsLandscapeWithASectionPerTraceAndBrokenSorIsRefused() throws Exception {
        List<Node> samples = samples();
        List<TraceReporter.ReportEntry> entries = Arrays.asList(entry(samples.get(0)), entry(samples.get(1)));

        // Sizes are A4 in points, 595.276 by 841.89: the brief report of two traces is one
        // portrait page, the full one is two landscape pages, and each has two plot images.
        assertPdf(new TraceReporter().generateBriefReport(entries), 1, "595.276 841.89", 2);
        assertPdf(new TraceReporter().generateFullReport(entries), 2, "841.89 595.276", 2);
        try {
            // Cut to its first 200 bytes, the trace no longer parses, and generateFullReport has
            // to throw ReportException instead of returning a PDF.
            new TraceReporter().generateFullReport(Arrays.asList(
                    new TraceReporter.ReportEntry("broken", Arrays.copyOf(entries.get(0).data, 200))));
            fail("broken SOR data gave a report");
        } catch (ReportException expected) {
        }
    }

    @Test
    public void inputsAreAddedAndRemovedThenTheReportIsWrittenToTheLocalRootAndOpens() throws Exception {
        List<Node> samples = samples();
        UserInteractionBlocker blocker = new UserInteractionBlocker() {
            public void blockInteraction() {}
            public void unblockInteraction() {}
        };
        ReportInputPanelViewModel inputPanel = new ReportInputPanelViewModel(services,
                callback -> callback.onUserStringReceived("two traces"), blocker);
        ReportsScreenFilesystemViewModel browser = FilesystemViewModelFactory.makeReportsScreenFilesystemViewModel(
                Application.current(), blocker, services);
        shadowOf(Looper.getMainLooper()).idle();
        for (Node sample : samples)
            BroadcastCommands.ReportItemAddingRequested.send(this, sample.getLocator().toStringWithIds());
        // The first sample is sent a second time, and the count stays at three, so a repeated item
        // is not added again.
        BroadcastCommands.ReportItemAddingRequested.send(this, samples.get(0).getLocator().toStringWithIds());
        assertEquals(samples.size(), inputPanel.InputItems.size());
        // Removing the third item leaves two, and the browser's node list has two entries as well.
        inputPanel.RemoveInputItem.Invoke(null, inputPanel.InputItems.get(2)); // the browser shows the data sources
        assertEquals(2, inputPanel.InputItems.size());
        assertEquals(2, browser.Nodes.size());

        final List<String> shown = new ArrayList<String>();
        // Records the Url of each ShowNodeForUrl broadcast; one arrives when the generated report
        // is ready to be shown.
        Subscription subscription = BroadcastCommands.ShowNodeForUrl.subscribe(
                (name, sender, data) -> shown.add(data.getString("Url")));
        inputPanel.GenerateBriefReport.Invoke(null);
        Ui.settle(() -> !shown.isEmpty());
        File report = new File(Application.current().getDataFolderPath(), "two traces.sor.pdf");
        assertEquals(1, shown.size());
        assertTrue(report.isFile());
        byte[] pdf = Files.readAllBytes(report.toPath());
        assertPdf(pdf, 1, "595.276 841.89", 2);

        // Opens the written PDF as the current document under the announced URL, which
        // ReportActivity then shows in exactly one PdfView.
        Application.current().getDocumentsList().setCurrentDocument(
                new ReportDocument(pdf, Locator.makeFromUrlWithIds(shown.get(0))));
        ReportActivity activity = Robolectric.setupActivity(ReportActivity.class);
        assertEquals(1, Ui.all(activity.getWindow().getDecorView(), PdfView.class).size());
        subscription.unsubscribe();
    }

    @Test
    public void aFullReportOfAnEditedTraceShowsItsTextAndNoSpliceReflectance() throws Exception {
        // Read as ISO-8859-1, one char per byte; "Access" and "Façade" are both six characters, so
        // the edited data keeps its length and every other byte, and the comment gets non-ASCII
        // text.
        String sor = new String(StreamUtils.readWholeStreamData(Application.current().getResources()
                .openRawResource(R.raw.sample1310_lowdr)), StandardCharsets.ISO_8859_1).replace("Access", "Fa\u00e7ade");
        SorDocument document = (SorDocument) new DocumentsFactory().makeDocument(sor.getBytes(StandardCharsets.ISO_8859_1),
                Locator.makeFromPath("com-rentaria-filesystem-local", "/data/trace.sor"), SorDocument.MIME_TYPE);
        SorInfo.setBackscatterCoefficient(document.getSorHandle(), -80.5); // as Info's editor does
        SorInfo.setEventDistanceAndMarkers(document.getSorHandle(), 3, 7.0, 8.6, 8.75, 8.8, 10.0); // the 8.702 km splice moved
        // The cells are the decoded text pieces, split at the "|" that text() puts after each
        // piece.
        List<String> cells = Arrays.asList(text(new TraceReporter().generateFullReport(
                Arrays.asList(new TraceReporter.ReportEntry("edited", document.serialize())))).split("\\|"));
        // A label cell is followed by its value, so the cell after Comment holds the edited
        // comment text.
        assertEquals("Fa\u00e7ade fibre", cells.get(cells.indexOf("Comment") + 1));
        assertEquals("8.7500", cells.get(cells.lastIndexOf("Splice") + 1));
        int splices = 0;
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).startsWith("Splice")) {
                // For each Splice row, the cell three after the label is its reflectance and must
                // be "-"; the failure message names the row by the cell after the label plus "
                // km".
                assertEquals(cells.get(i + 1) + " km", "-", cells.get(i + 3)); // its reflectance
                splices++;
            }
        }
        assertEquals(3, splices);
    }

    private List<Node> samples() throws Exception {
        // Collects the root's files whose names start with sample; the tests expect exactly three
        // of them, in the order getChildren gives.
        Provider local = services.getServiceForRole(ServicesContainer.ServiceRole.PreferredLocalService).getProvider();
        List<Node> samples = new ArrayList<Node>();
        for (Node node : local.getRoot().getChildren())
            if (node.isFile() && node.getName().name.startsWith("sample"))
                samples.add(node);
        assertEquals(3, samples.size());
        return samples;
    }

    private static TraceReporter.ReportEntry entry(Node node) throws Exception {
        return new TraceReporter.ReportEntry(node.getName().name, StreamUtils.readWholeStreamData(node.getContentsStream()));
    }

    private static void assertPdf(byte[] pdf, int pages, String mediaBox, int plots) {
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1."));
        // The lookahead (?!s) counts /Type /Page objects but not /Type /Pages, the page tree root.
        assertEquals(pages, count(text, "/Type /Page\\b(?!s)"));
        // Dots are escaped and each number may carry more digits: "595.276 841.89" becomes
        // /MediaBox \[ 0 0 595\.276\d* 841\.89\d* \], which also matches 595.2756.
        assertEquals(pages, count(text, "/MediaBox \\[ 0 0 " + mediaBox.replace(".", "\\.").replace(" ", "\\d* ") + "\\d* \\]"));
        assertEquals(plots, count(text, "/Subtype /Image"));
    }

    /** The PDF's text pieces, each followed by "|": libharu shows them as hex strings of Unicode CIDs (Identity-H) in Flate streams. */
    private static String text(byte[] pdf) throws Exception {
        StringBuilder text = new StringBuilder();
        // The \b keeps "endstream" out, since d and s are both word characters, so only the starts
        // of streams are found.
        for (Matcher stream = Pattern.compile("\\bstream\r?\n").matcher(new String(pdf, StandardCharsets.ISO_8859_1)); stream.find(); ) {
            Inflater inflater = new Inflater();
            inflater.setInput(pdf, stream.end(), pdf.length - stream.end());
            // A 1 MiB output buffer; inflate stops at the end of the compressed data, and its
            // return value, the number of bytes written, bounds the string.
            byte[] content = new byte[1 << 20];
            String shown = new String(content, 0, inflater.inflate(content), StandardCharsets.ISO_8859_1);
            // Each hex string of a Tj operator is read four digits per character, e.g. "00460061"
            // gives 0x46 and 0x61, "Fa"; a "|" is appended after every piece.
            for (Matcher piece = Pattern.compile("<([0-9A-F]*)> Tj").matcher(shown); piece.find(); text.append('|'))
                for (int i = 0; i < piece.group(1).length(); i += 4)
                    text.append((char) Integer.parseInt(piece.group(1).substring(i, i + 4), 16));
        }
        return text.toString();
    }

    private static int count(String text, String regex) {
        int count = 0;
        for (Matcher m = Pattern.compile(regex).matcher(text); m.find(); )
            count++;
        return count;
    }
}
