/*
 * Gives a byte-level serial link to one Bluetooth device over an RFCOMM socket that uses the
 * Serial Port Profile UUID. connect tries up to three ways of making a socket in a fixed order.
 * Each attempt runs on a helper thread that the caller abandons after a timeout, and the first
 * socket that connects is kept in the socket field. write, read and readAll all need that field
 * set and throw IOException otherwise, and disconnect closes it and clears it. The verbose logging
 * switch is static, so it applies to every instance at once.
 */
package com.rentaria.otdrmeasengine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.rentaria.utils.common.ExceptionsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothPort {

    // Standard UUID for Serial Port Profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Applies to each connection attempt on its own, so a connect that fails on all three sockets
     * can take about 30 s.
     */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    /**
     * Bounds a whole readAll call, counted from its start rather than from each chunk.
     */
    private static final int READ_TIMEOUT_MS = 10 * 1000;
    /**
     * How often waitForData checks whether bytes have arrived.
     */
    private static final int READ_SLEEP_TIME_MS = 100;
    private static final int CONNECTION_SETTLEMENT_TIME_MS = 500;

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    /**
     * Looks up the device at once, but no connection is made until connect is called.
     */
    public BluetoothPort(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            throw new UnsupportedOperationException("Bluetooth is not supported be this device");
        }

        logVerbose("BluetoothPort created for address " + address);

        device = bluetoothAdapter.getRemoteDevice(address);
    }

    public void connect() throws IOException {
        logVerbose("connect(): enter");

        // A second connect call does nothing while a socket is held; call disconnect first to
        // reconnect.
        if (socket != null) {
            logVerbose("connect(): already connected");
            return;
        }

        // Device discovery is cancelled because Android documents that it slows down RFCOMM
        // connections.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        // Tries an insecure socket found by reflection, then the standard secure one, then a
        // reflective insecure socket on channel 1; a creator that returns null makes tryConnect
        // fail and moves on to the next.
        if (!tryConnect(insecureSocketCreate())) {
            if (!tryConnect(recommendedSocketCreate())) {
                if (!tryConnect(fallbackSocketCreate())) {
                    logVerbose("connect(): failed");

                    throw new IOException("Could not connect to bluetooth device socket");
                }
            }
        }

        sleepMillis(CONNECTION_SETTLEMENT_TIME_MS); // device needs to get settled first
        // Drops whatever arrived while the device settled, so later reads see only replies to
        // writes made after connect.
        skipAvailableData(socket.getInputStream());

        logVerbose("connect(): success");
    }

    public void disconnect() {
        logVerbose("disconnect(): enter");

        if (socket == null) {
            logVerbose("disconnect(): already disconnected");
            return;
        }

        // The socket is dropped even when close throws, so a later connect always builds a fresh
        // one.
        try {
            socket.close();
        } catch (IOException e) {
            logVerbose("disconnect(): swallowed exception");
        }

        socket = null;

        logVerbose("disconnect(): done");
    }

    private static byte[] copyOfRange(final byte[] original, final int newLength) {
        if (newLength > original.length)
            return original; // full array anyway
        else if (newLength <= 0)
            return new byte[0];

        final byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, newLength);
        return copy;
    }

    private static String toString(byte[] arr) {
        return toString(arr, arr.length);
    }

    /**
     * Builds a log string of the length and then up to 25 bytes as hex; 30 bytes give "30: "
     * followed by 25 pairs and "...", and a length of -1 from read at end of stream gives only
     * "-1: ".
     */
    private static String toString(byte[] arr, int length) {
        StringBuilder sb = new StringBuilder();
        int l = length;

        // A length larger than the array is noted in the text and cut down to the array size.
        if (arr.length < l) {
            sb.append(String.format("Incorrect length provided: %d, but max is %d", l, arr.length));
            l = arr.length;
        }

        sb.append(l);
        sb.append(": ");

        boolean suffix = false;
        if (l > 25) {
            l = 25;
            suffix = true;
        }

        for (int i = 0; i < l; ++i) {
            sb.append(String.format("%02x ", arr[i]));
        }

        if (suffix) {
            sb.append("...");
        }

        return sb.toString();
    }

    public void write(byte[] byteCommand) throws IOException {
        logVerbose("write(): " + toString(byteCommand));

        if (socket == null) {
            logVerbose("write(): not connected");
            throw new IOException("Port is not connected");
        }

        try {
            OutputStream out = socket.getOutputStream();
            out.write(byteCommand);
            out.flush();
        } catch (IOException e) {
            logVerbose("write(): failed");
            throw e;
        }

        logVerbose("write(): done");
    }

    /**
     * Never waits: it returns 0 when nothing has arrived yet, and otherwise whatever a single read
     * gives, which can be fewer bytes than buf holds.
     */
    public int read(byte[] buf) throws IOException {
        logVerbose("read(): enter");

        if (socket == null) {
            logVerbose("read(): not connected");
            throw new IOException("Port is not connected");
        }

        InputStream in = socket.getInputStream();

        if (in.available() == 0) {
            logVerbose("read(): no data available");
            return 0;
        }

        int res = in.read(buf);
        logVerbose("read(): got " + toString(buf, res));

        return res;
    }

    /**
     * Blocks until buf is completely filled, throwing IOException on end of stream or when
     * READ_TIMEOUT_MS passes since the call began.
     */
    public void readAll(byte[] buf) throws IOException {
        logVerbose("readAll(): enter " + buf.length);

        if (socket == null) {
            logVerbose("readAll(): not connected");
            throw new IOException("Port is not connected");
        }

        long startTimeMs = System.currentTimeMillis();
        int got = 0;
        InputStream in = socket.getInputStream();
        while (got < buf.length) {
            // Passing the call's start time means the timeout bounds the total wait, not each
            // chunk of the read.
            waitForData(in, startTimeMs, READ_TIMEOUT_MS);
            int result = in.read(buf, got, buf.length - got);

            if (result == -1) {
                logVerbose("readAll(): EOF");
                throw new IOException("EOF occured");
            }

            got += result;
            logVerbose("readAll(): already got " + got);
        }

        logVerbose("readAll(): got " + toString(buf));
    }

    /**
     * Static, so enabling or disabling it changes logging for every port.
     */
    private static boolean verboseLogging = false;

    public static void enableVerboseLogging() {
        verboseLogging = true;
    }

    public static void disableVerboseLogging() {
        verboseLogging = false;
    }

    /**
     * @return socket created through the createInsecureRfcommSocketToServiceRecord method looked up
     *         by reflection, or null if it could not be created.
     */
    private BluetoothSocket insecureSocketCreate() {
        logVerbose("insecureSocketCreate(): enter");

        try {
            Method createInsecureRfcommSocketToServiceRecord = device.getClass().getMethod(
                "createInsecureRfcommSocketToServiceRecord", UUID.class);
            return (BluetoothSocket) createInsecureRfcommSocketToServiceRecord.invoke(device, SPP_UUID);
        } catch (NoSuchMethodException e) {
            logVerbose("insecureSocketCreate(): failed", e);
        } catch (InvocationTargetException e) {
            logVerbose("insecureSocketCreate(): failed", e);
        } catch (IllegalAccessException e) {
            logVerbose("insecureSocketCreate(): failed", e);
        }

        return null;
    }

    private BluetoothSocket recommendedSocketCreate() {
        logVerbose("recommendedSocketCreate(): enter");

        try {
            return device.createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            logVerbose("recommendedSocketCreate(): failed", e);
        }

        return null;
    }

    private BluetoothSocket fallbackSocketCreate() {
        logVerbose("fallbackSocketCreate(): enter");

        try {
            Method createInsecureRfcommSocketMethod = device.getClass().getMethod(
                "createInsecureRfcommSocket", int.class);
            return (BluetoothSocket) createInsecureRfcommSocketMethod.invoke(device, 1);
        } catch (NoSuchMethodException e) {
            logVerbose("fallbackSocketCreate(): failed", e);
        } catch (InvocationTargetException e) {
            logVerbose("fallbackSocketCreate(): failed", e);
        } catch (IllegalAccessException e) {
            logVerbose("fallbackSocketCreate(): failed", e);
        }

        return null;
    }

    /**
     * The candidate socket becomes the port's socket only when it connects in time; a failed one
     * has already been closed by ConnectThread.
     */
    private boolean tryConnect(BluetoothSocket bluetoothSocket) {
        logVerbose("tryConnect(): enter");

        if (bluetoothSocket == null) {
            logVerbose("tryConnect(): no socket");
            return false;
        }

        if (ConnectThread.tryConnect(bluetoothSocket, CONNECT_TIMEOUT_MS)) {
            logVerbose("tryConnect(): success");
            socket = bluetoothSocket;
            return true;
        } else {
            logVerbose("tryConnect(): failed");
            return false;
        }
    }

    /**
     * Polls every READ_SLEEP_TIME_MS until bytes are available; an interrupt is ignored, so
     * waiting ends only on data or on timeout.
     */
    private static void waitForData(InputStream in, long startTimeMs, long timeoutMs) throws IOException {
        while (in.available() == 0) {
            if (System.currentTimeMillis() - startTimeMs > timeoutMs) {
                throw new IOException("Read timed out");
            }
            try { Thread.sleep(READ_SLEEP_TIME_MS); } catch (InterruptedException e) { /* ignore */ }
        }
    }

    /**
     * Loops because more bytes can arrive while skipping and skip may discard fewer than asked;
     * returns the total that was discarded.
     */
    private static long skipAvailableData(InputStream in) throws IOException {
        long skipped = 0;
        long l;

        while ((l = in.available()) > 0) {
            skipped += in.skip(l);
        }

        if (skipped > 0) {
            logVerbose(String.format("%d bytes was skipped", skipped));
        }

        return skipped;
    }

    /**
     * Sleeps again for the time that remains after an interrupt, so the full duration always
     * passes.
     */
    private void sleepMillis(long millisToSleep) {
        long start, spent;
        start = System.currentTimeMillis();

        while ((spent = System.currentTimeMillis() - start) < millisToSleep) {
            try {
                logVerbose("sleeping");
                Thread.sleep(millisToSleep - spent);
            } catch (InterruptedException e) { /* ignore */ }
        }
    }

    private static void logVerbose(String message) {
        if (verboseLogging) {
            Log.v("Fiberizer", message);
        }
    }

    private static void logVerbose(String message, Throwable tr) {
        if (verboseLogging) {
            Log.v("Fiberizer", message, tr);
        }
    }

    /**
     * Runs the blocking socket connect on its own thread so the caller can give up after a
     * timeout; the socket is closed whenever the connect fails or is cancelled.
     */
    private static class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        /**
         * Set only when connect returns normally.
         */
        private boolean success = false;

        public ConnectThread(BluetoothSocket bluetoothSocket) {
            ExceptionsUtils.throwIfArgumentIsNull(bluetoothSocket, "bluetoothSocket");
            socket = bluetoothSocket;
        }

        public boolean isSuccess() {
            return success;
        }

        public void cancel() {
            closeSocket();
        }

        public void run() {
            try {
                socket.connect();
                success = true;
            } catch (IOException e) {
                closeSocket();
            }
        }

        public static boolean tryConnect(BluetoothSocket bluetoothSocket, int timeoutMs) {
            ConnectThread connectThread = new ConnectThread(bluetoothSocket);
            connectThread.start();
            // Waits at most timeoutMs; if connect has not finished by then, isSuccess still reads
            // false.
            wait(connectThread, timeoutMs);

            boolean success = connectThread.isSuccess();
            if (!success) {
                // Closing the socket from another thread is how Android aborts a BluetoothSocket
                // connect that is still blocked.
                connectThread.cancel();
            }

            return success;
        }

        private static void wait(Thread thread, int timeoutMilliseconds) {
            try {
                thread.join(timeoutMilliseconds);
            } catch (InterruptedException e) { /* ignore */ }
        }

        private void closeSocket() {
            try {
                // Locked on the socket because both cancel and a failing run may close it.
                synchronized (socket) {
                    socket.close();
                }
            } catch (IOException e) {
                // swallow
            }
        }
    }
}
