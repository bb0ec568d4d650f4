// Stand-in OTDR device: answers the engine's line protocol (src/main/cpp/otdrmeasengine) on 127.0.0.1 and measures a simulated fibre.
package com.rentaria.otdr;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * main(port [--unplugged]). Parameters: wavelength, distance range, pulse width (depends on the
 * range), measurement time and resolution (depends on the range); each measurement takes the
 * selected measurement time and synthesizes the trace of the fibre from the selected parameters.
 */
public class OtdrDevice implements Closeable {
	public static final String MAINFRAME_ID = "OTDR-1", MAINFRAME_SN = "1001", MODULE_SN = "2002";
	static final double NAN = Double.NaN;
	/** The fibre on the device's port: connector, splices, a connector pair, far end. */
	static final TraceSynthesizer.Fibre FIBRE = new TraceSynthesizer.Fibre(1.4682,
			new TraceSynthesizer.FibreEvent(0, 0.35, -48), new TraceSynthesizer.FibreEvent(2.46, 0.1, NAN),
			new TraceSynthesizer.FibreEvent(5.07, 0.42, -46), new TraceSynthesizer.FibreEvent(7.13, 0.08, NAN),
			new TraceSynthesizer.FibreEvent(8.92, 0, -14));

	/** False: nothing is plugged into the port, so there is no fibre to measure. */
	public volatile boolean plugged = true;
	private final ServerSocket server;
	/** Selected value of each parameter (the flags hold "0" or "1"). */
	private final Map<String, String> selected = new HashMap<String, String>();
	private final Random random = new Random();

	public OtdrDevice(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		selected.put("WAVELENGTH", "1310 nm");
		selected.put("DISTANCE_RANGE", "20 km");
		selected.put("PULSE_WIDTH", "100 ns");
		selected.put("MEASUREMENT_TIME", "00:05");
		selected.put("RESOLUTION", "1 m");
		selected.put("IS_HIGH_RESOLUTION", "0");
		selected.put("IS_MEASUREMENT_LIMITED_BY_TIME", "0");
		Thread thread = new Thread() {
			@Override
			public void run() {
				accept();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		OtdrDevice device = new OtdrDevice(Integer.parseInt(args[0]));
		device.plugged = !Arrays.asList(args).contains("--unplugged");
		System.out.println("OTDR device on 127.0.0.1:" + device.getPort() + (device.plugged ? "" : ", no fibre"));
		try {
			Thread.sleep(Long.MAX_VALUE); // serves until the process is stopped
		} catch (InterruptedException e) {
			device.close();
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread session = new Thread() {
					@Override
					public void run() {
						serve(socket);
					}
				};
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				byte[] trace = null;
				String answer;
				try {
					String[] words = line.trim().split(" ");
					if (words[0].equals("MEASURE")) {
						trace = measure();
						answer = "OK " + trace.length;
					} else {
						answer = answer(words);
					}
				} catch (RuntimeException e) {
					answer = "ERR " + e.getMessage();
				}
				out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
				if (trace != null) {
					out.write(trace);
				}
				out.flush();
			}
			socket.close();
		} catch (IOException e) {
			// the engine went away
		}
	}

	private synchronized String answer(String[] words) {
		if (words[0].equals("ID")) {
			// The identity is fixed rather than read from hardware, and the synthesizer writes the
			// same three values into the SupParams block of each trace.
			return "OK " + MAINFRAME_ID + ";" + MAINFRAME_SN + ";" + MODULE_SN;
		} else if (words[0].equals("AUTO")) {
			if (!plugged) {
				return "OK NO_FIBER";
			}
			// Auto setup reads the known fibre here instead of taking a test shot. Its 8.92 km end
			// times 1.1 is 9.812 km, so 10 km is chosen. The pulse widths allowed at 10 km are 10
			// to 1000 ns, and the one nearest 3 × 10 = 30 is 30 ns. Resolution then takes the
			// first entry, 0.5 m.
			selected.put("DISTANCE_RANGE", nearest(list("DISTANCE_RANGE"), FIBRE.endKm() * 1.1, true));
			selected.put("PULSE_WIDTH", nearest(list("PULSE_WIDTH"), number(selected.get("DISTANCE_RANGE")) * 3, false));
			selected.put("RESOLUTION", list("RESOLUTION").get(0));
			return "OK SUCCESS";
		} else if (words.length == 2 && words[0].equals("LIST")) {
			List<String> entries = list(words[1]);
			StringBuilder answer = new StringBuilder("OK ");
			for (String entry : entries) {
				answer.append(entry).append(entry == entries.get(entries.size() - 1) ? "" : ";");
			}
			return answer.toString();
		} else if (words.length == 2 && words[0].equals("GET")) {
			return "OK " + (words[1].startsWith("IS_") ? get(words[1]) : list(words[1]).indexOf(get(words[1])));
		} else if (words.length == 3 && words[0].equals("SET")) {
			get(words[1]);
			selected.put(words[1], words[1].startsWith("IS_") ? words[2] : list(words[1]).get(Integer.parseInt(words[2])));
			return "OK";
		}
		throw new IllegalArgumentException("unknown command");
	}

	/** The selected value, moved to the nearest available one when its list changed. */
	private String get(String parameter) {
		String value = selected.get(parameter);
		if (value == null) {
			throw new IllegalArgumentException("unknown parameter " + parameter);
		}
		if (!parameter.startsWith("IS_") && !list(parameter).contains(value)) {
			value = nearest(list(parameter), number(value), false);
			selected.put(parameter, value);
		}
		return value;
	}

	private List<String> list(String parameter) {
		double rangeKm = number(selected.get("DISTANCE_RANGE"));
		List<String> entries = new ArrayList<String>();
		if (parameter.equals("WAVELENGTH")) {
			entries.addAll(Arrays.asList("1310 nm", "1550 nm"));
		} else if (parameter.equals("DISTANCE_RANGE")) {
			entries.addAll(Arrays.asList("10 km", "20 km", "40 km", "80 km"));
		} else if (parameter.equals("PULSE_WIDTH")) {
			for (int ns : new int[] {10, 30, 100, 300, 1000, 3000}) {
				if (ns >= rangeKm && ns <= rangeKm * 100) {
					entries.add(ns + " ns");
				}
			}
		} else if (parameter.equals("MEASUREMENT_TIME")) {
			entries.addAll(Arrays.asList("00:05", "00:15", "00:30", "01:00", "03:00"));
		} else if (parameter.equals("RESOLUTION")) {
			for (String m : new String[] {"0.5", "1", "2", "4", "8"}) {
				if (rangeKm * 1000 / Double.parseDouble(m) <= 40000) {
					entries.add(m + " m");
				}
			}
		} else {
			throw new IllegalArgumentException("unknown parameter " + parameter);
		}
		return entries;
	}

	private byte[] measure() {
		double seconds;
		TraceSynthesizer synthesizer;
		synchronized (this) {
			if (!plugged) {
				throw new IllegalStateException("no fibre");
			}
			seconds = number(get("MEASUREMENT_TIME"));
			synthesizer = new TraceSynthesizer(number(get("WAVELENGTH")), number(get("PULSE_WIDTH")),
					number(get("DISTANCE_RANGE")), number(get("RESOLUTION")), (int) seconds);
		}
		try {
			// No acquisitions are averaged. The thread only sleeps for the selected time, and then
			// the whole trace is computed at once, with fresh random noise on each call.
			Thread.sleep((long) (seconds * 1000)); // averaging
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return synthesizer.synthesize(FIBRE, random);
	}

	/** "1310 nm" gives 1310, "01:30" gives 90 (seconds). */
	static double number(String entry) {
		String[] parts = entry.split("[: ]");
		return entry.contains(":") ? Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) : Double.parseDouble(parts[0]);
	}

	/** The entry nearest to value; with atLeast, the first one not below it (else the last). */
	static String nearest(List<String> entries, double value, boolean atLeast) {
		String best = null;
		for (String entry : entries) {
			if (atLeast ? best == null && number(entry) >= value
					: best == null || Math.abs(number(entry) - value) < Math.abs(number(best) - value)) {
				best = entry;
			}
		}
		return best != null ? best : entries.get(entries.size() - 1);
	}
}
