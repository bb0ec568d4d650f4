/*
 * Builds a trace report on a background thread from a list of file locators. Each locator is
 * mapped to its service's provider, the nodes are fetched and read whole into memory, and the
 * bytes go to TraceReporter for a full or brief report. The report is written as a new file in the
 * root of the preferred local service, and its locator is passed back. The Callback hears start
 * before the background work, then success or error, and last end.
 */
package com.rentaria.fiberizer;

import android.os.AsyncTask;
import android.util.Pair;

import com.rentaria.fiberizer.activities.UniqueNamesGenerator;
import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.Provider;
import com.rentaria.filesystem.Service;
import com.rentaria.filesystem.ServicesContainer;
import com.rentaria.filesystem.locator.Locator;
import com.rentaria.report.ReportException;
import com.rentaria.report.TraceReporter;
import com.rentaria.utils.common.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AsyncTraceReporter {
    public static enum ReportType {
        Full,
        Brief
    }

    /**
     * Called in the order start, then either success or error, then end; only the success call
     * gets a locator.
     */
    public static interface Callback {
        void onGenerationStart();
        void onGenerationEnd();
        void onGenerationSuccess(Locator reportFileLocator);
        void onGenerationError(Errors errors);
    };

    /**
     * Holds at most one exception per failed run, in the field of its type; a successful run has
     * all three null, which isErrorsRegistered reports as false.
     */
    public final class Errors {
        public final FilesystemException fe;
        public final IOException ioe;
        public final ReportException re;

        public Errors(FilesystemException fe, IOException ioe, ReportException re) {
            this.fe = fe;
            this.ioe = ioe;
            this.re = re;
        }

        public boolean isErrorsRegistered() {
            return fe != null || ioe != null || re != null;
        }
    }

    private final ServicesContainer servicesContainer;

    public AsyncTraceReporter(ServicesContainer servicesContainer) {
        this.servicesContainer = servicesContainer;
    }

    /**
     * Returns at once and runs the work in a new AsyncTask on each call. inputItems must hold at
     * least one locator, since the first fetched node is read when the report is written.
     */
    public void generateReportAsync(ReportType type, String reportFilename, List<Locator> inputItems, Callback cb) {
        new ReportGenerationAsyncTask(type, cb).execute(
                Pair.create(reportFilename, inputItems)
        );
    }

    private final class ReportGenerationAsyncTask extends AsyncTask<Pair<String, List<Locator>>, Void, Pair<Locator, Errors>> {
        private final ReportType type;
        private final Callback cb;

        /**
         * Pairs a locator with the provider of the service its scheme maps to, resolved up front
         * so a missing service fails before any node is fetched.
         */
        private final class NodeRequest {
            public final Provider provider;
            public final Locator locator;

            private NodeRequest(Provider provider, Locator locator) {
                this.provider = provider;
                this.locator = locator;
            }
        }

        private ReportGenerationAsyncTask(ReportType type, Callback cb) {
            this.type = type;
            this.cb = cb;
        }

        /**
         * A locator whose scheme has no registered service, or whose service has no provider,
         * throws IllegalStateException. doInBackground does not catch that exception, so it is not
         * turned into an Errors result.
         */
        private List<NodeRequest> buildNodeRequestsList(List<Locator> inputItems) {
            List<NodeRequest> result = new ArrayList<NodeRequest>();

            for (Locator currLocator : inputItems) {
                Service service = servicesContainer.getServiceForScheme(currLocator.getScheme());

                if (service == null)
                    throw new IllegalStateException("can't find service for report input item");

                Provider provider = service.getProvider();

                if (provider == null)
                    throw new IllegalStateException("report input item service's provider is null");

                result.add(new NodeRequest(provider, currLocator));
            }

            return result;
        }

        List<Node> fetchInputNodes(List<NodeRequest> nodeRequests) throws FilesystemException {
            List<Node> result = new ArrayList<Node>(nodeRequests.size());

            for (NodeRequest request : nodeRequests) {
                result.add(request.provider.nodeForLocator(request.locator));
            }

            return result;
        }

        /**
         * Reads the node's stream to its end through a 1 KB buffer into memory, so each file is
         * held whole; the stream is closed in finally even when reading throws.
         */
        byte[] getContents(Node node) throws IOException, FilesystemException {
            InputStream inputStream = null;

            try {
                inputStream = node.getContentsStream();

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                byte[] currReadBuffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = inputStream.read(currReadBuffer)) > 0) {
                    outputStream.write(currReadBuffer, 0, bytesRead);
                }

                return outputStream.toByteArray();
            } finally {
                StreamUtils.closeIfPossible(inputStream);
            }
        }

        List<byte[]> fetchContents(List<Node> nodes) throws IOException, FilesystemException {
            List<byte[]> result = new ArrayList<byte[]>(nodes.size());

            for (Node node : nodes) {
                result.add(getContents(node));
            }

            return result;
        }

        /**
         * Pairs nodes and contents by index and names each entry after its node, so both lists
         * must be in the same order; lists of different sizes throw IllegalArgumentException.
         */
        List<TraceReporter.ReportEntry> buildReportEntries(List<Node> nodes, List<byte[]> contents) {
            if (nodes.size() != contents.size()) {
                throw new IllegalArgumentException("nodes.size should be equal to contents size");
            }

            List<TraceReporter.ReportEntry> result = new ArrayList<TraceReporter.ReportEntry>(nodes.size());

            for (int i = 0; i < nodes.size(); i++) {
                result.add(new TraceReporter.ReportEntry(nodes.get(i).getName().name, contents.get(i)));
            }

            return result;
        }

        /**
         * Returns the root of the service with the PreferredLocalService role, so every report is
         * written there whatever service the input came from.
         */
        Node getTargetFolderNode(Node reportSibling) throws FilesystemException {
            Service localService = servicesContainer.getServiceForRole(ServicesContainer.ServiceRole.PreferredLocalService);
            return localService.getProvider().getRoot();
        }

        /**
         * Creates the file under the given name with the report mime type, passing a
         * UniqueNamesGenerator to the creation, and returns the new node's locator.
         */
        Locator writeReportData(String reportFilename, byte[] reportData, Node reportSibling) throws FilesystemException {
            Node targetFolderNode = getTargetFolderNode(reportSibling);
            ByteArrayInputStream reportDataInpStream = new ByteArrayInputStream(reportData);

            Node reportNode = targetFolderNode.createNewFile(
                    new Name(reportFilename, MimeTypes.REPORT_FILE), new UniqueNamesGenerator(), reportDataInpStream
            );

            return reportNode.getLocator();
        }

        @Override
        protected void onPreExecute() {
            cb.onGenerationStart();
        }

        /**
         * Runs the steps in order, each one needing the result of the one before. A
         * FilesystemException, IOException or ReportException ends the run with a null locator and
         * an Errors that holds just that exception; other exceptions are not caught here.
         */
        @Override
        protected Pair<Locator, Errors> doInBackground(Pair<String, List<Locator>>... input) {
            Pair<Locator, Errors> result;

            try {
                List<NodeRequest> inputNodesRequest = buildNodeRequestsList(input[0].second);
                List<Node> inputNodes = fetchInputNodes(inputNodesRequest);
                List<byte[]> contents = fetchContents(inputNodes);

                TraceReporter traceReporter = new TraceReporter();
                byte[] reportData;
                List<TraceReporter.ReportEntry> entries = buildReportEntries(inputNodes, contents);

                if (type == ReportType.Full) {
                    reportData = traceReporter.generateFullReport(entries);
                } else {
                    reportData = traceReporter.generateBriefReport(entries);
                }

                Locator resultLocator = writeReportData(input[0].first, reportData, inputNodes.get(0));

                result = Pair.create(resultLocator, new Errors(null, null, null));
            } catch (FilesystemException e) {
                result = Pair.create(null, new Errors(e, null, null));
            } catch (IOException e) {
                result = Pair.create(null, new Errors(null, e, null));
            } catch (ReportException e) {
                result = Pair.create(null, new Errors(null, null, e));
            }

            return result;
        }

        /**
         * Runs on the UI thread after doInBackground, and onGenerationEnd is called after either
         * outcome.
         */
        @Override
        protected void onPostExecute(Pair<Locator, Errors> result) {
            if (result.second.isErrorsRegistered()) {
                cb.onGenerationError(result.second);
            } else {
                cb.onGenerationSuccess(result.first);
            }

            cb.onGenerationEnd();
        }
    }
}
