/*
 * Stores a single SOR measurement as a file in the app's private storage, serialised through
 * SorUtils. save writes the bytes and then tells the listeners the data is available, and remove
 * deletes the file and tells them it is not. load reads the file back into a SorHandle.
 */
package com.rentaria.otdrmeasengine;

import android.content.Context;

import com.rentaria.sor.SorHandle;
import com.rentaria.sor.SorUtils;
import com.rentaria.utils.common.ExceptionsUtils;
import com.rentaria.utils.common.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LastMeasurementDataStore {

    private final String filename;
    private final Context context;
    /**
     * Guarded by its own monitor; callbacks run on the thread that saved or removed, while that
     * lock is held.
     */
    private final ArrayList<DataAvailabilityListener> dataAvailabilityListeners = new ArrayList<>();

    public LastMeasurementDataStore(Context context, String filename) {
        ExceptionsUtils.throwIfArgumentIsNull(context, "context");
        ExceptionsUtils.throwIfArgumentIsNull(filename, "filename");
        this.context = context;
        this.filename = filename;
    }

    public boolean exists() {
        File file = context.getFileStreamPath(filename);
        return file.isFile();
    }

    /**
     * Listeners hear false even when there was no file to delete, because the result of deleteFile
     * is not checked.
     */
    public void remove() {
        context.deleteFile(filename);
        onDataAvailabilityChanged(false);
    }

    /**
     * Listeners are told only after the new file has replaced the old one, and a failed write or
     * rename throws before any notification.
     */
    public void save(SorHandle sorHandle) throws IOException {
        ExceptionsUtils.throwIfArgumentIsNull(sorHandle, "sorHandle");
        byte[] sorData = SorUtils.serialize(sorHandle);
        // Written beside the stored file and renamed over it, so a failed write keeps the old data.
        FileOutputStream out = context.openFileOutput(filename + ".new", 0);

        try {
            out.write(sorData);
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(filename + ".new").renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Could not replace " + filename);
        onDataAvailabilityChanged(true);
    }

    /**
     * Turns only IOException into false; any other exception from save still reaches the caller.
     */
    public boolean trySave(SorHandle sorHandle) {
        try {
            save(sorHandle);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * openFileInput throws FileNotFoundException when nothing has been saved, so check exists
     * first if that case is expected.
     */
    public byte[] loadAsByteArray() throws IOException {
        FileInputStream inputStream = context.openFileInput(filename);

        try {
            return StreamUtils.readWholeStreamData(inputStream);
        } finally {
            inputStream.close();
        }
    }

    public SorHandle load() throws IOException {
        byte[] sorData = loadAsByteArray();
        return SorUtils.deserialize(sorData);
    }

    public void addDataAvailabilityListener(DataAvailabilityListener dataAvailabilityListener) {
        ExceptionsUtils.throwIfArgumentIsNull(dataAvailabilityListener, "dataAvailabilityListener");

        synchronized (dataAvailabilityListeners) {
            dataAvailabilityListeners.add(dataAvailabilityListener);
        }
    }

    public boolean removeDataAvailabilityListener(DataAvailabilityListener dataAvailabilityListener) {
        ExceptionsUtils.throwIfArgumentIsNull(dataAvailabilityListener, "dataAvailabilityListener");

        synchronized (dataAvailabilityListeners) {
            return dataAvailabilityListeners.remove(dataAvailabilityListener);
        }
    }

    /**
     * Calls the listeners in the order they were added; a listener must not add or remove
     * listeners from inside this callback, or the ArrayList iteration throws
     * ConcurrentModificationException.
     */
    private void onDataAvailabilityChanged(boolean isAvailable) {
        synchronized (dataAvailabilityListeners) {
            for (DataAvailabilityListener dataAvailabilityListener : dataAvailabilityListeners) {
                dataAvailabilityListener.onDataAvailabilityChanged(isAvailable);
            }
        }
    }

    public interface DataAvailabilityListener {
        void onDataAvailabilityChanged(boolean isAvailable);
    }
}
