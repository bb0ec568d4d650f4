/*
 * Runs Node filesystem operations on background threads and reports them through an AsyncCallback.
 * Each public method builds an anonymous impl.AsyncTask whose doWork calls the node. It packs the
 * outcome into a Pair whose second element is the error, or null on success, then starts the task
 * and returns an AsyncCanceler around it. The task's onPostExecute then picks onError or onSuccess
 * from that Pair. Content reads go through getContents, which polls the task's cancellation flag
 * between chunks.
 */
package com.rentaria.filesystem.async;

import android.util.Pair;

import com.rentaria.filesystem.FilesystemException;
import com.rentaria.filesystem.Name;
import com.rentaria.filesystem.NamesGenerator;
import com.rentaria.filesystem.Node;
import com.rentaria.filesystem.async.impl.AsyncTask;
import com.rentaria.utils.common.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class AsyncNode {

    /**
     * The child list goes in the first slot and a caught FilesystemException in the second; a null
     * second slot is what makes the task report success.
     */
    public static AsyncCanceler getChildrenAsync(final Node node, AsyncCallback<List<Node>, FilesystemException> callback) {
        return new AsyncCanceler(new AsyncTask<List<Node>, FilesystemException>(callback) {
            @Override
            protected Pair<List<Node>, FilesystemException> doWork() {
                Pair<List<Node>, FilesystemException> result;
                try {
                    result = Pair.create(node.getChildren(), null);
                } catch (FilesystemException ex) {
                    result = Pair.create(null, ex);
                }
                return result;
            }
        }.execute(new Void[]{}));
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks and returns null once the given task
     * is cancelled. For example, a 2500-byte stream read as 1024, 1024 and 452 bytes gives three
     * writes, then the loop stops when read returns -1. An empty stream gives an empty array, not
     * null, since the loop breaks before the cancellation check.
     */
    private static byte[] getContents(Node node, AsyncTask task) throws IOException, FilesystemException {
        InputStream is = null;
        try {
            is = node.getContentsStream();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (;;) {
                int bytesRead = is.read(buffer);
                // A result of 0 also ends the loop, not only -1 at end of stream.
                if (bytesRead <= 0) {
                    break;
                }
                // Checked after each successful read, so cancellation is noticed within one chunk
                // and the partial data is dropped.
                if (task.isCancelled()) {
                    return null;
                }
                stream.write(buffer, 0, bytesRead);
            }

            return stream.toByteArray();
        } finally {
            // Runs on every path, including the early return after cancellation and any exception
            // thrown while reading.
            StreamUtils.closeIfPossible(is);
        }
    }

    /**
     * The error is a Pair with exactly one non-null exception, so the callback can tell a
     * filesystem failure from an I/O failure.
     */
    public static AsyncCanceler getContentsAsync(final Node node, AsyncCallback<byte[], Pair<FilesystemException, java.io.IOException>> callback) {
        return new AsyncCanceler(new AsyncTask<byte[], Pair<FilesystemException, java.io.IOException>>(callback) {
            @Override
            protected Pair<byte[], Pair<FilesystemException, java.io.IOException>> doWork() {
                Pair<byte[], Pair<FilesystemException, java.io.IOException>> result;
                try {
                    result = Pair.create(getContents(node, this), null);
                } catch (FilesystemException ex) {
                    result = Pair.create(null, Pair.create(ex, null));
                } catch (java.io.IOException ex) {
                    result = Pair.create(null, Pair.create(null, ex));
                }
                return result;
            }
        }.execute(new Void[]{}));
    }

    /**
     * Reads the nodes one after another in list order and returns each paired with its bytes in
     * that same order; an empty list gives an empty result.
     */
    public static AsyncCanceler getMultipleContentsAsync(final List<Node> nodes, AsyncCallback<List<Pair<Node, byte[]>>,
            Pair<FilesystemException, java.io.IOException>> callback) {
        return new AsyncCanceler(new AsyncTask<List<Pair<Node, byte[]>>, Pair<FilesystemException, java.io.IOException>>(callback) {
            @Override
            protected Pair<List<Pair<Node, byte[]>>, Pair<FilesystemException,
                    java.io.IOException>> doWork() {
                Pair<List<Pair<Node, byte[]>>, Pair<FilesystemException, java.io.IOException>> result;
                try {
                    List<Pair<Node, byte[]>> pairs = new ArrayList<Pair<Node, byte[]>>(nodes.size());
                    for (Node node : nodes) {
                        // After cancellation each further getContents still opens its node and
                        // reads one chunk before returning null, so the loop ends with null
                        // entries, but a cancelled task reports onCanceled instead of delivering
                        // them.
                        pairs.add(Pair.create(node, getContents(node, this)));
                    }
                    result = Pair.create(pairs, null);
                } catch (java.io.IOException ioe) {
                    result = Pair.create(null, new Pair<FilesystemException, java.io.IOException>(null, ioe));
                } catch (FilesystemException fex) {
                    result = Pair.create(null, new Pair<FilesystemException, java.io.IOException>(fex, null));
                }
                return result;
            }
        }.execute(new Void[]{}));
    }

    /**
     * Success carries no value; onSuccess receives null, and only the second slot decides the
     * outcome.
     */
    public static AsyncCanceler createFolderAsync(final Node node, final String name, AsyncCallback<Void, FilesystemException> callback) {
        return new AsyncCanceler(new AsyncTask<Void, FilesystemException>(callback) {
            @Override
            protected Pair<Void, FilesystemException> doWork() {
                Pair<Void, FilesystemException> result;
                try {
                    node.createFolder(name);
                    result = Pair.create(null, null);
                } catch (FilesystemException ex) {
                    result = Pair.create(null, ex);
                }
                return result;
            }
        }.execute(new Void[]{}));
    }

    public static AsyncCanceler deleteNodesAsync(final Node[] nodes, AsyncCallback<Void, FilesystemException> callback) {
        return new AsyncCanceler(new AsyncTask<Void, FilesystemException>(callback) {
            @Override
            protected Pair<Void, FilesystemException> doWork() {
                Pair<Void, FilesystemException> result;
                try {
                    // Deletes in array order and stops at the first failure, so nodes before it
                    // stay deleted and the rest are untouched.
                    for (Node node : nodes) {
                        node.delete();
                    }
                    result = Pair.create(null, null);
                } catch (FilesystemException ex) {
                    result = Pair.create(null, ex);
                }
                return result;
            }
        }.execute(new Void[]{}));
    }

    public static AsyncCanceler copyHereAsync(final Node targetNode, final Node[] sourceNodes,
                                              final NamesGenerator namesGenerator,
                                              AsyncCallback<Node.CopyingResult, FilesystemException> callback) {
        AsyncTask<Node.CopyingResult, FilesystemException> task = new AsyncTask<Node.CopyingResult, FilesystemException>(callback) {
            @Override
            protected Pair<Node.CopyingResult, FilesystemException> doWork() {
                Pair<Node.CopyingResult, FilesystemException> result;
                try {
                    // Copies in array order; the first source that cannot be copied stops the
                    // loop, and copies already made stay in place.
                    for (Node currNode : sourceNodes) {
                        if (targetNode.copyHere(currNode, namesGenerator) == Node.CopyingResult.CantBeCopiedHere) {
                            // This outcome has a null error, so it reaches onSuccess with
                            // CantBeCopiedHere as the result, not onError.
                            return Pair.create(Node.CopyingResult.CantBeCopiedHere, null);
                        }
                    }

                    result = Pair.create(Node.CopyingResult.Success, null);
                } catch (FilesystemException ex) {
                    // Because the second slot is non-null the callback gets onError with the
                    // exception, and this CantBeCopiedHere value is never delivered.
                    result = Pair.create(Node.CopyingResult.CantBeCopiedHere, ex);
                }
                return result;
            }
        };
        return new AsyncCanceler(task.execute(new Void[]{}));
    }

    public static AsyncCanceler renameAsync(final Node node, final Name newName,
                                            AsyncCallback<Void, FilesystemException> callback) {
        return new AsyncCanceler(new AsyncTask<Void, FilesystemException>(callback) {
            @Override
            protected Pair<Void, FilesystemException> doWork() {
                Pair<Void, FilesystemException> result;
                try {
                    node.rename(newName);
                    result = Pair.create(null, null);
                } catch (FilesystemException ex) {
                    result = Pair.create(null, ex);
                }
                return result;
            }
        }.execute(new Void[]{}));
    }
}
